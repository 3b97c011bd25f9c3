/*
 * Turns one API call into an RxJava Observable that emits a single ApiResult or fails with an
 * exception built from the result. buildRequest logs the request, waits for an ApiAgent from
 * ApiAgentManager, and hands it to AgentCallAction. AgentCallAction calls callAPI and times the
 * call with a Firebase Performance HTTP metric, which it stops before it emits anything. It then
 * logs the response and either emits the result or maps the result's error string to an error
 * code. The shared AccountRepository is written to only when the error is "changed" and the caller
 * passed refresh.
 */
package app.api

import app.http.HttpMethodNormalizer
import app.log.DebugLog
import app.log.Logger2
import app.logging.ApiAgentLogger
import app.repository.AccountRepository
import analytics2.AnalyticsTracker
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.disposables.Disposable
import falconapi.ApiAgent
import falconapi.ApiResult
import com.google.firebase.Firebase
import message.model.GidRidChangedMessage
import android.text.TextUtils
import app.account.api.ApiAgentManager
import org.json.JSONObject
import com.google.firebase.perf.performance
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Locale
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.APIMonitorInfo
import world.letsgo.booster.android.data.bean.APIResponseBody
import world.letsgo.booster.android.data.bean.APIUpgradeInfo
import world.letsgo.booster.android.exception.APIResponseException
import world.letsgo.booster.android.exception.APIUpgradeException
import world.letsgo.booster.android.exception.RidNotMatchException
import world.letsgo.booster.android.exception.UseCaseException

object ApiRequester {

    /**
     * Shared account store, written to only by the "changed" branch when refresh is true.
     */
    private val store = AccountRepository.getInstance()

    /**
     * Nothing runs until subscription, and subscribeOn(Schedulers.io()) starts the logging and the
     * agent lookup on an IO thread. The doOn hooks only write debug lines and do not change what
     * is emitted.
     */
    internal fun buildRequest(
        func: String,
        request: JSONObject,
        bytes: ByteArray?,
        refresh: Boolean
    ): Observable<ApiResult> {
        return Observable.create<ApiResult> { emitter ->
            val uri = request.optString("uri")
            val method = request.optString("method")
            // Log upload bodies are not written to the log themselves
            ApiAgentLogger.formatApiRequest(
                func,
                request.toString(),
                when {
                    uri == "app30/app/log" || uri == "app30/app/log/auto" -> "[...]"
                    // Any other request body is decoded as UTF-8 text for the log, and a call with
                    // no bytes logs an empty string.
                    bytes != null -> String(bytes, kotlin.text.Charsets.UTF_8)
                    else -> ""
                }
            ).let {
                Logger2.log(it)
            }

            // The agent arrives asynchronously, and each agent this Observable emits runs one
            // AgentCallAction. A failure to get an agent goes to ErrorForwarder, so the request
            // Observable fails instead of hanging.
            ApiAgentManager.getInstance().getAPIAgentObservable().subscribe(
                AgentCallAction(
                    uri = uri,
                    method = method,
                    request = request,
                    bytes = bytes,
                    emitter = emitter,
                    func = func,
                    refresh = refresh
                ),
                ErrorForwarder(emitter)
            )
        }
            .subscribeOn(Schedulers.io())
            .doOnSubscribe(DebugStartLogger(func))
            .doOnNext(DebugSuccessLogger(func))
            .doOnError(DebugFailureLogger(func))
    }

    /**
     * Holds everything one call needs, including the emitter, so the agent's callback can finish
     * the request Observable on its own.
     */
    class AgentCallAction(
        private val uri: String,
        private val method: String,
        private val request: JSONObject,
        private val bytes: ByteArray?,
        private val emitter: ObservableEmitter<ApiResult>,
        private val func: String,
        private val refresh: Boolean
    ) : (ApiAgent) -> Unit {
        override fun invoke(agent: ApiAgent) {
            // The resource string is formatted with the uri, and the result is used only as the
            // metric's URL.
            val apiPath = LetsApplication.instance.getString(R.string.c).format(uri)
            val monitorTrace = Firebase.performance.newHttpMetric(
                apiPath,
                HttpMethodNormalizer.normalizeMethod(method)
            )
            // The metric is started before callAPI so its duration covers the call up to
            // stopPerformanceTrace in the callback.
            monitorTrace.start()

            // The stored country defaults to "-" and is uppercased with the default locale before
            // it is attached.
            LetsApplication.getStore().getString("user_current_country", "-")?.let {
                monitorTrace.putAttribute("UserCountry", it.uppercase(Locale.getDefault()))
            }

            // callAPI takes the request JSON text, the optional bytes and a callback that receives
            // an ApiResult or null. Its return value is checked below.
            val req = agent.callAPI(
                request.toString(),
                bytes,
                { result: ApiResult? ->
                    result?.run {
                        val monitorInfoData = this.monitorInfo
                        // hCode is used only in logs and exceptions; the metric gets its own
                        // response code below.
                        val hCode = this.code.toInt()
                        val body = this.body
                        val error = this.error

                        // If parseFromJson returns null, the metric gets no Result attribute and
                        // no payload sizes.
                        APIMonitorInfo.parseFromJson(JSONObject(monitorInfoData))?.also {

                            it.traceEvent()

                            monitorTrace.putAttribute(
                                "Result",
                                if (!TextUtils.isEmpty(it.result)) {
                                    it.result
                                } else {
                                    "<not set>"
                                }
                            )
                            // The metric's request and response payload sizes are filled from the
                            // scanHost and scanIP values.
                            monitorTrace.setRequestPayloadSize(it.scanHost)
                            monitorTrace.setResponsePayloadSize(it.scanIP)

                        }

                        monitorTrace.setResponseContentType("application/json")
                        // The metric code comes from isSuccessful alone, so a failed call with
                        // hCode 403 is recorded as 500.
                        monitorTrace.setHttpResponseCode(if (isSuccessful) 200 else 500)
                        // The trace is stopped here, before either branch emits, so downstream
                        // work is not counted in the timing.
                        AnalyticsTracker.stopPerformanceTrace(monitorTrace)

                        // Every non-null result passes its raw body here, whether it succeeded or
                        // failed.
                        GidRidChangedMessage.handleJson(body)

                        if (isSuccessful) {
                            // parseJson returns null for a body that is not JSON, and masking is
                            // then skipped.
                            val jsonBody = parseJson(body)
                            if (jsonBody != null) {
                                // Mask large image payloads before logging
                                val dialog = jsonBody.optJSONObject("dialog")
                                // Masking edits only this parsed copy, so the body inside the
                                // emitted ApiResult keeps the full images.
                                if (dialog?.has("base64_image") == true || jsonBody.has(
                                        "qr_code_image"
                                    )
                                ) {
                                    if (dialog?.has("base64_image") == true) {
                                        dialog.put("base64_image", "[...]")
                                    }
                                    if (jsonBody.has("qr_code_image")) {
                                        jsonBody.put("qr_code_image", "[...]")
                                    }
                                }

                                // The func name is matched case-insensitively, and only the logged
                                // copy of the list is replaced.
                                if (func.equals("loadLine", true)) {
                                    val array = jsonBody.optJSONArray("list")
                                    if (array != null) {
                                        jsonBody.put("list", "[...]")
                                    }

                                }
                            }
                            // When the body did not parse, jsonBody is null and the log shows the
                            // text "null".
                            ApiAgentLogger.formatApiResponse(
                                func,
                                "Success",
                                jsonBody.toString(),
                                error,
                                hCode.toString()
                            ).let { text ->
                                Logger2.log(text)
                            }

                            // Success emits the ApiResult itself exactly once and then completes.
                            emitter.onNext(this)
                            emitter.onComplete()
                        } else {
                            ApiAgentLogger.formatApiResponse(
                                func,
                                "Fail",
                                body,
                                error,
                                hCode.toString()
                            ).let {
                                Logger2.log(it)
                            }

                            // Null when the body is not JSON, and every resultBody field used
                            // below is then null.
                            val responseBody = parseJson(body)?.let {
                                APIResponseBody.parseFromJson(it)
                            }

                            // The error string is compared case-insensitively. "server" maps to
                            // code -13 with a resource message and is not retryable.
                            if (error.equals("server", true)) {
                                emitter.onError(
                                    APIResponseException(
                                        hCode,
                                        responseBody?.resultBodyStatus,
                                        -13,
                                        LetsApplication.instance.getString(R.string.J0),
                                        uri,
                                        parseJson(body),
                                        false
                                    )
                                )
                                emitter.onComplete()
                            } else if (error.equals("network", true)) {
                                // "network" maps to code -13's neighbour -12 and is the only
                                // APIResponseException here created with isRetryable true.
                                emitter.onError(
                                    APIResponseException(
                                        hCode,
                                        responseBody?.resultBodyStatus,
                                        -12,
                                        LetsApplication.instance.getString(R.string.J0),
                                        uri,
                                        parseJson(body),
                                        true
                                    )
                                )
                                emitter.onComplete()
                            } else if (error.equals("changed", true)) {
                                // This is null when the body is not JSON, and status is then 0.
                                val responseObject = parseJson(body)
                                val status = responseObject?.optInt("status") ?: 0
                                // Only refreshing callers store the new ids. optString yields an
                                // empty string for a missing key, so a body without gid or rid
                                // stores empty strings.
                                if (refresh && responseObject != null) {
                                    val gid = responseObject.optString("gid")
                                    val rid = responseObject.optString("rid")
                                    store.updateGearAndRegId(gid, rid)
                                }
                                // The status from the body travels with RidNotMatchException so
                                // callers can tell the cases apart.
                                emitter.onError(
                                    RidNotMatchException(
                                        status,
                                        parseJson(body)
                                    )
                                )
                                emitter.onComplete()
                            } else if (error.equals("params", true)) {
                                // "params" uses the body's status as the code, or -11 when no
                                // status parsed. For example, a non-JSON body gives code -11 with
                                // a null message.
                                emitter.onError(
                                    APIResponseException(
                                        hCode,
                                        responseBody?.resultBodyStatus,
                                        responseBody?.resultBodyStatus
                                            ?: -11,
                                        responseBody?.resultBodyError,
                                        uri,
                                        parseJson(body),
                                        false
                                    )
                                )
                                emitter.onComplete()
                            } else if (error.equals("upgrade", true)) {
                                // Only an "upgrade" object inside the body produces
                                // APIUpgradeException; otherwise the call fails with code -10 and
                                // no message.
                                val upgradeJson = parseJson(body)
                                    ?.optJSONObject("upgrade")

                                if (upgradeJson != null) {
                                    emitter.onError(
                                        APIUpgradeException(
                                            APIUpgradeInfo.parseFromJson(upgradeJson),
                                            parseJson(body)
                                        )
                                    )
                                    emitter.onComplete()
                                } else {
                                    emitter.onError(
                                        APIResponseException(
                                            hCode,
                                            responseBody?.resultBodyStatus,
                                            -10,
                                            null,
                                            uri,
                                            parseJson(body),
                                            false
                                        )
                                    )
                                    emitter.onComplete()
                                }
                            } else if (error.equals("unknown", true)) {
                                // "unknown" maps to code -15 with its own resource message.
                                emitter.onError(
                                    APIResponseException(
                                        hCode,
                                        responseBody?.resultBodyStatus,
                                        -15,
                                        LetsApplication.instance.getString(R.string.E2),
                                        uri,
                                        parseJson(body),
                                        false
                                    )
                                )
                                emitter.onComplete()
                            } else if (error.equals("ignore", true)) {
                                // "ignore" builds exactly the same exception as "params".
                                emitter.onError(
                                    APIResponseException(
                                        hCode,
                                        responseBody?.resultBodyStatus,
                                        responseBody?.resultBodyStatus
                                            ?: -11,
                                        responseBody?.resultBodyError,
                                        uri,
                                        parseJson(body),
                                        false
                                    )
                                )
                                emitter.onComplete()
                            } else {
                                // Any other error string uses the body's status and error when
                                // present. If not, the code is -11 and the resource message is
                                // formatted with hCode; for example, hCode 502 formats the string
                                // with 502.
                                emitter.onError(
                                    APIResponseException(
                                        hCode,
                                        responseBody?.resultBodyStatus,
                                        responseBody?.resultBodyStatus
                                            ?: -11,
                                        responseBody?.resultBodyError
                                            ?: LetsApplication.instance.getString(R.string.f5)
                                                .format(hCode),
                                        uri,
                                        parseJson(body),
                                        false
                                    )
                                )
                                emitter.onComplete()
                            }
                        }

                        // destroy is called on every non-null result after it has been emitted or
                        // turned into an error.
                        this.destroy()
                    } ?: run {
                        // A null result stops the trace and fails with code -10, and no response
                        // is logged.
                        AnalyticsTracker.stopPerformanceTrace(monitorTrace)
                        emitter.onError(
                            UseCaseException(
                                code = -10,
                                message = null,
                                data = null
                            )
                        )
                        emitter.onComplete()
                    }
                }
            )
            // A null handle from callAPI is logged and fails the request with code -10, after the
            // trace is stopped.
            if (req == null) {
                AnalyticsTracker.stopPerformanceTrace(monitorTrace)
                ApiAgentLogger.formatApiException("req is null").let {
                    Logger2.log(it)
                }
                emitter.onError(
                    UseCaseException(
                        code = -10,
                        message = null,
                        data = null
                    )
                )
                emitter.onComplete()
            }
        }
    }

    /**
     * Forwards errors from the agent Observable unchanged to the request's emitter.
     */
    class ErrorForwarder(private val emitter: ObservableEmitter<ApiResult>) :
        (Throwable) -> Unit {
        override fun invoke(e: Throwable) {
            emitter.onError(e)
            emitter.onComplete()
        }
    }

    /**
     * This logger and the two below it write only the function name, at request start, success and
     * failure.
     */
    class DebugStartLogger(private val func: String) : (Disposable) -> Unit {
        override fun invoke(c: Disposable) {
            DebugLog.d("api", "debug api request start: $func")
        }
    }

    class DebugSuccessLogger(private val func: String) :
        (ApiResult) -> Unit {
        override fun invoke(result: ApiResult) {
            DebugLog.d("api", "debug api request success: $func")
        }
    }

    class DebugFailureLogger(private val func: String) : (Throwable) -> Unit {
        override fun invoke(e: Throwable) {
            DebugLog.d("api", "debug api request failed: $func")
        }
    }

    /**
     * Any parse exception yields null. Each call builds a new JSONObject, so every exception above
     * gets its own copy of the body.
     */
    private fun parseJson(json: String): JSONObject? {
        return try {
            JSONObject(json)
        } catch (e: Exception) {
            null
        }
    }
}
