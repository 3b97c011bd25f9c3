/*
 * Turns a series of screen names into Firebase screens events. It remembers the last screen and
 * its start time, so each event can name the previous screen and the time spent on it.
 */
package analytics

object ScreenTracker {
    private var currentScreen: String? = null
    private var sessionId: Long = 0
    private var screenStartTime: Long = 0

    fun startSession() {
        sessionId = System.currentTimeMillis()
    }

    fun trackScreen(screenName: String) {
        if (screenName.equals(currentScreen, ignoreCase = true)) {
            return
        }

        val currentTime: Long = System.currentTimeMillis()
        val delta: Long = currentTime - screenStartTime
        val eventParams = EventParams()
        eventParams.put("id", sessionId)
        eventParams.put("screen", screenName)
        val previousScreen = currentScreen
        // The first screen has no previous one and screenStartTime is still 0, so it sends no
        // interval. For example, A at 1000 and then B at 4000 gives an interval of 3000.
        if (previousScreen != null) {
            eventParams.put("previous", previousScreen)
            eventParams.put("interval", delta)
        }
        AnalyticsEvents.logEvent2(eventParams, 3, "screens")

        currentScreen = screenName
        screenStartTime = currentTime
    }
}
