/*
 * Builds a parameter map for each user action (social links, download permissions, payments, QR
 * image saving, the anti-lost dialog and screen) and passes it to EventTracker.trackEvent under a
 * fixed event name, with 3 as the second argument in every call. Each method creates a fresh
 * EventParams, so calls share no state and may come in any order. The only outside value read is
 * the userIsFirstPurchased preference in the two payment methods.
 */
package app.mivevex

import analytics2.EventParams
import analytics2.EventTracker
import world.letsgo.booster.android.application.LetsApplication

object AnalyticsEvents {
	/**
	 * Returns the object itself, so callers using instance reach the same singleton as direct
	 * calls.
	 */
	val instance: AnalyticsEvents
		get() = this

	fun trackSocialMediaUrl(url: String?, urlType: String) {
		val eventParams = EventParams()
		eventParams.put("Url_Name", urlType)
		EventTracker.trackEvent(eventParams, 3, "Btn_Social_Media_Url")
	}

	fun trackScanPermDownload(origin: String, result: Boolean) {
		val eventParams = EventParams()
		eventParams.put("Origin", origin)
		eventParams.put("Result", result)
		EventTracker.trackEvent(eventParams, 3, "Scan_Perm_Download")
	}

	fun trackDownloadContactImage(origin: String?) {
		val eventParams = EventParams()
		// Kotlin's toString on a null String? yields the text "null", so a missing origin is still
		// sent as a value rather than dropped.
		eventParams.put("Origin", origin.toString())
		EventTracker.trackEvent(eventParams, 3, "Download_Contact_Image")
	}

	fun trackPaySuccess(result: Boolean, itemId: Int) {
		val eventParams = EventParams()
		// A missing preference key defaults to true, so GearFirstPay reports true until
		// userIsFirstPurchased has been written.
		eventParams.put(
				"GearFirstPay",
				LetsApplication.preferences().getBoolean("userIsFirstPurchased", true)
		)
		eventParams.put("Result", result)
		eventParams.put("Item_id", itemId)
		EventTracker.trackEvent(eventParams, 3, "Btn_Pay_Success")
	}

	fun trackDialogPaySuccess(itemId: Int) {
		val eventParams = EventParams()
		eventParams.put(
				"GearFirstPay",
				LetsApplication.preferences().getBoolean("userIsFirstPurchased", true)
		)
		eventParams.put("Item_id", itemId)
		EventTracker.trackEvent(eventParams, 3, "Dialog_Pay_Success")
	}

	fun trackDownloadPermRequest(origin: String?, isFirst: Boolean) {
		val eventParams = EventParams()
		eventParams.put("Origin", origin.toString())
		// The boolean is sent as the text "first" or "second", not as true or false.
		eventParams.put("Type", if (isFirst) "first" else "second")
		EventTracker.trackEvent(eventParams, 3, "Download_Perm_Request")
	}

	fun trackDownloadPermResult(origin: String?, isFirst: Boolean, result: Boolean) {
		val eventParams = EventParams()
		eventParams.put("Origin", origin.toString())
		eventParams.put("Type", if (isFirst) "first" else "second")
		eventParams.put("Result", result)
		EventTracker.trackEvent(eventParams, 3, "Download_Perm_Result")
	}

	fun trackSaveQrImageError(origin: String) {
		val eventParams = EventParams()
		eventParams.put("Origin", origin)
		EventTracker.trackEvent(eventParams, 3, "Save_QR_Image_Error")
	}

	fun trackSaveQrImage(origin: String) {
		val eventParams = EventParams()
		eventParams.put("Origin", origin)
		EventTracker.trackEvent(eventParams, 3, "Save_QR_Image")
	}

	fun trackDialogMiveVex() {
		val eventParams = EventParams()
		// Sends the event with an empty parameter map.
		EventTracker.trackEvent(eventParams, 3, "Dialog_Anti_Lost")
	}

	fun trackScreenMiveVex(origin: String?) {
		val eventParams = EventParams()
		eventParams.put("Origin", origin.toString())
		EventTracker.trackEvent(eventParams, 3, "Screen_Anti_Lost")
	}
}
