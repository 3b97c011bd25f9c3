package account.repository

/**
 * Request for the account's device list: syncRemote true loads it from the API, false reads the
 * stored copy.
 */
class RequestValue(val syncRemote: Boolean)
