package account.repository

import org.json.JSONArray

/**
 * Request for the account data. fromRemote true loads it from the API (the repository then fills
 * checkApps with the installed apps of the stored check list); false reads the local copy first.
 */
class AppsRequestValue(val fromRemote: Boolean) {
    var checkApps: JSONArray? = null

    /**
     * The installed-apps list sent with the remote load, or null when none is known.
     */
    fun getApps(): JSONArray? = checkApps
}
