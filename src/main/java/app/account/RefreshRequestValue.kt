package app.account

/**
 * Base of the request values that may skip the stored copy: isRefresh loads from the server,
 * isSilent asks for the silent request header.
 */
abstract class RefreshRequestValue(open val isRefresh: Boolean, open val isSilent: Boolean)
