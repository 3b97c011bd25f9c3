/*
 * Sends one named analytics event to AppsFlyer or Firebase, picked by an integer type. logEvent2
 * copies the caller's EventParams, merges any extras stored for that type, and hands the result to
 * the matching SDK. logEventAsync does the same work on the RxJava io scheduler and returns at
 * once. Types other than 1 and 3 are built but sent nowhere.
 */
package analytics

import android.os.Bundle
import app.core.MainThreadChecker
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.functions.Consumer
import world.letsgo.booster.android.application.LetsApplication

object AnalyticsEvents {
    object EmptyBooleanConsumer : Consumer<Boolean> {
        override fun accept(it: Boolean) {
        }
    }

    /**
     * Takes any error thrown by logEvent2 during an async send, so a failed event is dropped
     * quietly.
     */
    object EmptyThrowableConsumer : Consumer<Throwable> {
        override fun accept(it: Throwable) {
        }
    }

    @JvmStatic
    fun logEventAsync(eventParams: EventParams, type: Int, name: String): EventParams {
        Observable.create<Boolean> { emitter ->
            logEvent2(eventParams, type, name)
            emitter.onNext(true)
            emitter.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .subscribe(EmptyBooleanConsumer, EmptyThrowableConsumer)
        // Returns before the event is sent, since the send runs later on an io thread.
        return eventParams
    }

    @JvmStatic
    fun logEvent2(paramParams: EventParams, type: Int, name: String): EventParams {
        MainThreadChecker.shouldRunInBackground(message = "DIEvent")
        val copyParams = EventParams()
        for ((eventName, value) in paramParams.entries) {
            copyParams[eventName] = value
        }
        // Extras for this type are added after the base entries, so an extra with the same key
        // overrides the base value in the copy.
        val extraData = paramParams.extraParams()
        extraData[type]?.let { copyParams.putAll(it) }
        when (type) {
            1 -> AppsFlyerLib.getInstance().logEvent(LetsApplication.instance, name, copyParams)
            3 -> {
                val bundle = Bundle()
                for ((key, value) in copyParams.entries) {
                    // User and Device always go to the Bundle as strings via toString, whatever
                    // their type.
                    if (key == "User" || key == "Device") {
                        bundle.putString(key, value.toString())
                    } else {
                        when (value) {
                            is String -> bundle.putString(key, value)
                            is Long -> bundle.putLong(key, value)
                            is Int -> bundle.putInt(key, value)
                            is Double -> bundle.putDouble(key, value)
                            is Boolean -> bundle.putBoolean(key, value)
                            else -> bundle.putString(key, value.toString())
                        }
                    }
                }
                FirebaseAnalytics.getInstance(LetsApplication.instance)
                    .logEvent(name, bundle)
            }
        }
        // Returns the caller's params rather than the merged copy, so the caller's map never gains
        // the extras.
        return paramParams
    }
}
