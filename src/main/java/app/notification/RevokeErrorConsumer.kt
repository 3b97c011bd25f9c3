/*
 * Handles an error only while done is false, by launching a block that records a revoke squeeze
 * state, clears stored connection state and sets done. The error itself is never inspected.
 */
package app.notification

import Mb.c_2
import app.core2.CoroutineUtils
import app.vpn.state.ConnectionDetails
import kotlin.jvm.internal.Ref

class RevokeErrorConsumer(
    private val done: Ref.BooleanRef,
    private val connectionDetails: ConnectionDetails
) : c_2<Throwable> {
    private fun onRevokeError(error: Throwable) {
        if (!done.element) {
            CoroutineUtils.launchBlock {
                SqueezeManager.updateSqueezeState(true, SystemAction.SYSTEM_ACTION_REVOKE.getAction(), connectionDetails)
                ConnectionDetails.clearStoredState()
                done.element = true
            }
        }
    }

    override fun accept(t: Throwable) = onRevokeError(t)
}
