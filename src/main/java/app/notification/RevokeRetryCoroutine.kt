/*
 * Suspending form of the revoke steps in RevokeErrorConsumer, run in the caller's coroutine with
 * no check of done first.
 */
package app.notification

import app.vpn.state.ConnectionDetails
import kotlin.jvm.internal.Ref

object RevokeRetryCoroutine {
    internal suspend fun revoke(connectionDetails: ConnectionDetails, done: Ref.BooleanRef) {
        SqueezeManager.updateSqueezeState(true, SystemAction.SYSTEM_ACTION_REVOKE.getAction(), connectionDetails)
        ConnectionDetails.clearStoredState()
        done.element = true
    }
}
