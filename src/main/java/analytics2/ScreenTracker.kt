/*
 * Sends a Firebase screens event each time the screen name changes, with case ignored. Its fields
 * are plain vars with no locking.
 */
package analytics2

object ScreenTracker {
    private var screenStartTime: Long = 0
    private var currentScreen: String? = null
    private var sessionId: Long = 0

    fun trackScreen(screenName: String) {
        if (screenName.equals(currentScreen, true).not()) {
            val now = System.currentTimeMillis()
            // interval is sent only when a previous screen exists; for example, a start of 1000
            // and now of 4500 give 3500.
            val interval = now - screenStartTime
            EventParams().apply {
                // sessionId stays 0 until startSession is called.
                put("id", sessionId)
                put("screen", screenName)
                currentScreen?.let {
                    put("previous", it)
                    put("interval", interval)
                }
            }.sendEvent(3, "screens")

            currentScreen = screenName
            screenStartTime = now
        }
    }
    fun startSession() {
        sessionId = System.currentTimeMillis()
    }
}
