package app.account

/**
 * Request for the notice list: isRemote loads from the server (GET app36/app/notice), otherwise the
 * stored notices are read first; isSilent asks for the silent request header.
 */
class NotifyRequest(val isRemote: Boolean, val isSilent: Boolean)
