package app.util

import android.os.SystemClock

/**
 * Marks when the process attached its base context, the start of the app's startup.
 */
object AppStartup {
    var startedAt = 0L
        private set

    fun initialize() {
        startedAt = SystemClock.elapsedRealtime()
    }
}
