/*
 * Immutable holder for an optional DeviceData, constructible only within this module.
 */
package app.account

import world.letsgo.booster.android.data.bean.DeviceData

data class QueryAccountDevicesResponseValue internal constructor(val deviceList: DeviceData?)
