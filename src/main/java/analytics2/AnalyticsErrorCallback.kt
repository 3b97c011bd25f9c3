/*
 * Error handler for AnalyticsTracker.setUserProperty subscriptions; its empty body ends any error
 * here.
 */
package analytics2

object AnalyticsErrorCallback : (Throwable) -> Unit {
    override fun invoke(p1: Throwable) {

    }

}
