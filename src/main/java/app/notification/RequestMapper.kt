/*
 * Maps each Long value to NetworkListenerHelper's network state observable, passing a NetworkState
 * with isAccountBanned false to C; the Long itself is ignored.
 */
package app.notification

import Jb.g_2
import Mb.d_2
import app.core.NetworkListenerHelper

object RequestMapper : d_2<Long, g_2<NetworkListenerHelper.NetworkState>> {
    private fun buildRequest(tick: Long): g_2<NetworkListenerHelper.NetworkState> {
        val request = NetworkListenerHelper.NetworkState(
            isAccountBanned = false
        )
        return NetworkListenerHelper.instance.getNetworkStateObservable().C(request)
    }

    override fun apply(t: Long): g_2<NetworkListenerHelper.NetworkState> = buildRequest(t)
}
