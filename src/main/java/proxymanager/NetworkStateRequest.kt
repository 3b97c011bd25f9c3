package proxymanager

import cl.g_2
import world.letsgo.booster.android.util.NetworkListenerHelper

/**
 * Implements the function type so instance can be passed where a (Long?) -> g_2 is expected.
 */
class NetworkStateRequest : (Long?) -> g_2<NetworkListenerHelper.NetworkState> {
    override fun invoke(aLong: Long?): g_2<NetworkListenerHelper.NetworkState> {
        return fetchNetworkState(aLong)
    }

    /**
     * The argument is unused, so every call returns the same networkState source with a
     * not-connected state passed to B.
     */
    private fun fetchNetworkState(aLong: Long?): g_2<NetworkListenerHelper.NetworkState> {
        return NetworkListenerHelper.instance.networkState
            .B(NetworkListenerHelper.NetworkState(isVpnConnected = false))
    }

    companion object {
        val instance: NetworkStateRequest = NetworkStateRequest()
    }
}
