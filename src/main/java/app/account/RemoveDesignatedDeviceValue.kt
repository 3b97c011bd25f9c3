/*
 * Holds an optional DeviceData and compares and hashes by that field alone. A null deviceData
 * hashes to 0, and toString labels the field deviceList.
 */
package app.account

import world.letsgo.booster.android.data.bean.DeviceData

class RemoveDesignatedDeviceValue(
        val deviceData: DeviceData?) {
    override fun toString(): String {
        return "RemoveDesignatedDevice(deviceList=$deviceData)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RemoveDesignatedDeviceValue) return false

        if (deviceData != other.deviceData) return false

        return true
    }

    override fun hashCode(): Int {
        return deviceData?.hashCode() ?: 0
    }
}
