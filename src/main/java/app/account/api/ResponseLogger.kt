package app.account.api

import app.log.Logger2

/** Writes the raw response body of an API call to the debug log, like the request loggers. */
internal object ResponseLogger {
    fun log(body: String?) {
        Logger2.debug("api", "debug api response: $body")
    }
}
