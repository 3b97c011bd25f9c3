package world.letsgo.booster.android.exception

import org.json.JSONObject

/**
 * Passes code, message, responseData and isRetryable on to UseCaseException. errorCode and subCode
 * may be null.
 */
open class APIResponseException(val errorCode: Int?, val subCode: Int?, override val code: Int, override val message: String?, val description: String?, val responseData: JSONObject?, val isRetryable: Boolean) : UseCaseException(code, message, responseData, isRetryable)
