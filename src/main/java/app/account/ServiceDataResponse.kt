package app.account

import org.json.JSONObject

/**
 * The plans body (GET app36/services or the stored copy). fromCache is set by the repository
 * through setSynced once it knows whether a stored list was there.
 */
class ServiceDataResponse(val serviceDataJson: JSONObject) {
    var fromCache: Boolean = false
        private set

    fun getData(): JSONObject = serviceDataJson

    fun setSynced(synced: Boolean) {
        fromCache = synced
    }
}
