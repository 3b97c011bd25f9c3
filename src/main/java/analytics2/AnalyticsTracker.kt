package analytics2

import cl.d_2
import cl.e_2
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.perf.metrics.Trace
import app.log.DebugLog
import perf.PerformanceTrace
import tl.a_2
import tracking.AnalyticsHelper
import app.util.ThreadChecker
import world.letsgo.booster.android.application.LetsApplication

object AnalyticsTracker {
    private fun reportScreen(screenName: String) {
        DebugLog.log("DI", "debug DI setCurrentScreen screenName = $screenName")

        ScreenTracker.trackScreen(screenName)
    }

    /**
     * Every screen report goes through the one scheduler created with this object.
     */
    fun setCurrentScreen(screenName: String) {
        scheduler.d {
            reportScreen(screenName)
        }
    }

    /**
     * Must run off the main thread. Emits one true value, then completes.
     */
    private fun reportUserProperty(key: String, value: String, emitter: e_2<Boolean>) {
        ThreadChecker.isNotMainThread("setUserProperty")
        DebugLog.log("DI", "debug DI setUserProperty key = $key value=$value")

        FirebaseAnalytics.getInstance(LetsApplication.instance).setUserProperty(key, value)
        emitter.c(true)
        emitter.a()
    }

    fun setUserProperty(key: String, value: String) {
        d_2.d<Boolean> {
            reportUserProperty(key, value, it)
        }.H(a_2.c()).E(AnalyticsSuccessCallback, AnalyticsErrorCallback)
    }

    /**
     * Must run off the main thread. AppsFlyer and Firebase get the gid argument, while
     * AnalyticsHelper gets LetsApplication.instance.gid. AnalyticsHelper is used only in the main
     * process after it is initialized.
     */
    fun setUserId(gid: Long) {
        ThreadChecker.isNotMainThread("setUserId")
        DebugLog.log("DI", "debug DI setUserId gid = $gid")

        if (LetsApplication.instance.isMainProcessFlag && AnalyticsHelper.isInitialized){
            AnalyticsHelper.setUserId(LetsApplication.instance.gid.toString())
        }
        AppsFlyerLib.getInstance().setCustomerIdAndLogSession(gid.toString(), LetsApplication.instance)
        FirebaseAnalytics.getInstance(LetsApplication.instance).setUserId(gid.toString())
    }

    fun stopPerformanceTrace(trace: PerformanceTrace) {
        trace.stop()
    }

    fun stopFirebaseTrace(trace: Trace) {
        trace.stop()
    }

    /**
     * Created once when the object is first used, and shared by all setCurrentScreen calls.
     */
    private val scheduler = a_2.d()
}
