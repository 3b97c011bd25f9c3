/*
 * Turns the result of one API call into a single event on an RxJava emitter. The body is read as
 * JSON. A "status" field of 0 emits an EmptyEvent and completes. Any other value logs the failure
 * and ends the stream with an APIResponseException carrying the code, error string, path and JSON.
 */
package app.api

import account.repository.EmptyEvent
import app.log.Logger2
import app.logging.ApiAgentLogger
import io.reactivex.rxjava3.core.ObservableEmitter
import falconapi.ApiResult
import org.json.JSONObject
import world.letsgo.booster.android.exception.APIResponseException

class ApiResultHandler(private val emitter: ObservableEmitter<EmptyEvent>, private val apiName: String, private val apiPath: String):
        (ApiResult) -> Unit {

    override fun invoke(result: ApiResult) {
        val status = result.code.toInt()
        val body = result.body
        val error = result.error
        // A body that is not a JSON object makes the org.json constructor throw, so the exception
        // leaves invoke and the emitter is never signalled.
        val json = JSONObject(body)
        // optInt gives 0 when "status" is missing, so a body without that field takes the success
        // branch.
        val resCode = json.optInt("status")
        val errorCode = json.optString("error")
        if (resCode == 0) {
            val r = EmptyEvent(resCode)
            emitter.onNext(r)
            emitter.onComplete()

        } else {
            // The numeric result code is used only in this log line; success or failure depends
            // only on the JSON "status".
            val errMsg = ApiAgentLogger.formatApiResponse(apiName, "fail", body, error, status.toString())
            Logger2.log(errMsg)
            val ex = APIResponseException(
                null,
                resCode,
                resCode,
                errorCode,
                apiPath,
                json,
                false
            )
            emitter.onError(ex)
            emitter.onComplete()
        }
    }
}
