package analytics

/**
 * The parameters of one analytics event, by name. extraParams holds further parameters per
 * destination type (1 AppsFlyer, 3 Firebase); AnalyticsEvents.logEvent2 merges the ones for the
 * type it sends to into its copy.
 */
class EventParams : HashMap<String, Any>() {

    private val paramsByType: MutableMap<Int, EventParams> = HashMap()

    fun extraParams(): MutableMap<Int, EventParams> = paramsByType
}
