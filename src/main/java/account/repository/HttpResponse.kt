package account.repository

/**
 * The notice list as the API returns it (the raw response body), from the server or from the
 * copy kept in the local store.
 */
class HttpResponse(val notifyData: String)
