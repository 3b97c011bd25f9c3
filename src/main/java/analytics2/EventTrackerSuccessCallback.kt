/*
 * Success handler for EventParams.trackEvent subscriptions; the emitted Boolean is ignored.
 */
package analytics2

object EventTrackerSuccessCallback : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {

    }
}
