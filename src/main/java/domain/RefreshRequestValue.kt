package domain

/**
 * Base of the request values that may be answered from the local cache or from the remote API:
 * isRefreshFromRemote true asks for a remote load.
 */
open class RefreshRequestValue(open val isRefreshFromRemote: Boolean)
