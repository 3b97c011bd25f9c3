/*
 * Base failure type for use cases that carries a code, message, optional JSON payload and a retry
 * flag, which defaults to false.
 */
package world.letsgo.booster.android.exception

import org.json.JSONObject

open class UseCaseException(override val code: Int, override val message: String?, val data: JSONObject?, val retryable: Boolean = false) : BaseException(code, message)
