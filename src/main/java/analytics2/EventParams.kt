package analytics2

/**
 * The parameters of one analytics event, by name. subParams holds further parameters per
 * destination type (1 AppsFlyer, 2 App Center, 3 Firebase); sendEvent merges the ones for the
 * type it sends to into its copy.
 */
class EventParams : HashMap<String, Any>() {

    private val paramsByType: MutableMap<Int, EventParams> = HashMap()

    fun subParams(): MutableMap<Int, EventParams> = paramsByType
}
