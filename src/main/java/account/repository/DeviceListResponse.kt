package account.repository

import org.json.JSONObject

/**
 * The account's device list as the API returns it. The same object is what the local store keeps
 * as the device list, so a stored copy parses the same way.
 */
class DeviceListResponse(val json: JSONObject) {
    val deviceList: JSONObject
        get() = json
}
