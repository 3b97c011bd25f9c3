/*
 * Receives AppsFlyer attribution callbacks and compares conversion data with the install source
 * stored by DeviceAttrOperate. Data judged new is reported as an attribution_appsflyer event with
 * result 0 and saved as AF_ATTR JSON. Conversion failures are reported with result 1, while
 * attribution failures are only logged.
 */
package world.letsgo.booster.android.application

import analytics.AnalyticsEvents
import analytics.EventParams
import app.log.LogWriter
import com.appsflyer.AppsFlyerConversionListener
import app.format.LogFormatter2
import org.json.JSONObject

class AppsFlyerListener : AppsFlyerConversionListener {

    companion object {
        private const val TAG = "AppsFlyer"
    }

    override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
        LogWriter.instance.log(
            LogFormatter2.formatWithTag(
                TAG,
                "Init", "Success Attribution Data=$conversionData"
            )
        )
        val oldSource = DeviceAttrOperate().getInstallSource()
        // af_status is used only when it is a String; a missing key or another type gives null,
        // which sends control to the organic branch.
        val afStatus = conversionData?.get("af_status") as? String
        val attributionData =
            if (conversionData != null && afStatus != null && afStatus.contains("Non-organic", true)) {
                val newSource = conversionData["campaign"] as? String
                // Example: campaign "summer" with stored source "summer" yields null, so nothing
                // is reported or saved; a stored "spring" keeps the data.
                if (oldSource != null && oldSource == newSource.toString()) {
                    null
                } else {
                    conversionData
                }
            } else {
                // A null stored source is not "organic", so the data is saved.
                if (oldSource == "organic") {
                    null
                } else {
                    conversionData
                }
            }
        // Null conversionData that reaches the else branch also ends up null here, so no event or
        // save happens.
        if (attributionData != null) {
            EventParams().apply { put("result", 0) }.let {
                AnalyticsEvents.logEventAsync(it, 3, "attribution_appsflyer")
            }
            val attrJson = JSONObject(attributionData)
            val attrContent = DeviceAttrOperate.AttrContent(afAttr = attrJson.toString())
            DeviceAttrOperate().saveAttr(attrContent, DeviceAttrOperate.AttrType.AF_ATTR)
        }
    }

    override fun onConversionDataFail(errorMessage: String?) {
        EventParams().apply {
            put("result", 1)
            // The reason key is added only when a message is present.
            errorMessage?.let { put("reason", it) }
        }.let {
            AnalyticsEvents.logEventAsync(it, 3, "attribution_appsflyer")
        }
    }

    override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
    }

    override fun onAttributionFailure(errorMessage: String?) {
        LogWriter.instance.log(
            LogFormatter2.formatError("$TAG Failure $errorMessage")
        )
    }
}
