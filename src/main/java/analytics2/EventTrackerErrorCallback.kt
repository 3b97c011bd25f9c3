/*
 * Error handler for EventParams.trackEvent subscriptions; its empty body ends any error here.
 */
package analytics2

object EventTrackerErrorCallback : (Throwable) -> Unit {
    override fun invoke(p1: Throwable) {

    }

}
