/*
 * Records funnel and interaction events through AnalyticsEvents.logEventAsync, with each method
 * building a fresh EventParams before handing it off. Two methods report only until the stored
 * flag First_Conn_VPN_Success becomes true, and they measure the time since the stored
 * first-install time.
 */
package app.home

import analytics.AnalyticsEvents
import analytics.EventParams
import app.dialog.AppDialogs
import world.letsgo.booster.android.application.LetsApplication

object AnalyticsTracker {
    fun logButtonLinkClick() {
        // Once the first-connection flag is set, nothing is logged. Time is now minus install
        // time: installed at 1,000,000 ms and clicked at 1,600,000 ms gives 600,000. A missing
        // install time defaults to 0, so Time becomes the raw clock value.
        if (!LetsApplication.kv.getBoolean("First_Conn_VPN_Success", false)) {
            val eventParams = EventParams()
            eventParams.put("Time", System.currentTimeMillis() - LetsApplication.kv.getLong("first_install_app_time", 0))
            // The value returned by the inner Btn_Link call becomes the params of a second call
            // for af_Btn_Link, so one click issues two log calls.
            AnalyticsEvents.logEventAsync(AnalyticsEvents.logEventAsync(eventParams, 3, "Btn_Link"), 1, "af_Btn_Link")
        }
    }

    fun logPermissionRequest() {
        val eventParams = EventParams()
        AnalyticsEvents.logEventAsync(eventParams, 3, "Perm_Request")
    }

    fun trackNetworkErrorShown() {
        AppDialogs.instance.logAppDialogEvent("sdk-network-error", "show")
    }

    fun logClickEvent(clicked: String, currentTimeMillis: Long, eventType: String) {
        val eventParams = EventParams()
        eventParams.put("Clicked", clicked)
        // RTT is the time elapsed since the caller's timestamp: started at 5,000 ms and logged at
        // 5,250 ms gives 250.
        eventParams.put("RTT", System.currentTimeMillis() - currentTimeMillis)
        AnalyticsEvents.logEventAsync(eventParams, 3, eventType)
    }

    fun logTipErrorLack() {
        val eventParams = EventParams()
        AnalyticsEvents.logEventAsync(eventParams, 3, "Tip_Error_Lack")
    }

    fun logPermissionResult(isHasPermission: Boolean) {
        val eventParams = EventParams()
        eventParams.put("Approved", isHasPermission)
        AnalyticsEvents.logEventAsync(eventParams, 3, "Perm_Result")
    }

    fun logMainScreenView() {
        if (!LetsApplication.kv.getBoolean("First_Conn_VPN_Success", false)) {
            val eventParams = EventParams()
            eventParams.put("Time", System.currentTimeMillis() - LetsApplication.kv.getLong("first_install_app_time", 0))
            AnalyticsEvents.logEventAsync(eventParams, 3, "Screen_Main")
        }
    }

    fun logPushClick(pushId: String) {
        val eventParams = EventParams()
        eventParams.put("Push_Id", pushId)
        AnalyticsEvents.logEventAsync(eventParams, 3, "Click_Push")
    }
}
