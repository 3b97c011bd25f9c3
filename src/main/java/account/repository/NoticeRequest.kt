package account.repository

/**
 * Request for the notice list: remote true loads it from the API, false reads the stored copy.
 */
class NoticeRequest(val remote: Boolean)
