/*
 * Builds a device entry from a JSON object. It prefers the alias over the reported device name,
 * and falls back to this device's own name when both are empty. It then marks the entry as current
 * when its gid matches the application's gid, ignoring case.
 */
package world.letsgo.booster.android.data.bean

import org.json.JSONObject
import app.util.DeviceUtils
import world.letsgo.booster.android.application.LetsApplication

/**
 * id is left at 0 here; the account parser sets it to the entry's position in the JSON array.
 */
data class DeviceInfo(
    var id: Int = 0,
    var gid: String? = null,
    var deviceName: String? = null,
    var system: String? = null,
    var isMobile: Boolean = false,
    var isCurrentDevice: Boolean = false,
) {
    companion object {
        fun parseFromJson(jsonObject: JSONObject): DeviceInfo {
            val deviceInfo = DeviceInfo()
            deviceInfo.gid = jsonObject.optString("gid")
            deviceInfo.deviceName =
                if (jsonObject.optString("alias").isNullOrEmpty()) {
                    jsonObject.optString("device-name")
                } else {
                    jsonObject.optString("alias")
                }
            deviceInfo.system = jsonObject.optString("system")
            deviceInfo.isMobile = jsonObject.optBoolean("is_mobile")
            // optString yields an empty string for a missing key, so this catches absent names
            // too.
            if (deviceInfo.deviceName.isNullOrEmpty()) {
                deviceInfo.deviceName = DeviceUtils.instance.getDeviceName()
            }
            deviceInfo.isCurrentDevice = deviceInfo.gid?.equals(LetsApplication.getInstance().gid.toString(), ignoreCase = true) ?: false
            return deviceInfo
        }
    }
}
