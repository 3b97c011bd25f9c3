package app.core

import android.content.Context
import android.net.ConnectivityManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.application.LetsApplication

/**
 * The DNS resolvers of the active network, which the API agent's warm-up uses to look its host
 * names up (one resolver entry each, port 53). Without an active network or its link properties
 * the list is empty.
 */
object WarmIpSource {

    fun fetchWarmIps(): Observable<List<String>> =
        Observable.fromCallable {
            val cm = LetsApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork
            val linkProperties = if (network != null) cm.getLinkProperties(network) else null
            linkProperties?.dnsServers?.mapNotNull { it.hostAddress } ?: emptyList()
        }.subscribeOn(Schedulers.io())
}
