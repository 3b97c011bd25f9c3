package analytics

import Gc.H_2
import Gc.I_2
import Gc.Q0_2
import Gc.W_2
import Pc.a_2
import Pc.c_2
import U9.h_2
import app.core2.CoroutineUtils
import app.log.Logger2
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.perf.metrics.Trace
import kotlinx.coroutines.launch
import world.letsgo.booster.android.application.LetsApplication

object AnalyticsTracker {
    private val scope: H_2 = I_2.a(
        Q0_2.b().t0(W_2.a())
            .t0(CoroutineUtils.getExceptionHandler())
    )
    private val mutex: a_2 = c_2.b()

    fun trackScreen(screenName: String) {
        scope.launch {
            // Screen changes are reported one at a time
            mutex.a(null)
            try {
                Logger2.log(
                    AnalyticsTracker::class.java.name,
                    "setCurrentScreen screenName = $screenName"
                )
                // ScreenTracker updates currentScreen and screenStartTime with no locking of its
                // own, so calls are serialised here.
                ScreenTracker.trackScreen(screenName)
            } finally {
                mutex.f(null)
            }
        }
    }

    /**
     * The gid goes to AppsFlyer, Firebase and T8.h_2 as the same decimal string.
     */
    fun setUserId(gid: Long) {
        scope.launch {
            Logger2.log(AnalyticsTracker::class.java.name, "setUserId gid = $gid")
            AppsFlyerLib.getInstance()
                .setCustomerIdAndLogSession(gid.toString(), LetsApplication.instance)
            FirebaseAnalytics.getInstance(LetsApplication.instance).setUserId(gid.toString())
            T8.h_2.b().g(gid.toString())
        }
    }

    fun setUserProperty(key: String, value: String) {
        scope.launch {
            Logger2.log(AnalyticsTracker::class.java.name, "setUserProperty key = $key value=$value")
            FirebaseAnalytics.getInstance(LetsApplication.instance).setUserProperty(key, value)
        }
    }

    fun stopTrace(trace: Trace) {
        trace.stop()
    }

    fun stopCustomTrace(trace: h_2) {
        trace.h()
    }
}
