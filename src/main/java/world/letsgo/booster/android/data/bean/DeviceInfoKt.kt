/*
 * Valid means name, system and gid are all non-empty.
 */
@file:JvmName("DeviceInfoKt")

package world.letsgo.booster.android.data.bean

fun DeviceInfo.deviceIsValid(): Boolean {
    return !deviceName.isNullOrEmpty() && !system.isNullOrEmpty() && !gid.isNullOrEmpty()
}
