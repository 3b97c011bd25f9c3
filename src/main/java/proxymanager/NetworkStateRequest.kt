/*
 * Turns the helper's asynchronous network-state query into a function of Long?, so it can be
 * passed straight to flatMap; the argument is ignored.
 */
package proxymanager

import io.reactivex.rxjava3.core.ObservableSource
import world.letsgo.booster.android.util.NetworkListenerHelper

class NetworkStateRequest : (Long?) -> ObservableSource<NetworkListenerHelper.NetworkState> {
    override fun invoke(aLong: Long?): ObservableSource<NetworkListenerHelper.NetworkState> {
        return fetchNetworkState(aLong)
    }

    private fun fetchNetworkState(aLong: Long?): ObservableSource<NetworkListenerHelper.NetworkState> {
        // An upstream error becomes one state with isVPNConnected false, followed by completion,
        // instead of an error signal.
        return NetworkListenerHelper.getInstance().getNetworkStateAsync()
            .onErrorReturnItem(NetworkListenerHelper.NetworkState(isVPNConnected = false))
    }

    companion object {
        val instance: NetworkStateRequest = NetworkStateRequest()
    }
}
