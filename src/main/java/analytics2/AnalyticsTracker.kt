/*
 * Forwards screen names, user properties and user ids to analytics libraries, keeping that work
 * off the main thread. setCurrentScreen queues reportScreen on one shared single-thread scheduler,
 * so calls made through it reach ScreenTracker one at a time, in the order they were submitted.
 * setUserProperty wraps the Firebase call in an Observable subscribed on the io scheduler, with
 * callbacks that ignore the outcome. setUserId switches no thread itself, so its caller must
 * already be off the main thread.
 */
package analytics2

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.perf.metrics.Trace
import app.log.DebugLog
import com.google.firebase.perf.metrics.HttpMetric
import com.microsoft.appcenter.AppCenter
import io.reactivex.rxjava3.schedulers.Schedulers
import app.util.ThreadChecker
import world.letsgo.booster.android.application.LetsApplication

object AnalyticsTracker {
    private fun reportScreen(screenName: String) {
        DebugLog.log("DI", "debug DI setCurrentScreen screenName = $screenName")

        ScreenTracker.trackScreen(screenName)
    }

    fun setCurrentScreen(screenName: String) {
        // scheduleDirect returns at once, and reportScreen runs later on the scheduler's single
        // thread.
        scheduler.scheduleDirect {
            reportScreen(screenName)
        }
    }

    private fun reportUserProperty(key: String, value: String, emitter: ObservableEmitter<Boolean>) {
        ThreadChecker.isNotMainThread("setUserProperty")
        DebugLog.log("DI", "debug DI setUserProperty key = $key value=$value")

        FirebaseAnalytics.getInstance(LetsApplication.instance).setUserProperty(key, value)
        // true is emitted only after the Firebase call returns; an exception thrown above is
        // routed by Observable.create to AnalyticsErrorCallback instead.
        emitter.onNext(true)
        emitter.onComplete()
    }

    fun setUserProperty(key: String, value: String) {
        // subscribeOn(Schedulers.io()) runs reportUserProperty on an io thread, so the caller
        // returns immediately; the Disposable from subscribe is not kept.
        Observable.create<Boolean> {
            reportUserProperty(key, value, it)
        }.subscribeOn(Schedulers.io()).subscribe(AnalyticsSuccessCallback, AnalyticsErrorCallback)
    }

    /**
     * Must run off the main thread. AppsFlyer and Firebase get the gid argument, while
     * AppCenter gets LetsApplication.instance.gid. AppCenter is used only in the main
     * process after it is initialized.
     */
    fun setUserId(gid: Long) {
        ThreadChecker.isNotMainThread("setUserId")
        DebugLog.log("DI", "debug DI setUserId gid = $gid")

        if (LetsApplication.instance.isMainProcess && AppCenter.isConfigured()){
            AppCenter.setUserId(LetsApplication.instance.gid.toString())
        }
        AppsFlyerLib.getInstance().setCustomerIdAndLogSession(gid.toString(), LetsApplication.instance)
        FirebaseAnalytics.getInstance(LetsApplication.instance).setUserId(gid.toString())
    }

    fun stopPerformanceTrace(trace: HttpMetric) {
        trace.stop()
    }

    fun stopFirebaseTrace(trace: Trace) {
        trace.stop()
    }

    /**
     * Shared by every setCurrentScreen call, so ScreenTracker's unlocked fields are changed from
     * one thread for that path.
     */
    private val scheduler = Schedulers.single()
}
