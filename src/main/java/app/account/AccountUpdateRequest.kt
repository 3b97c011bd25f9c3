package app.account

/**
 * Request for AccountRepository.sendSyncRequest: isSyncRequired picks the remote load (PATCH
 * app36/device) over the stored account; silent asks for the silent request header.
 */
class AccountUpdateRequest(val isSyncRequired: Boolean, private val silent: Boolean) {
    /** Names of the stored check apps still installed; filled by the repository before the load. */
    var checkApps: List<String>? = null

    fun shouldSetSilentHeader(): Boolean = silent
}
