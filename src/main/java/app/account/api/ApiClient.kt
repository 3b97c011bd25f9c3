/*
 * Wraps each API call in an RxJava Observable. On subscription it runs on the io scheduler, waits
 * for an ApiAgent from ApiAgentManager, and sends the JSON request and optional body through it.
 * The agent's callback becomes a single onNext or an onError. A Firebase HttpMetric is started
 * just before the agent call and stopped on each outcome handled here. Results are logged with
 * large fields masked, and the response JSON is offered to ApiNotificationManager as a dialog.
 * Failures are mapped by the result's error string to APIResponseException (each case with its own
 * negative third argument), APIUpgradeException or RidNotMatchException.
 */
package app.account.api

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import com.google.firebase.Firebase
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import com.google.firebase.perf.performance
import com.google.firebase.perf.metrics.HttpMetric
import app.account.api.ApiAgentManager
import analytics.AnalyticsTracker
import app.logging.ApiAgentLogger
import app.log.LogWriter
import app.log.Logger2
import app.session.AppDataStore
import io.reactivex.rxjava3.schedulers.Schedulers
import falconapi.ApiAgent
import falconapi.ApiResult
import org.json.JSONObject
import java.util.Locale
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.APIMonitorInfo
import world.letsgo.booster.android.data.bean.APIResponseBody
import world.letsgo.booster.android.data.bean.APIUpgradeInfo
import world.letsgo.booster.android.data.bean.AccountBaseInfo
import world.letsgo.booster.android.data.bean.ApiNotificationDialog
import world.letsgo.booster.android.dialog.ApiNotificationManager
import world.letsgo.booster.android.exception.APIResponseException
import world.letsgo.booster.android.exception.APIUpgradeException
import world.letsgo.booster.android.exception.RidNotMatchException

internal object ApiClient {

    /**
     * Fetched once when the object is first used; only the "changed" branch of handleResult writes
     * to it.
     */
    private val userManager = AppDataStore.getInstance()

    /**
     * Cold: nothing is sent until subscription, and each subscriber triggers its own
     * performRequest and agent call. func serves only as a log label; the request itself is
     * described by jsonObjectRequest.
     */
    internal fun requestApi(func: String, jsonObjectRequest: JSONObject, body: ByteArray?): Observable<ApiResult> {
        return Observable.create { e: ObservableEmitter<ApiResult> ->
            performRequest(jsonObjectRequest, func, body, e)
        }
        .subscribeOn(Schedulers.io())
        .doOnSubscribe(RequestStartLogger(func))
        .doOnNext(RequestSuccessLogger(func))
        .doOnError(RequestFailureLogger(func))
    }

    private fun performRequest(
        jsonObjectRequest: JSONObject,
        func: String,
        body: ByteArray?,
        e: ObservableEmitter<ApiResult>,
    ) {
        val uri = jsonObjectRequest.optString("uri")
        val method = jsonObjectRequest.optString("method")
        logRequest(func, jsonObjectRequest, body, uri)
        val consumer = AgentCallback(uri, method, jsonObjectRequest, body, func, e)
        val consumer2 = ErrorCallback(e, uri)
        ApiAgentManager.getInstance().getAPIAgentObservable().subscribe(consumer, consumer2)
    }

    private class AgentCallback(
        private val uri: String,
        private val method: String,
        private val jsonObjectRequest: JSONObject,
        private val body: ByteArray?,
        private val func: String,
        private val e: ObservableEmitter<ApiResult>,
    ) : Consumer<ApiAgent> {

        override fun accept(apiAgent: ApiAgent) {
            callAgent(apiAgent)
        }

        private fun callAgent(apiAgent: ApiAgent) {
            // The metric starts before callAPI so it covers the agent round trip, and every exit
            // must stop it, which is why the null branch below does so too.
            val startMetric = createMetric(uri, method)
            val req = apiAgent.callAPI(jsonObjectRequest.toString(), body) { apiResult ->
                handleResult(startMetric, uri, method, func, e, apiResult)
            }
            // A null return from callAPI is treated as a failed call: the metric is stopped and
            // the generic uri-only exception is emitted. RxJava ignores the onComplete that
            // follows onError.
            if (req == null) {
                AnalyticsTracker.stopCustomTrace(startMetric)
                e.onError(createException(uri))
                e.onComplete()
            }
        }
    }

    /**
     * The metric is finished first, then the raw body is logged and parsed once. The dialog check
     * runs on the unmasked JSON, before logSuccessResult masks fields in place. For example, error
     * "Server" lower-cases to "server" and yields an APIResponseException with -13, built from the
     * parsed status and error fields.
     */
    private fun handleResult(
        startMetric: HttpMetric,
        uri: String,
        method: String,
        func: String,
        e: ObservableEmitter<ApiResult>,
        apiResult: ApiResult?,
    ) {
        if (apiResult == null) {
            AnalyticsTracker.stopCustomTrace(startMetric)
            e.onError(createException(uri))
            e.onComplete()
            return
        }
        finishMetric(startMetric, apiResult)
        val code = apiResult.code.toInt()
        val body = apiResult.body
        val error = apiResult.error
        ResponseLogger.log(body)

        // A non-JSON body yields null here; every later use of jsonObject is null-aware, and
        // shouldShowDialog then returns false.
        val jsonObject = parseJsonSafe(body!!)
        val showDialog = shouldShowDialog(jsonObject, uri, method)

        // isSuccessful alone does not decide: a successful result whose error equals "private",
        // ignoring case, is emitted as an APIResponseException with -14, using status and error
        // read straight from the JSON.
        if (apiResult.isSuccessful) {
            // This masks jsonObject in place, so the object placed in the exception below carries
            // the masked values.
            logSuccessResult(jsonObject, func, error!!, code)
            if (error.equals("private", true)) {
                val status = jsonObject?.optInt("status")
                val message = jsonObject?.optString("error")
                val exception = APIResponseException(code, status, -14, message, uri, jsonObject, showDialog)
                e.onError(exception)
            } else {
                e.onNext(apiResult)
            }
            e.onComplete()
        } else {
            logFailure(func, body, error!!, code)
            val responseBody = jsonObject?.let { APIResponseBody.parseFromJson(it) }
            // Error strings not listed here fall through to -15.
            when (error.lowercase(Locale.ROOT)) {
                "server" ->
                    e.onError(APIResponseException(code, responseBody?.resultBodyStatus, -13, responseBody?.resultBodyError, uri, jsonObject, showDialog))

                "upgrade" -> {
                    // An upgrade payload that cannot be parsed falls back to a plain
                    // APIResponseException with -10 and no message.
                    val info = jsonObject?.let { APIUpgradeInfo.parseFromJson(it) }
                    if (info != null) {
                        e.onError(APIUpgradeException(info, jsonObject))
                    } else {
                        e.onError(APIResponseException(code, responseBody?.resultBodyStatus, -10, null, uri, jsonObject, showDialog))
                    }
                }

                "changed" -> {
                    // Parsed from the raw body rather than jsonObject. When it parses, gid and rid
                    // are stored before the account is cleared; the hint falls back to 33 whenever
                    // the status expression is null, including an unparsable body.
                    val info = AccountBaseInfo.parseFromJson(body)
                    info?.let {
                        userManager.updateGearAndRegId(it.gid, it.rid)
                        userManager.clearAccount()
                    }
                    val hint = info?.status ?: 33
                    e.onError(RidNotMatchException(hint, jsonObject))
                }

                "network" ->
                    e.onError(APIResponseException(code, responseBody?.resultBodyStatus, -12, responseBody?.resultBodyError, uri, jsonObject, showDialog))

                else ->
                    e.onError(APIResponseException(code, responseBody?.resultBodyStatus, -15, responseBody?.resultBodyError, uri, jsonObject, showDialog))
            }
        }
    }

    /**
     * Runs when the agent observable fails, so no request was sent and no metric exists. The
     * throwable is dropped; subscribers only see the uri-only exception.
     */
    private class ErrorCallback(
        private val e: ObservableEmitter<ApiResult>,
        private val uri: String,
    ) : Consumer<Throwable> {

        override fun accept(throwable: Throwable) {
            handleError(throwable)
        }

        private fun handleError(throwable: Throwable?) {
            e.onError(createException(uri))
            e.onComplete()
        }
    }

    private fun parseJsonSafe(body: String): JSONObject? {
        return try {
            JSONObject(body)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Generic failure carrying only the uri and -10, with no code, status, body or dialog flag.
     */
    private fun createException(uri: String): APIResponseException {
        return APIResponseException(null, null, -10, null, uri, null, false)
    }

    /**
     * Returns true only when ApiNotificationDialog finds a dialog for the normalised uri, and as a
     * side effect hands that dialog to ApiNotificationManager. A POST to exactly "app36/device"
     * never shows one.
     */
    private fun shouldShowDialog(jsonObject: JSONObject?, uri: String, method: String): Boolean {
        if (jsonObject == null) return false
        if (uri == "app36/device" && method.equals("POST", true)) return false

        // Reduce the request path to the key the dialog config is registered under
        val uriForDialog = when {
            // Matching is by case-insensitive prefix, so order counts:
            // "app36/services/bill/google/x" hits the google entry before the generic "bill/" one.
            // "app36/services/bill/" must precede "app36/services/bill", which would swallow both.
            // Unlisted paths are used unchanged.
            uri.startsWith("app36/user/device", true) -> "app36/user/device"
            uri.startsWith("app36/services/card/", true) -> "app36/services/card/%s"
            uri.startsWith("app36/services/bill/google", true) -> "app36/services/bill/google"
            uri.startsWith("app36/services/bill/", true) -> "app36/services/bill/%s"
            uri.startsWith("app36/services/bill", true) -> "app36/services/bill"
            uri.startsWith("app36/user/trial", true) -> "app36/user/trial"
            uri.startsWith("app36/nodes", true) -> "app36/nodes"
            uri.startsWith("app36/services?", true) -> "app36/services"
            uri.startsWith("app36/device/promotion", true) -> "app36/device/promotion"
            uri.startsWith("app36/app/upgrade", true) -> "app36/app/upgrade"
            uri.startsWith("app36/services/redirection", true) -> "app36/services/redirection"
            uri.startsWith("app36/app/dialog", true) -> "app36/app/dialog/%s"
            uri.startsWith("app36/app/ranking", true) -> "app36/app/ranking"
            else -> uri
        }

        val apiNotificationDialog = ApiNotificationDialog.parseFromJson(uriForDialog, jsonObject)
        if (apiNotificationDialog != null) {
            ApiNotificationManager.getInstance().handleResponseDialog(apiNotificationDialog)
            return true
        }
        return false
    }

    /**
     * Bodies of the two log endpoints are replaced by a placeholder; other bodies are decoded as
     * UTF-8, and a null body logs as an empty string.
     */
    private fun logRequest(func: String?, jsonObjectRequest: JSONObject, body: ByteArray?, uri: String) {
        val bodyStr = when (uri) {
            "app36/app/log", "app36/app/log/auto" -> "[...]"
            else -> if (body != null) {
                String(body, Charsets.UTF_8)
            } else {
                ""
            }
        }
        val message = ApiAgentLogger.instance
            .formatApiRequest(func.toString(), jsonObjectRequest.toString(), bodyStr)
        LogWriter.instance.log(message)
    }

    /**
     * Masks dialog.base64_image, a top-level qr_code_image and, for func "loadLine" in any case,
     * the "list" array. A null jsonObject is logged as the text "null".
     */
    private fun logSuccessResult(jsonObject: JSONObject?, func: String?, error: String, code: Int) {
        // Large payloads are masked before logging
        jsonObject?.optJSONObject("dialog")?.let {
            if (it.has("base64_image")) {
                it.put("base64_image", "[...]")
            }
        }
        if (jsonObject != null && jsonObject.has("qr_code_image")) {
            jsonObject.put("qr_code_image", "[...]")
        }
        if (func.equals("loadLine", true) && jsonObject != null && jsonObject.optJSONArray("list") != null) {
            jsonObject.put("list", "[...]")
        }

        val bodyStr = jsonObject.toString()
        val message = ApiAgentLogger.instance
            .formatApiResponse(func.toString(), "Success", bodyStr, error, code.toString())
        LogWriter.instance.log(message)
    }

    private fun logFailure(func: String?, body: String?, error: String, code: Int) {
        val message = ApiAgentLogger.instance
            .formatApiResponse(func.toString(), "Fail", body.toString(), error, "${code}")
        LogWriter.instance.log(message)
    }

    /**
     * The metric name is the app string resource formatted with the uri. The country attribute
     * comes from stored settings, defaults to "-" and is upper-cased; the caller must stop the
     * metric.
     */
    private fun createMetric(uri: String, method: String): HttpMetric {
        val format = LetsApplication.getInstance().getString(R.string.b)
        val product = String.format(format, uri)
        val metric = Firebase.performance
            .newHttpMetric(product, HttpMethodMapper.map(method))
        metric.start()
        val country = LetsApplication.kv
            .decodeString("user_current_country", "-")
        if (country != null) {
            metric.putAttribute("UserCountry", country.uppercase(java.util.Locale.getDefault()))
        }
        return metric
    }

    /**
     * When the monitor JSON parses, traceEvent runs, Result is set or marked "<not set>", and
     * scanHost and scanIP are recorded as the payload sizes. The response code is set to 200 or
     * 500 from isSuccessful, not from apiResult.code.
     */
    private fun finishMetric(metric: HttpMetric, apiResult: ApiResult) {
        val apiMonitorInfo = APIMonitorInfo.parseFromJson(JSONObject(apiResult.monitorInfo))
        apiMonitorInfo?.let {
            it.traceEvent()
            metric.putAttribute("Result", if (!it.result.isNullOrEmpty()) it.result else "<not set>")
            metric.setRequestPayloadSize(it.scanHost)
            metric.setResponsePayloadSize(it.scanIP)
        }
        metric.setResponseContentType("application/json")
        metric.setHttpResponseCode(if (apiResult.isSuccessful) 200 else 500)
        AnalyticsTracker.stopCustomTrace(metric)
    }

    /**
     * These three logger consumers only write a debug line with func; the value they receive is
     * not used.
     */
    private class RequestStartLogger(
        private val func: String?,
    ) : Consumer<Disposable> {

        override fun accept(disposable: Disposable) {
            logStart(disposable)
        }

        private fun logStart(disposable: Disposable?) {
            Logger2.debug("api", "debug api request start: $func")
        }
    }

    private class RequestSuccessLogger(
        private val func: String?,
    ) : Consumer<ApiResult> {

        override fun accept(apiResult: ApiResult) {
            logSuccess(apiResult)
        }

        private fun logSuccess(apiResult: ApiResult?) {
            Logger2.debug("api", "debug api request success: $func")
        }
    }

    private class RequestFailureLogger(
        private val func: String?,
    ) : Consumer<Throwable> {

        override fun accept(throwable: Throwable) {
            logFailure(throwable)
        }

        private fun logFailure(throwable: Throwable?) {
            Logger2.debug("api", "debug api request failed: $func")
        }
    }
}
