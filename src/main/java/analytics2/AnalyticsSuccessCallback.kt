/*
 * Success handler for AnalyticsTracker.setUserProperty subscriptions; the emitted Boolean is
 * ignored.
 */
package analytics2

object AnalyticsSuccessCallback : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {

    }
}
