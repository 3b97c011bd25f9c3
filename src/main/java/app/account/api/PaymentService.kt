/*
 * Wraps the app's payment and card server calls as cold RxJava Observables. Each public method
 * logs through MainThreadChecker and builds an Observable.create whose body hands the emitter to a
 * private companion helper. The helper describes the call as a RequestParam (HTTP method, a
 * category string and a URL path), serializes it with Gson, sends it through ApiClient.requestApi,
 * and turns the reply into a typed response pushed into that emitter. All work subscribes on the
 * io scheduler. Some chains time the call and send analytics events, and the two
 * payment-confirmation paths also write the user's level and end date into the shared
 * AppDataStore.
 */
package app.account.api

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import app.state.GlobalState
import analytics.AnalyticsEvents
import analytics.EventParams
import app.account.BuyServiceResponse
import app.account.PayResultConfirmResponseValue
import app.account.PurchaseServiceDataRequestValue
import app.account.RedirectResponse
import app.account.LoadCardResponse
import app.account.SendStripeCardTokenResponseValue
import app.account.ServiceDataResponse
import app.account.StripePayResponseValue
import app.core.AppInstallChecker
import app.core.MainThreadChecker
import app.net.HeaderItem
import app.net.RequestParam
import app.net.listToJson
import app.net.toJsonObject
import app.session.AppDataStore
import io.reactivex.rxjava3.schedulers.Schedulers
import com.google.gson.Gson
import errors.ErrorFormatter
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import android.text.TextUtils
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.Account
import world.letsgo.booster.android.data.bean.CardMessage
import world.letsgo.booster.android.data.bean.OrderInfo
import world.letsgo.booster.android.exception.APIResponseException

/**
 * Callers normally get the shared object from getInstance; its only state is the data store used
 * by the confirmation helpers.
 */
class PaymentService {
    /**
     * The companion helpers cannot see instance fields, so verifyGooglePay and confirmPayResult
     * receive the service and reach this store through its client field.
     */
    private val client: AppDataStore = AppDataStore.getInstance()

    // 购买服务之前从server获取组成购买内容的数据
    fun getBuyContent(cid: String, sic: String, activity: String?): Observable<BuyServiceResponse> {
        MainThreadChecker.log(message = "api getBuyContent")
        // Observable.create is lazy, so requestBill runs once per subscription and each subscribe
        // sends a fresh GET request.
        return Observable.create<BuyServiceResponse> { emitter -> requestBill(cid, sic, activity, "getBuyContent", emitter) }
            .subscribeOn(Schedulers.io())
            .doOnSubscribe { }
            .doOnNext { }
            .doOnError { }
    }

    // 获取官网的url
    fun getOfficialWebsite(): Observable<RedirectResponse> {
        MainThreadChecker.log(message = "api getOfficialWebsite")
        // The country is read inside requestRedirection at subscription time, not when this method
        // is called.
        return Observable.create<RedirectResponse> { emitter -> requestRedirection("getOfficialWebsite", emitter) }
            .subscribeOn(Schedulers.io())
            .doOnSubscribe { }
            .doOnNext { }
            .doOnError { }
    }

    // 获取购买的服务列表
    fun getPurchaseServiceData(requestValue: PurchaseServiceDataRequestValue): Observable<ServiceDataResponse> {
        MainThreadChecker.log(message = "api getPurchaseServiceData")
        // The LongRef is a mutable box shared by the lambdas below: doOnSubscribe stores the start
        // time and doOnNext or doOnError subtract it. For example, a subscription at 1000 ms and a
        // reply at 1350 ms gives Time 350. Re-subscribing to the same Observable overwrites the
        // shared start.
        val startTime = Ref.LongRef()

        return Observable.create<ServiceDataResponse> { emitter -> requestPurchaseServices(requestValue, "getPurchaseServiceData", emitter) }
            .subscribeOn(Schedulers.io())
            .doOnSubscribe {
                startTime.element = System.currentTimeMillis()
                val params = EventParams()
                params.put("origin", requestValue.diOrigin)
                // The call event is sent when the subscription starts, before the request goes
                // out.
                AnalyticsEvents.logEventAsync(params, 3, "API_Call_Service")
            }
            .doOnNext {
                val params = EventParams()
                params.put("Time", System.currentTimeMillis() - startTime.element)
                params.put("origin", requestValue.diOrigin)
                params.put("Result", "success")
                AnalyticsEvents.logEventAsync(params, 3, "API_Success_Service")
            }
            .doOnError {
                val params = EventParams()
                params.put("origin", requestValue.diOrigin)
                params.put("Time", System.currentTimeMillis() - startTime.element)
                // The failure is reported as text built by ErrorFormatter, prefixed with "Error:
                // ".
                params.put("Result", "Error: " + ErrorFormatter.format(it))
                AnalyticsEvents.logEventAsync(params, 3, "API_Error_Service")
            }
    }

    // google支付验证
    fun googlePayVerify(purchaseDate: String): Observable<PayResultConfirmResponseValue> {
        MainThreadChecker.log(message = "api googlePayVerify")
        // Passing this lets the helper update the user's level in client. This chain sends no
        // analytics.
        return Observable.create<PayResultConfirmResponseValue> { emitter -> verifyGooglePay("googlePayVerify", purchaseDate, this, emitter) }
            .subscribeOn(Schedulers.io())
    }

    // 支付结果验证
    fun payResultConfirm(billId: String, transactionId: String?, alipayResult: String?): Observable<PayResultConfirmResponseValue> {
        MainThreadChecker.log(message = "api payResultConfirm")
        // The helper takes its arguments in a different order: transactionId, alipayResult,
        // billId, then the request name.
        return Observable.create<PayResultConfirmResponseValue> { emitter -> confirmPayResult(transactionId, alipayResult, billId, "payResultConfirm", this, emitter) }
            .subscribeOn(Schedulers.io())
            .doOnSubscribe { }
            .doOnNext { }
    }

    /**
     * Sends a DELETE for the card and emits LoadCardResponse(true) on any successful reply,
     * whatever the body holds.
     */
    fun removeCreditCard(cardId: String): Observable<LoadCardResponse> {
        MainThreadChecker.log(message = "api removeCreditCard")
        val startTime = Ref.LongRef()

        return Observable.create<LoadCardResponse> { emitter -> deleteCard(cardId, "removeCreditCard", emitter) }
            .subscribeOn(Schedulers.io())
            .doOnSubscribe { startTime.element = System.currentTimeMillis() }
            .doOnNext {
                val params = EventParams()
                // Time is the current clock minus the value held in GlobalState.duration, so it
                // does not depend on when this subscription began.
                params.put("Time", System.currentTimeMillis() - GlobalState.duration)
                val origin = GlobalState.token
                // origin is left out of the event entirely when GlobalState.token is null.
                if (origin != null) {
                    params.put("origin", origin)
                }
                params.put("destination", "stripe")
                params.put("Result", "Success")
                params.put("RTT", System.currentTimeMillis() - startTime.element)
                params.put("Interface", "services/card")
                AnalyticsEvents.logEventAsync(params, 3, "API_SUCCESS_CARD")
            }
            .doOnError {
                val params = EventParams()
                params.put("Time", System.currentTimeMillis() - GlobalState.duration)
                val origin = GlobalState.token
                if (origin != null) {
                    params.put("origin", origin)
                }
                params.put("destination", "stripe")
                params.put("Result", "Error: " + ErrorFormatter.format(it))
                params.put("RTT", System.currentTimeMillis() - startTime.element)
                params.put("Interface", "services/card")
                AnalyticsEvents.logEventAsync(params, 3, "API_ERROR_CARD")
            }
    }

    /**
     * Uses the same analytics block and event names as removeCreditCard, so both card calls report
     * under Interface services/card.
     */
    fun sendStripeCardToken(cid: String, cardToken: String, sourceId: String): Observable<SendStripeCardTokenResponseValue> {
        MainThreadChecker.log(message = "api sendStripeCardToken")
        val startTime = Ref.LongRef()

        // sendCardToken expects the request name first, then sourceId, cardToken and cid, which is
        // not the order this method takes them in.
        return Observable.create<SendStripeCardTokenResponseValue> { emitter -> sendCardToken("sendStripeCardToken", sourceId, cardToken, cid, emitter) }
            .subscribeOn(Schedulers.io())
            .doOnSubscribe { startTime.element = System.currentTimeMillis() }
            .doOnNext {
                val params = EventParams()
                params.put("Time", System.currentTimeMillis() - GlobalState.duration)
                val origin = GlobalState.token
                if (origin != null) {
                    params.put("origin", origin)
                }
                params.put("destination", "stripe")
                params.put("Result", "Success")
                params.put("RTT", System.currentTimeMillis() - startTime.element)
                params.put("Interface", "services/card")
                AnalyticsEvents.logEventAsync(params, 3, "API_SUCCESS_CARD")
            }
            .doOnError {
                val params = EventParams()
                params.put("Time", System.currentTimeMillis() - GlobalState.duration)
                val origin = GlobalState.token
                if (origin != null) {
                    params.put("origin", origin)
                }
                params.put("destination", "stripe")
                params.put("Result", "Error: " + ErrorFormatter.format(it))
                params.put("RTT", System.currentTimeMillis() - startTime.element)
                params.put("Interface", "services/card")
                AnalyticsEvents.logEventAsync(params, 3, "API_ERROR_CARD")
            }
    }

    /**
     * Hits the same bill endpoint as getBuyContent. It returns the raw billid and extension
     * instead of a parsed OrderInfo.
     */
    fun stripePay(cid: String, sid: String, activity: String?): Observable<StripePayResponseValue> {
        MainThreadChecker.log(message = "api stripePay")
        return Observable.create<StripePayResponseValue> { emitter -> requestStripeBill(cid, sid, activity, "stripePay", emitter) }
            .subscribeOn(Schedulers.io())
    }

    companion object {
        private var instance: PaymentService? = null

        /**
         * The outer null check skips locking once the instance exists. The inner check stops two
         * threads that both saw null from each creating an instance.
         */
        fun getInstance(): PaymentService {
            if (instance == null) {
                synchronized(PaymentService::class.java) {
                    if (instance == null) {
                        instance = PaymentService()
                    }
                }
            }
            // Both branches above leave instance assigned, so the non-null assertion holds here.
            return instance!!
        }

        private fun requestStripeBill(
            cid: String?,
            sid: String?,
            activity: String?,
            requestName: String,
            emitter: ObservableEmitter<StripePayResponseValue>
        ) {
            // The values go into the query unencoded, and a null activity is written as the text
            // "null" by the string template.
            val urlPath = "app36/services/bill?cid=$cid&sid=$sid&activity=$activity"
            val requestParam = RequestParam("GET", "general", urlPath).toJsonObject(Gson())

            // The inner result is forwarded to the outer emitter. A success emits one value and
            // then completes.
            ApiClient.requestApi(requestName, requestParam, null)
                .subscribe(
                    provide@{ apiResult ->
                        val bodyJson = JSONObject(apiResult.body)

                        // optString yields an empty string when billid is missing, and
                        // optJSONObject yields null when there is no extension object.
                        val billId = bodyJson.optString("billid")
                        val extension = bodyJson.optJSONObject("extension")

                        emitter.onNext(StripePayResponseValue(billId, extension))
                        emitter.onComplete()
                    },
                    provide@{ result ->
                        emitter.onError(result!!)
                        emitter.onComplete()
                    }
                )
        }

        private fun requestBill(
                cid: String,
                sid: String,
                activity: String?,
                requestName: String,
                emitter: ObservableEmitter<BuyServiceResponse>
        ) {
            // The URL is the same one built in requestStripeBill, so both flows create a bill the
            // same way.
            val urlPath = "app36/services/bill?cid=$cid&sid=$sid&activity=$activity"
            val requestParam = RequestParam("GET", "general", urlPath).toJsonObject(Gson())

            ApiClient.requestApi(requestName, requestParam, null)
                .subscribe(
                    provide@{ apiResult ->
                        val bodyJson = JSONObject(apiResult.body)

                        // The order details come from OrderInfo.parseFromJson. extension is passed
                        // through untouched, or null when it is absent.
                        val orderInfo = OrderInfo.parseFromJson(bodyJson)

                        // extension
                        val extension = bodyJson.optJSONObject("extension")

                        emitter.onNext(BuyServiceResponse(orderInfo, extension))
                        emitter.onComplete()
                    },
                    provide@{ result ->
                        emitter.onError(result!!)
                        emitter.onComplete()
                    }
                )
        }

        private fun requestRedirection(requestName: String, emitter: ObservableEmitter<RedirectResponse>) {
            // Falls back to the given default when no country is stored under this key.
            val country = LetsApplication.kv.getString("user_current_country", "00")
            val urlPath = "app36/services/redirection?country=$country"
            val requestParam = RequestParam("GET", "general", urlPath).toJsonObject(Gson())

            ApiClient.requestApi(requestName, requestParam, null)
                .subscribe(
                    provide@{ apiResult ->
                        val bodyJson = JSONObject(apiResult.body)

                        // A missing redirect_url yields an empty string rather than an error.
                        val redirectUrl = bodyJson.optString("redirect_url")

                        emitter.onNext(RedirectResponse(redirectUrl))
                        emitter.onComplete()
                    },
                    provide@{ result ->
                        emitter.onError(result!!)
                        emitter.onComplete()
                    }
                )
        }

        private fun requestPurchaseServices(
                requestValue: PurchaseServiceDataRequestValue,
                requestName: String,
                emitter: ObservableEmitter<ServiceDataResponse>
        ) {
            val body = JSONObject()
            // A JSON body carrying a version field is sent even though the method is GET.
            body.put("version", "0") // 标记版本

            // Silent requests add a single header item. Otherwise no header is attached.
            val header = if (requestValue.isSilent)
                listOf(HeaderItem("true"))
            else
                null
            // Install checks become 1 or 0 query flags. For example, only the first app installed
            // gives has_alipay=1&has_wechat=0.
            val isAlipayInstalled = if (AppInstallChecker.isAlipayInstalled) 1 else 0;
            val isWeChatInstalled = if (AppInstallChecker.isWeChatInstalled()) 1 else 0;
            val urlPath = "app36/services?has_alipay=${isAlipayInstalled}&has_wechat=${isWeChatInstalled}"
            // The header list is converted to JSON only when it exists, so a non-silent request
            // passes a null header.
            val requestParam = RequestParam("GET", "general", urlPath, header = header?.let { listToJson(it) }).toJsonObject(Gson())

            ApiClient.requestApi(requestName, requestParam, body.toString().toByteArray())
                .subscribe(
                    provide@{ apiResult ->
                        val bodyJson = JSONObject(apiResult.body)
                        // The whole reply body is handed to ServiceDataResponse without field
                        // extraction here.
                        emitter.onNext(ServiceDataResponse(bodyJson))
                        emitter.onComplete()
                    },
                    provide@{ result ->
                        emitter.onError(result!!)
                        emitter.onComplete()
                    }
                )
        }

        private fun verifyGooglePay(
                requestName: String,
                purchaseDate: String,
                service: PaymentService,
                emitter: ObservableEmitter<PayResultConfirmResponseValue>
        ) {
            val body = JSONObject()
            // purchaseDate must be a JSON object string. A malformed one throws a JSONException
            // inside create, which RxJava delivers to onError.
            body.put("purchase_data", JSONObject(purchaseDate))

            // The Google verification uses POST with the purchase category rather than general.
            val requestParam = RequestParam("POST", "purchase", "app36/services/bill/google").toJsonObject(Gson())

            ApiClient.requestApi(requestName, requestParam, body.toString().toByteArray())
                .subscribe(
                    provide@{ apiResult ->
                        val bodyJson = JSONObject(apiResult.body)

                        // A missing level becomes an empty string and a missing edate becomes 0,
                        // and both are still stored.
                        val userCurrentLevel = bodyJson.optString("level")
                        val levelBean = Account()
                        levelBean.userCurrentLevel = userCurrentLevel
                        val edate = bodyJson.optLong("edate")

                        // The store is updated before the value is emitted, so subscribers already
                        // see the new level and end date.
                        service.client.updateUserLevelAndEndDate(userCurrentLevel, edate)

                        emitter.onNext(PayResultConfirmResponseValue(bodyJson, edate))
                        emitter.onComplete()
                    },
                    provide@{ result ->
                        emitter.onError(result!!)
                        emitter.onComplete()
                    }
                )
        }

        private fun confirmPayResult(
                transactionId: String?,
                alipayResult: String?,
                billId: String,
                requestName: String,
                service: PaymentService,
                emitter: ObservableEmitter<PayResultConfirmResponseValue>
        ) {
            val body = JSONObject()

            // TextUtils.isEmpty treats null and "" alike. With transactionId "t1" and alipayResult
            // null, the body is {"extension":{"transaction_id":"t1"}}. With both empty, the body
            // is {}.
            if (!TextUtils.isEmpty(transactionId) || !TextUtils.isEmpty(alipayResult)) {
                val innerData = JSONObject()
                if (!TextUtils.isEmpty(transactionId)) {
                    innerData.put("transaction_id", transactionId)
                }
                if (!TextUtils.isEmpty(alipayResult)) {
                    innerData.put("alipay_result", alipayResult)
                }
                body.put("extension", innerData)
            }

            // The bill id becomes the final path segment of the PUT request.
            val urlPath = "app36/services/bill/$billId"
            val requestParam = RequestParam("PUT", "purchase", urlPath).toJsonObject(Gson())

            ApiClient.requestApi(requestName, requestParam, body.toString().toByteArray())
                .subscribe(
                    { apiResult ->
                        val bodyJson = JSONObject(apiResult.body)

                        val userCurrentLevel = bodyJson.optString("level")
                        val levelBean = Account()
                        levelBean.userCurrentLevel = userCurrentLevel
                        val edate = bodyJson.optLong("edate")

                        // This follows the same update as verifyGooglePay: the level and edate
                        // from the reply are written before emitting.
                        service.client.updateUserLevelAndEndDate(userCurrentLevel, edate)

                        emitter.onNext(PayResultConfirmResponseValue(bodyJson, edate))
                        emitter.onComplete()
                    },
                    {
                        emitter.onError(it!!)
                        emitter.onComplete()
                    }
                )
        }

        private fun deleteCard(cardId: String, requestName: String, emitter: ObservableEmitter<LoadCardResponse>) {
            // The card id is placed in the path and the request has no body.
            val urlPath = "app36/services/card/$cardId"
            val requestParam = RequestParam("DELETE", "general", urlPath).toJsonObject(Gson())

            ApiClient.requestApi(requestName, requestParam, null)
                .subscribe(
                    {
                        // The reply body is not inspected. Any success from ApiClient counts as
                        // removed.
                        emitter.onNext(LoadCardResponse(true))
                        emitter.onComplete()
                    },
                    {
                        emitter.onError(it!!)
                        emitter.onComplete()
                    }
                )
        }

        private fun sendCardToken(
                requestName: String,
                sourceId: String,
                cardToken: String,
                cid: String,
                emitter: ObservableEmitter<SendStripeCardTokenResponseValue>
        ) {
            val body = JSONObject()

            // The three values are sent as JSON fields in the POST body.
            body.put("source", sourceId)
            body.put("token", cardToken)
            body.put("cid", cid)

            val urlPath: String
            urlPath = "app36/services/card"
            val requestParam = RequestParam("POST", "general", urlPath).toJsonObject(Gson())

            ApiClient.requestApi(requestName, requestParam, body.toString().toByteArray())
                .subscribe(
                    { apiResult ->
                        val bodyJson = JSONObject(apiResult.body)
                        val cardMessage = CardMessage.parseFromJson(bodyJson)
                        // status stays null when the key is absent, because optInt alone would
                        // return 0 and be mistaken for success.
                        val status = if (bodyJson.has("status")) bodyJson.optInt("status") else null

                        // Success needs a parsed card plus status exactly 0. For example,
                        // {"status":0} with a parsable card emits a value, while {"status":2} or a
                        // missing status falls through to the error.
                        if (cardMessage != null && status != null && status == 0) {
                            emitter.onNext(SendStripeCardTokenResponseValue(cardMessage))
                            emitter.onComplete()
                            return@subscribe
                        }

                        // A rejected reply becomes an APIResponseException carrying the HTTP code,
                        // the server status, the constant -14, the error text, the path, and
                        // whether data.dialog holds an object.
                        emitter.onError(
                            APIResponseException(
                                apiResult.code.toInt(),
                                status,
                                -14,
                                bodyJson.optString("error", null),
                                urlPath,
                                null,
                                bodyJson.optJSONObject("data")?.optJSONObject("dialog") != null
                            )
                        )
                    },
                    {
                        // Transport-level failures from ApiClient are forwarded unchanged.
                        emitter.onError(it!!)
                        emitter.onComplete()
                    }
                )
        }
    }
}
