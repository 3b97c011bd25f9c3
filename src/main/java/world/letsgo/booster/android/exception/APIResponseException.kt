package world.letsgo.booster.android.exception

import org.json.JSONObject

/**
 * Passes code, message, responseData and isRetryable on to UseCaseException. errorCode and subCode
 * may be null.
 */
open class APIResponseException(val errorCode: Int?, val subCode: Int?, override val code: Int, override val message: String?, val description: String?, val responseData: JSONObject?, val isRetryable: Boolean) : UseCaseException(code, message, responseData, isRetryable) {
    /**
     * The server's M7100 error (error code 7100), which the pages treat as handled without a dialog.
     */
    val isM7100Error: Boolean
        get() = errorCode == 7100
}
