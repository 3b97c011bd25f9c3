/*
 * Builds analytics events: each method fills a fresh EventParams with a few keys and passes it,
 * with a fixed event name and the numeric argument 3, to AnalyticsEvents.logEventAsync. The object
 * holds no state, and calls need no order. The two payment methods also read a first-purchase flag
 * from the application preferences and attach it.
 */
package app.mivevex

import analytics.AnalyticsEvents
import analytics.EventParams
import world.letsgo.booster.android.application.LetsApplication

object MiveVexAnalytics {
    fun trackSocialMediaButton(origin: String?, urlType: String) {
        val eventParams = EventParams()
        eventParams.put("Url_Name", urlType)
        AnalyticsEvents.logEventAsync(eventParams, 3, "Btn_Social_Media_Url")
    }

    fun trackScanPermDownload(origin: String, result: Boolean) {
        val eventParams = EventParams()
        eventParams.put("Origin", origin)
        eventParams.put("Result", result)
        AnalyticsEvents.logEventAsync(eventParams, 3, "Scan_Perm_Download")
    }

    fun trackContactImageDownload(origin: String?) {
        val eventParams = EventParams()
        // A null origin is sent as the literal text "null", so the Origin key is present on every
        // event from this method.
        eventParams.put("Origin", origin ?: "null")
        AnalyticsEvents.logEventAsync(eventParams, 3, "Download_Contact_Image")
    }

    fun trackPaySuccess(result: Boolean, itemId: Int) {
        val eventParams = EventParams()
        val appPrefs = LetsApplication.preferences()
        // If the "userIsFirstPurchased" key was never stored, this reads true, so GearFirstPay is
        // reported as true. This object only reads the flag and never writes it.
        val isFirstPurchase = appPrefs.getBoolean("userIsFirstPurchased", true)
        eventParams.put("GearFirstPay", isFirstPurchase)
        eventParams.put("Result", result)
        eventParams.put("Item_id", itemId)
        AnalyticsEvents.logEventAsync(eventParams, 3, "Btn_Pay_Success")
    }

    fun trackDialogPaySuccess(itemId: Int) {
        val eventParams = EventParams()
        val appPrefs = LetsApplication.preferences()
        // This reads the same flag with the same default as trackPaySuccess, so both pay events
        // agree on GearFirstPay.
        val isFirstPurchase = appPrefs.getBoolean("userIsFirstPurchased", true)
        eventParams.put("GearFirstPay", isFirstPurchase)
        eventParams.put("Item_id", itemId)
        AnalyticsEvents.logEventAsync(eventParams, 3, "Dialog_Pay_Success")
    }

    fun trackDownloadPermRequest(origin: String?, isFirst: Boolean) {
        val eventParams = EventParams()
        eventParams.put("Origin", origin ?: "null")
        // The mapping is isFirst true → "first" and false → "second". trackDownloadPermResult uses
        // the same mapping, so request and result events carry matching Type values.
        val permType = if (isFirst) "first" else "second"
        eventParams.put("Type", permType)
        AnalyticsEvents.logEventAsync(eventParams, 3, "Download_Perm_Request")
    }

    fun trackDownloadPermResult(origin: String?, isFirst: Boolean, result: Boolean) {
        val eventParams = EventParams()
        eventParams.put("Origin", origin ?: "null")
        val permType = if (isFirst) "first" else "second"
        eventParams.put("Type", permType)
        eventParams.put("Result", result)
        AnalyticsEvents.logEventAsync(eventParams, 3, "Download_Perm_Result")
    }

    fun trackSaveQrImageError(origin: String) {
        val eventParams = EventParams()
        // origin is a non-null String here, so no "null" fallback is needed.
        eventParams.put("Origin", origin)
        AnalyticsEvents.logEventAsync(eventParams, 3, "Save_QR_Image_Error")
    }

    fun trackSaveQrImage(origin: String) {
        val eventParams = EventParams()
        eventParams.put("Origin", origin)
        AnalyticsEvents.logEventAsync(eventParams, 3, "Save_QR_Image")
    }

    fun trackScreenMiveVex(origin: String?) {
        val eventParams = EventParams()
        eventParams.put("Origin", origin ?: "null")
        // The event is logged under the name Screen_Anti_Lost, not a name derived from the method.
        AnalyticsEvents.logEventAsync(eventParams, 3, "Screen_Anti_Lost")
    }
}
