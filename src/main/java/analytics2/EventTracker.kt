/*
 * Sends an EventParams map to one of three analytics libraries chosen by an integer type: 1
 * AppsFlyer, 2 AppCenter, 3 Firebase. EventTracker.trackEvent and the trackEvent extension move
 * the work to an io thread through an Observable. sendEvent then stamps the map, merges the extra
 * params for that type, adds user and device ids, and converts the values to each library's
 * format. ScreenTracker calls sendEvent directly from a background thread.
 */
package analytics2

import android.os.Build
import android.os.Bundle
import io.reactivex.rxjava3.core.Observable
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.microsoft.appcenter.analytics.Analytics
import io.reactivex.rxjava3.schedulers.Schedulers
import app.util.ThreadChecker
import world.letsgo.booster.android.application.LetsApplication

internal fun EventParams.sendEvent(type: Int, key: String): EventParams {
    ThreadChecker.isNotMainThread("DIEvent")
    // Stamp goes into the receiver itself, so the caller's map keeps it; every later addition goes
    // only into the copy.
    this["Stamp"] = System.currentTimeMillis()
    val eventParams = EventParams()
    eventParams.putAll(this)
    // Sub-params for this type are put after the base params, so on a key clash their values win.
    if (subParams().containsKey(type)) {
        subParams()[type]?.let { eventParams.putAll(it) }
    }
    // A rid or gid of 0 counts as unset and leaves out User or Device.
    if (LetsApplication.instance.rid != 0L) {
        eventParams["User"] = LetsApplication.instance.rid
    }

    if (LetsApplication.instance.gid != 0L) {
        eventParams["Device"] = LetsApplication.instance.gid
    }

    // Any other type sends nothing but still returns this.
    when (type) {
        1 -> {
            AppsFlyerLib.getInstance().logEvent(LetsApplication.instance, key, eventParams)
        }
        3 -> {
            val bundle = Bundle()
            for ((k, v) in eventParams) {
                // User and Device hold Long ids but reach Firebase as strings; other values keep
                // their type where Bundle has a matching setter, else toString() is used.
                if (k == "User" || k == "Device") bundle.putString(k, v.toString())
                else if (v is String) bundle.putString(k, v)
                else if (v is Long) bundle.putLong(k, v)
                else if (v is Int) bundle.putInt(k, v)
                else if (v is Double) bundle.putDouble(k, v)
                else if (v is Boolean) bundle.putBoolean(k, v)
                else bundle.putString(k, v.toString())
            }
            FirebaseAnalytics.getInstance(LetsApplication.instance).logEvent(key, bundle)
        }
        2 -> {
            // AppCenter takes only string values, so every non-String value goes through
            // toString().
            val map: MutableMap<String, String> = HashMap()
            for ((k, v) in eventParams) {
                if (v is String) {
                    map[k] = v
                } else {
                    map[k] = v.toString()
                }
            }
            // Put after the copy loop, so these two fixed entries override any User_Source or
            // Brand coming from the params.
            map["User_Source"] = "home"
            map["Brand"] = Build.BRAND
            Analytics.trackEvent(key, map)
        }
    }
    // Returns the receiver, not the enriched copy, so chained calls see Stamp but not User, Device
    // or sub-params.
    return this
}

/**
 * Returns at once while sendEvent runs on an io thread; an exception from sendEvent reaches
 * EventTrackerErrorCallback.
 */
internal fun EventParams.trackEvent(type: Int, key: String): EventParams {
    Observable.create<Boolean> {
        sendEvent(type, key)
        it.onNext(true)
        it.onComplete()
    }.subscribeOn(Schedulers.io()).subscribe(EventTrackerSuccessCallback, EventTrackerErrorCallback)
    return this
}

object EventTracker {
    fun trackEvent(params: EventParams, type: Int, key: String): EventParams = params.trackEvent(type, key)
}
