/*
 * For each network state, once vpnConnected is true and done is still false, launches a block that
 * records a squeeze state, clears stored state and sets done.
 */
package app.notification

import Mb.c_2
import app.core.NetworkListenerHelper
import app.core2.CoroutineUtils
import app.vpn.state.ConnectionDetails
import kotlin.jvm.internal.Ref

class SqueezeConsumer(
    private val done: Ref.BooleanRef,
    private val connectionDetails: ConnectionDetails
) : c_2<NetworkListenerHelper.NetworkState> {
    private fun onSqueezeState(t: NetworkListenerHelper.NetworkState) {
        // vpnConnected is compared to true, so null counts as not connected.
        if (!done.element && t.vpnConnected == true) {
            CoroutineUtils.launchBlock {
                SqueezeManager.updateSqueezeState(true, "squeeze", connectionDetails)
                ConnectionDetails.clearStoredState()
                done.element = true
            }
        }
    }

    override fun accept(t: NetworkListenerHelper.NetworkState) = onSqueezeState(t)
}
