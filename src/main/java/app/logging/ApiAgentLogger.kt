/*
 * Builds the one-line message strings for the API agent: SDK exceptions, init and warm-up results,
 * outgoing requests and their responses, and callback events for crashes, ID conflicts and rid
 * updates. Each function only fills a fixed String.format template and returns the text. Writing
 * it to a log is left to the caller. Nothing is stored between calls, so the functions can be used
 * in any order.
 */
package app.logging

/**
 * Log templates for ApiAgent related operations
 */
object ApiAgentLogger {

    /**
     * Returns the object itself, so instance.formatApiTo(x) and formatApiTo(x) give the same text.
     */
    val instance: ApiAgentLogger
        get() = this

    // ==================== ApiAgent Exception Logs ====================

    fun formatApiException(exceptionMsg: String): String =
        String.format(
            "ApiAgent Exception=%s",
            exceptionMsg
        )

    // ==================== ApiAgent Lifecycle Logs ====================

    fun formatApiInit(params: String, result: String): String =
        String.format(
            "ApiAgent SDK Init Params=%s Result=%s",
            params,
            result
        )

    fun formatApiTo(message: String): String =
        String.format(
            "ApiAgent to %s",
            message
        )

    // ==================== ApiAgent Request/Response Logs ====================

    fun formatApiRequest(func: String, request: String, body: String): String =
        String.format(
            "ApiAgent Request Func=%s Request=%s Body=%s",
            func,
            request,
            body
        )

    /**
     * All five values go in unchanged and unquoted, in argument order; for example func "login",
     * result "ok", body "{}", error "none" and code "200" give ApiAgent Response Func=login
     * Result=ok ResultBody={} ResultError=none ResultCode=200.
     */
    fun formatApiResponse(func: String, result: String, resultBody: String, resultError: String, resultCode: String): String =
        String.format(
            "ApiAgent Response Func=%s Result=%s ResultBody=%s ResultError=%s ResultCode=%s",
            func,
            result,
            resultBody,
            resultError,
            resultCode
        )

    // ==================== FalconCallback Logs ====================

    fun formatFalconCallbackCrash(crashInfo: String): String =
        String.format(
            "falconApi Callback Crash, info=%s",
            crashInfo
        )

    fun formatIdConflict(gid: String, rid: String): String =
        String.format(
            "falconApi Callback IDConflict, Gid=%s, Rid=%s",
            gid,
            rid
        )

    fun formatUpdateRid(gid: String, rid: String): String =
        String.format(
            "falconApi Callback UpdateRid, Gid=%s, Rid=%s",
            gid,
            rid
        )

    // ==================== WarmApi Logs ====================

    fun formatWarmApi(params: String, result: String): String =
        String.format(
            "ApiAgent WarmApi Params=%s Result=%s",
            params,
            result
        )
}
