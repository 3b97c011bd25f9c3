/*
 * Forwards screen changes, user ids and user properties to the analytics SDKs from a background
 * coroutine scope, so callers never wait on them. Each call launches its own coroutine. Only
 * screen tracking takes the mutex, because ScreenTracker keeps plain mutable state that parallel
 * coroutines would race on. Stopping a trace runs directly on the calling thread.
 */
package analytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.metrics.HttpMetric
import app.core2.CoroutineUtils
import app.log.Logger2
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.perf.metrics.Trace
import kotlinx.coroutines.launch
import world.letsgo.booster.android.application.LetsApplication

object AnalyticsTracker {

    val instance: AnalyticsTracker
        get() = this

    /**
     * The SupervisorJob stops one failed launch from cancelling the scope and every later launch.
     */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob().plus(Dispatchers.Default)
            .plus(CoroutineUtils.exceptionHandler)
    )
    private val mutex: Mutex = Mutex()

    fun trackScreen(screenName: String) {
        scope.launch {
            // Screen changes are reported one at a time
            mutex.lock(null)
            try {
                Logger2.log(
                    AnalyticsTracker::class.java.name,
                    "setCurrentScreen screenName = $screenName"
                )
                ScreenTracker.trackScreen(screenName)
            } finally {
                // Unlocking in finally frees the lock even if ScreenTracker throws, so later
                // screen calls are not left waiting.
                mutex.unlock(null)
            }
        }
    }

    /**
     * The gid goes to AppsFlyer, Firebase and Crashlytics as the same decimal string.
     */
    fun setUserId(gid: Long) {
        scope.launch {
            Logger2.log(AnalyticsTracker::class.java.name, "setUserId gid = $gid")
            AppsFlyerLib.getInstance()
                .setCustomerIdAndLogSession(gid.toString(), LetsApplication.instance)
            FirebaseAnalytics.getInstance(LetsApplication.instance).setUserId(gid.toString())
            FirebaseCrashlytics.getInstance().setUserId(gid.toString())
        }
    }

    fun setUserProperty(key: String, value: String) {
        // This does not take the mutex, so property writes may reach Firebase in a different order
        // from the calls.
        scope.launch {
            Logger2.log(AnalyticsTracker::class.java.name, "setUserProperty key = $key value=$value")
            FirebaseAnalytics.getInstance(LetsApplication.instance).setUserProperty(key, value)
        }
    }

    fun stopTrace(trace: Trace) {
        trace.stop()
    }

    fun stopCustomTrace(trace: HttpMetric) {
        trace.stop()
    }
}
