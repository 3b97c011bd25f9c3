/*
 * Parses account JSON into user fields plus a device list. The list is ordered so the entry whose
 * gid equals the application's gid comes first and mobile devices come before others. Ties keep
 * their JSON order. Derived properties count devices with a known system and give the milliseconds
 * left until expiry.
 */
package world.letsgo.booster.android.data.bean

import org.json.JSONObject
import world.letsgo.booster.android.application.LetsApplication

data class DevicesInfo(
    var name: String? = null,
    var level: String? = null,
    var edate: Long = 0L,
    var password: String? = null,
    var deviceList: List<DeviceInfo>? = null
) {
    /**
     * Counts entries whose system is non-empty and not "Unknow" in any letter case; a null list
     * gives 0.
     */
    val deviceCount: Long
        get() = deviceList?.count { !it.system.isNullOrEmpty() && !it.system.equals("Unknow", ignoreCase = true) }?.toLong() ?: 0L

    /**
     * edate is in seconds, so a past expiry is negative: edate 100 at 150000 ms now gives -50000.
     */
    val remainingTime: Long
        get() = edate * 1000 - System.currentTimeMillis()

    companion object {
        fun parseFromJson(jsonObject: JSONObject): DevicesInfo {
            val devicesInfo = DevicesInfo()
            devicesInfo.name = jsonObject.optString("username")
            devicesInfo.level = jsonObject.optString("level")
            devicesInfo.edate = jsonObject.optLong("edate")
            devicesInfo.password = jsonObject.optString("password")
            val deviceList = mutableListOf<DeviceInfo>()
            val listArray = jsonObject.optJSONArray("list")
            listArray?.let { array ->
                for (i in 0 until array.length()) {
                    val deviceJson = array.optJSONObject(i)
                    val deviceInfo = DeviceInfo.parseFromJson(deviceJson)
                    // The array index serves as the final tie-breaker in the sort below.
                    deviceInfo.id = i
                    deviceList.add(deviceInfo)
                }
            }
            devicesInfo.deviceList = deviceList.sortedWith { o1, o2 ->
                when {
                    // This gid match is case-sensitive, unlike isCurrentDevice.
                    o1.gid == LetsApplication.getInstance().gid.toString() &&
                        o2.gid != LetsApplication.getInstance().gid.toString() -> -1

                    o2.gid == LetsApplication.getInstance().gid.toString() &&
                        o1.gid != LetsApplication.getInstance().gid.toString() -> 1

                    // Swapped operands make mobile (true) sort before non-mobile (false).
                    o1.isMobile == o2.isMobile -> o1.id.compareTo(o2.id)
                    else -> o2.isMobile.compareTo(o1.isMobile)
                }
            }
            return devicesInfo
        }
    }
}
