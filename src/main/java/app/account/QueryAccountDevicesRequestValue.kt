package app.account

/**
 * Request for the device list: isRemoteCheck asks the server (GET app36/user) instead of the
 * stored list; loadDevices asks for the silent request header.
 */
class QueryAccountDevicesRequestValue(val isRemoteCheck: Boolean, private val loadDevices: Boolean) {
    fun shouldLoadDevices(): Boolean = loadDevices
}
