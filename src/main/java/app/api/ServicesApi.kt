/*
 * Wraps the account service's payment, bill and card endpoints as cold RxJava Observables. Each
 * public method builds an Observable whose create block calls a private request helper. The helper
 * assembles a JSON meta object (method, classify, uri, type) and an optional UTF-8 JSON body,
 * hands them to ApiRequester.buildRequest and subscribes to the result. It then maps the reply to
 * onNext plus onComplete when status is 0, or to an APIResponseException otherwise.
 * subscribeOn(Schedulers.io()) moves that work onto the IO scheduler, and several public methods
 * add doOnSubscribe/doOnNext/doOnError hooks that time the call and send EventTracker events.
 */
package app.api

import app.repository.AccountRepository
import analytics2.EventParams
import analytics2.EventTracker
import android.text.TextUtils
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import errors.ErrorFormatter
import org.json.JSONObject
import account.repository.LoadBuyServiceResponseValue
import account.repository.PayResultConfirmResponseValue
import account.repository.PurchaseServiceDataRequestValue
import app.account.ServiceDataResponse
import account.repository.RedirectUrlValue
import app.account.LoadCardResponse
import account.repository.SendStripeCardTokenResponseValue
import account.repository.StripePayResponseValue
import app.state.GlobalState
import io.reactivex.rxjava3.schedulers.Schedulers
import app.util.AppLauncher
import app.util.ThreadChecker
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.Account
import world.letsgo.booster.android.data.bean.CardMessage
import world.letsgo.booster.android.data.bean.OrderInfo
import world.letsgo.booster.android.exception.APIResponseException

/**
 * Its only field is apiClient; per-call data lives in each returned Observable, and the companion
 * hands out one shared instance.
 */
class ServicesApi(){
    /**
     * Fetched once when the instance is built; only requestGooglePayVerify and
     * requestPayResultConfirm use it, to store the level and edate from a successful reply.
     */
    private val apiClient = AccountRepository.getInstance()

    /**
     * Posts a card token with its source id and cid, and tracks the result as a card event; the
     * emitted value wraps a CardMessage parsed from the whole reply, and nothing is sent until
     * subscription.
     */
    fun sendStripeCardToken(cid: String, cardToken: String, sourceId: String): Observable<SendStripeCardTokenResponseValue> {
        // Runs on the caller's thread when the Observable is built, not when it is subscribed, so
        // it checks the thread this method is invoked from.
        ThreadChecker.isNotMainThread("api sendStripeCardToken")
        // Captured by the lambdas below, so it belongs to this returned Observable; doOnSubscribe
        // sets it and RTT is measured from it, and subscribing the same Observable twice
        // overwrites it.
        var startTime = 0L
        // The helper takes sourceId before cardToken and cid last, unlike this method's own
        // parameter order, so the arguments here are deliberately reordered to match it.
        return Observable.create<SendStripeCardTokenResponseValue> { emitter ->
            requestStripeCardToken("sendStripeCardToken", sourceId, cardToken, cid, emitter)
        }.subscribeOn(Schedulers.io())
            .doOnSubscribe { startTime = System.currentTimeMillis() }
            .doOnNext {
                val params = EventParams()
                val state = GlobalState
                // Time is measured against GlobalState.duration, while RTT below is measured from
                // this subscription's startTime; subscribing at 1000 ms and getting the reply at
                // 1250 ms gives RTT 250.
                params.put("Time", System.currentTimeMillis() - state.duration)
                // origin is added only when GlobalState.token is non-null.
                state.token?.let { params.put("origin", it) }
                params.put("destination", "stripe"); params.put("Result", "Success")
                params.put("RTT", System.currentTimeMillis() - startTime)
                params.put("Interface", "services/card")
                EventTracker.trackEvent(params, 3, "API_SUCCESS_CARD")
            }
            .doOnError {
                // Carries the same fields as the success event except Result, which holds the
                // formatted throwable, and it uses a different event name.
                val params = EventParams()
                val state = GlobalState
                params.put("Time", System.currentTimeMillis() - state.duration)
                state.token?.let { params.put("origin", it) }
                params.put("destination", "stripe")
                params.put("Result", "Error: " + ErrorFormatter.format(it))
                params.put("RTT", System.currentTimeMillis() - startTime)
                params.put("Interface", "services/card")
                EventTracker.trackEvent(params, 3, "API_ERROR_CARD")
            }
    }

    /**
     * Requests a bill for cid and sid with a GET to services/bill and emits the returned billid
     * and extension; no tracking hooks are attached.
     */
    fun stripePay(cid: String, sid: String, activity: String?): Observable<StripePayResponseValue> {
        ThreadChecker.isNotMainThread("api stripePay")
        return Observable.create<StripePayResponseValue> { emitter ->
            requestStripePay(cid, sid, activity, "stripePay", emitter)
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Hits the same bill URI as stripePay but parses the whole reply into OrderInfo, so the two
     * differ only in how the response is read.
     */
    fun getBuyContent(cid: String, sic: String, activity: String?): Observable<LoadBuyServiceResponseValue> {
        ThreadChecker.isNotMainThread("api getBuyContent")
        return Observable.create<LoadBuyServiceResponseValue> { emitter ->
            requestBuyContent(cid, sic, activity, "getBuyContent", emitter)
        }.subscribeOn(Schedulers.io())
            .doOnSubscribe { }
            .doOnNext { }
            .doOnError { }
    }

    /**
     * Fetches a redirect URL for the country stored on the device; only failures are tracked.
     */
    fun getOfficialWebsite(): Observable<RedirectUrlValue> {
        ThreadChecker.isNotMainThread("api getOfficialWebsite")
        var startTime = 0L
        return Observable.create<RedirectUrlValue> { emitter ->
            requestOfficialWebsite("getOfficialWebsite", emitter)
        }.subscribeOn(Schedulers.io())
            .doOnSubscribe { startTime = System.currentTimeMillis() }
            .doOnNext { }
            .doOnError {
                val params = EventParams()
                // Time here is plain elapsed milliseconds since subscription, unlike the card
                // events, which subtract GlobalState.duration.
                params.put("Time", System.currentTimeMillis() - startTime)
                params.put("Result", "Error: " + ErrorFormatter.format(it))
                EventTracker.trackEvent(params, 3, "API_Purchase_Home")
            }
    }

    /**
     * requestValue supplies only the origin field of the three tracking events; it is not passed
     * to the request itself.
     */
    fun getPurchaseServiceData(requestValue: PurchaseServiceDataRequestValue): Observable<ServiceDataResponse> {
        ThreadChecker.isNotMainThread("api getPurchaseServiceData")
        var startTime = 0L
        return Observable.create<ServiceDataResponse> { emitter ->
            requestPurchaseServiceData("getPurchaseServiceData", emitter)
        }.subscribeOn(Schedulers.io())
            .doOnSubscribe {
                startTime = System.currentTimeMillis()
                val params = EventParams()
                params.put("origin",requestValue.diOrigin)
                // The value returned by the inner trackEvent call with 3 is handed to an outer
                // trackEvent call with 2, so each phase goes through trackEvent twice under the
                // same event name.
                EventTracker.trackEvent(EventTracker.trackEvent(params, 3, "API_Call_Service"), 2, "API_Call_Service")
            }
            .doOnNext {
                val params = EventParams()
                params.put("Time", System.currentTimeMillis() - startTime)
                params.put("origin",requestValue.diOrigin)
                params.put("Result", "success")
                EventTracker.trackEvent(EventTracker.trackEvent(params, 3, "API_Success_Service"), 2, "API_Success_Service")
            }
            .doOnError {
                val params = EventParams()
                params.put("origin",requestValue.diOrigin)
                params.put("Time", System.currentTimeMillis() - startTime)
                params.put("Result", "Error: " + ErrorFormatter.format(it))
                EventTracker.trackEvent(EventTracker.trackEvent(params, 3, "API_Error_Service"), 2, "API_Error_Service")
            }
    }

    /**
     * Sends a purchase payload for verification; on success the account level and expiry are
     * stored in the repository before the value is emitted.
     */
    fun googlePayVerify(purchaseDate: String): Observable<PayResultConfirmResponseValue> {
        ThreadChecker.isNotMainThread("api googlePayVerify")
        return Observable.create<PayResultConfirmResponseValue> { emitter ->
            requestGooglePayVerify("googlePayVerify", purchaseDate, this, emitter)
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Confirms bill billId with a PUT; tid and alipayResult are optional and go into the body only
     * when non-empty.
     */
    fun payResultConfirm(billId: String, tid: String?, alipayResult: String?): Observable<PayResultConfirmResponseValue> {
        ThreadChecker.isNotMainThread("api payResultConfirm")
        return Observable.create<PayResultConfirmResponseValue> { emitter ->
            requestPayResultConfirm(tid, alipayResult, billId, "payResultConfirm", this, emitter)
        }.subscribeOn(Schedulers.io())
            .doOnSubscribe { }
            .doOnNext { }
    }

    /**
     * Deletes a card by id and tracks the outcome with the same card event names and fields as
     * sendStripeCardToken.
     */
    fun removeCreditCard(cardId: String): Observable<LoadCardResponse> {
        ThreadChecker.isNotMainThread("api removeCreditCard")
        var startTime = 0L
        return Observable.create<LoadCardResponse> { emitter ->
            requestRemoveCard(cardId, "removeCreditCard", emitter)
        }.subscribeOn(Schedulers.io())
            .doOnSubscribe { startTime = System.currentTimeMillis() }
            .doOnNext {
                val params = EventParams()
                val state = GlobalState
                params.put("Time", System.currentTimeMillis() - state.duration)
                state.token?.let { params.put("origin", it) }
                params.put("destination", "stripe"); params.put("Result", "Success")
                params.put("RTT", System.currentTimeMillis() - startTime)
                params.put("Interface", "services/card")
                EventTracker.trackEvent(params, 3, "API_SUCCESS_CARD")
            }
            .doOnError {
                val params = EventParams()
                val state = GlobalState
                params.put("Time", System.currentTimeMillis() - state.duration)
                state.token?.let { params.put("origin", it) }
                params.put("destination", "stripe")
                params.put("Result", "Error: " + ErrorFormatter.format(it))
                params.put("RTT", System.currentTimeMillis() - startTime)
                params.put("Interface", "services/card")
                EventTracker.trackEvent(params, 3, "API_ERROR_CARD")
            }
    }

    /**
     * Each request helper follows this shape: build the meta and an optional body, subscribe to
     * ApiRequester's request, and map its result onto the emitter. Here the body is a JSON object
     * with source, token and cid.
     */
    private fun requestStripeCardToken(func: String, sid: String, cardToken: String, cid: String, emitter: ObservableEmitter<SendStripeCardTokenResponseValue>) {
        val reqData = JSONObject()
        reqData.put("source", sid)
        reqData.put("token", cardToken)
        reqData.put("cid", cid)

        val apiId = "app30/services/card"
        val reqMeta = JSONObject()
        reqMeta.put("method", "POST")
        reqMeta.put("classify", "general")
        reqMeta.put("uri", apiId)
        reqMeta.put("type", "json")

        val reqMsg = reqData.toString().toByteArray(Charsets.UTF_8)
        // The final true is passed in every buildRequest call in this class.
        val request = ApiRequester.buildRequest(func, reqMeta, reqMsg, true)
        request.subscribe({ apiResult ->
            val respData = JSONObject(apiResult.body)
            // optInt returns 0 when status is absent or not numeric, so a reply without a status
            // field is treated as success.
            val apiStatus = respData.optInt("status")
            val errMsg = respData.optString("error")
            if (apiStatus == 0) {
                val info =
                    CardMessage.parseFromJson(
                        respData
                    )
                val result = SendStripeCardTokenResponseValue(info)
                emitter.onNext(result)
                emitter.onComplete()
            } else {
                // The status fills both code arguments, alongside the error text, the URI and the
                // whole reply, so subscribers can inspect what the server answered.
                emitter.onError(APIResponseException(null, apiStatus, apiStatus, errMsg, apiId, respData, false))
                emitter.onComplete()
            }
        },
            {
                // Failures raised by ApiRequester's request reach the subscriber unchanged.
                emitter.onError(it)
                emitter.onComplete()
            })
    }

    private fun requestStripePay(cid: String, sid: String, activity: String?, func: String, emitter: ObservableEmitter<StripePayResponseValue>) {
        // Values are inserted by string templates, so cid c1, sid s2 and activity null give
        // app30/services/bill?cid=c1&sid=s2&activity=null.
        val apiId = "app30/services/bill?cid=${cid}&sid=${sid}&activity=${activity}"
        val reqMeta = JSONObject()
        reqMeta.put("method", "GET")
        reqMeta.put("classify", "general")
        reqMeta.put("uri", apiId)
        reqMeta.put("type", "json")

        // GET requests pass a null body.
        val request = ApiRequester.buildRequest(func, reqMeta, null, true)
        request.subscribe({ apiResult ->
            val respData = JSONObject(apiResult.body)
            val apiStatus = respData.optInt("status")
            val errMsg = respData.optString("error")
            if (apiStatus == 0) {
                // billid and extension fall back to the optString and optJSONObject defaults when
                // the reply lacks them.
                val billId = respData.optString("billid")
                val extension = respData.optJSONObject("extension")
                val result = StripePayResponseValue(billId, extension)
                emitter.onNext(result)
                emitter.onComplete()
            } else {
                emitter.onError(APIResponseException(null, apiStatus, apiStatus, errMsg, apiId, respData, false))
                emitter.onComplete()
            }
        },
            {
                emitter.onError(it)
                emitter.onComplete()
            })
    }

    private fun requestBuyContent(cid: String, sid: String, activity: String?, func: String, emitter: ObservableEmitter<LoadBuyServiceResponseValue>) {
        val apiId = "app30/services/bill?cid=${cid}&sid=${sid}&activity=${activity}"
        val reqMeta = JSONObject()
        reqMeta.put("method", "GET")
        reqMeta.put("classify", "general")
        reqMeta.put("uri", apiId)
        reqMeta.put("type", "json")

        val request = ApiRequester.buildRequest(func, reqMeta, null, true)
        request.subscribe( { apiResult ->
            val respData = JSONObject(apiResult.body)
            val apiStatus = respData.optInt("status")
            val errMsg = respData.optString("error")
            if (apiStatus == 0) {
                // OrderInfo is built from the whole reply, and extension is also read separately
                // and passed alongside it.
                val orderInfo =
                    OrderInfo.parseFromJson(
                        respData
                    )
                val extension = respData.optJSONObject("extension")
                val result = LoadBuyServiceResponseValue(orderInfo, extension)
                emitter.onNext(result)
                emitter.onComplete()
            } else {
                emitter.onError(APIResponseException(null, apiStatus, apiStatus, errMsg, apiId, respData, false))
                emitter.onComplete()
            }
        },
            {
                emitter.onError(it)
                emitter.onComplete()
            })
    }

    private fun requestOfficialWebsite(func: String, emitter: ObservableEmitter<RedirectUrlValue>) {
        // The country comes from the app's store under user_current_country, and the default given
        // to getString is used when it is unset.
        val apiId = "app30/services/redirection?country=${LetsApplication.getStore().getString("user_current_country", "00")}"
        val reqMeta = JSONObject()
        reqMeta.put("method", "GET")
        reqMeta.put("classify", "general")
        reqMeta.put("uri", apiId)
        reqMeta.put("type", "json")

        val request = ApiRequester.buildRequest(func, reqMeta, null, true)
        request.subscribe( { apiResult ->
            val respData = JSONObject(apiResult.body)
            val apiStatus = respData.optInt("status")
            val errMsg = respData.optString("error")
            if (apiStatus == 0) {
                // extract data
                val url = respData.optString("redirect_url")
                // A missing redirect_url yields optString's default rather than an error.
                val result = RedirectUrlValue(url)
                emitter.onNext(result)
                emitter.onComplete()
            } else {
                emitter.onError(APIResponseException(null, apiStatus, apiStatus, errMsg, apiId, respData, false))
                emitter.onComplete()
            }
        },
            {
                emitter.onError(it)
                emitter.onComplete()
            })
    }

    private fun requestPurchaseServiceData(func: String, emitter: ObservableEmitter<ServiceDataResponse>) {
        val reqData = JSONObject()
        // This body is built and passed along with the GET meta below.
        reqData.put("version", "0")

        // Each flag is 1 when the AppLauncher check reports that app installed and 0 otherwise;
        // with only the first installed, the URI ends has_alipay=1&has_wechat=0.
        val apiId = "app30/services?has_alipay=${
            if (AppLauncher.isAlipayInstalled()) 1 else 0
        }&has_wechat=${if (AppLauncher.isWeChatInstalled()) 1 else 0}"
        val reqMeta = JSONObject()
        reqMeta.put("method", "GET")
        reqMeta.put("classify", "general")
        reqMeta.put("uri", apiId)
        reqMeta.put("type", "json")

        val reqMsg = reqData.toString().toByteArray(Charsets.UTF_8)

        val request = ApiRequester.buildRequest(func, reqMeta, reqMsg, true)
        request.subscribe( { apiResult ->
            val respData = JSONObject(apiResult.body)
            val apiStatus = respData.optInt("status")
            val errMsg = respData.optString("error")
            if (apiStatus == 0) {
                // extract data
                val result = ServiceDataResponse(respData)

                emitter.onNext(result)
                emitter.onComplete()
            } else {
                emitter.onError(APIResponseException(null, apiStatus, apiStatus, errMsg, apiId, respData, false))
                emitter.onComplete()
            }
        },
            {
                emitter.onError(it)
                emitter.onComplete()
            })
    }

    private fun requestGooglePayVerify(func: String, purchaseDate: String, servicesApi: ServicesApi, emitter: ObservableEmitter<PayResultConfirmResponseValue>) {
        val reqData = JSONObject()
        // purchaseDate must be JSON object text; otherwise JSONObject throws, and because this
        // runs inside Observable.create, RxJava delivers that exception through onError.
        reqData.put("purchase_data", JSONObject(purchaseDate))

        val apiId = "app30/services/bill/google"
        val reqMeta = JSONObject()
        reqMeta.put("method", "POST")
        // Verification and confirmation use classify purchase, while every other call here uses
        // general.
        reqMeta.put("classify", "purchase")
        reqMeta.put("uri", apiId)
        reqMeta.put("type", "json")

        val reqMsg = reqData.toString().toByteArray(Charsets.UTF_8)
        val request = ApiRequester.buildRequest(func, reqMeta, reqMsg, true)
        request.subscribe( { apiResult ->
            val respData = JSONObject(apiResult.body)
            val apiStatus = respData.optInt("status")
            val errMsg = respData.optString("error")
            if (apiStatus == 0) {
                // extract data
                val level = respData.optString("level")
                val account = Account()
                account.userCurrentLevel = level
                val edate = respData.optLong("edate")
                // The repository is updated before onNext, so subscribers run after the new level
                // is already stored.
                servicesApi.apiClient.updateUserLevel(level, edate)

                // The emitted value carries the full reply plus edate.
                val result = PayResultConfirmResponseValue(respData, edate)
                emitter.onNext(result)
                emitter.onComplete()
            } else {
                emitter.onError(APIResponseException(null, apiStatus, apiStatus, errMsg, apiId, respData, false))
                emitter.onComplete()
            }
        },
            {
                emitter.onError(it)
                emitter.onComplete()
            })
    }

    private fun requestPayResultConfirm(tidOfGoogleOrder: String?, alipayResult: String?, billId: String, func: String, servicesApi: ServicesApi,
                                        emitter: ObservableEmitter<PayResultConfirmResponseValue>) {
        val reqData = JSONObject()

        // TextUtils.isEmpty treats null and empty alike; with tid t1 and no alipayResult the body
        // is {"extension":{"transaction_id":"t1"}}, and with neither it is {}.
        if (!TextUtils.isEmpty(tidOfGoogleOrder) || !TextUtils.isEmpty(alipayResult)) {
            val extension = JSONObject()
            if (!TextUtils.isEmpty(tidOfGoogleOrder)) {
                extension.put("transaction_id", tidOfGoogleOrder)
            }
            if (!TextUtils.isEmpty(alipayResult)) {
                extension.put("alipay_result", alipayResult)
            }
            reqData.put("extension", extension)
        }

        // The bill id is the last path segment, so each confirmation targets one bill.
        val apiId = "app30/services/bill/${billId}"
        val reqMeta = JSONObject()
        reqMeta.put("method", "PUT")
        reqMeta.put("classify", "purchase")
        reqMeta.put("uri", apiId)
        reqMeta.put("type", "json")

        val reqMsg = reqData.toString().toByteArray(Charsets.UTF_8)
        val request = ApiRequester.buildRequest(func, reqMeta, reqMsg, true)
        request.subscribe( { apiResult ->
            val respData = JSONObject(apiResult.body)
            val apiStatus = respData.optInt("status")
            val errMsg = respData.optString("error")
            if (apiStatus == 0) {
                // extract data
                val level = respData.optString("level")
                val account = Account()
                account.userCurrentLevel = level
                // optLong gives 0 when edate is missing, and that 0 is then both stored in the
                // repository and emitted.
                val edate = respData.optLong(
                    "edate")
                servicesApi.apiClient.updateUserLevel(level, edate)

                val result = PayResultConfirmResponseValue(respData, edate)
                emitter.onNext(result)
                emitter.onComplete()
            } else {
                emitter.onError(APIResponseException(null, apiStatus, apiStatus, errMsg, apiId, respData, false))
                emitter.onComplete()
            }
        },
            {
                emitter.onError(it)
                emitter.onComplete()
            })
    }

    private fun requestRemoveCard(cardId: String, func: String, emitter: ObservableEmitter<LoadCardResponse>) {
        // DELETE on the card's own path, with no body.
        val apiId = "app30/services/card/${cardId}"
        val reqMeta = JSONObject()
        reqMeta.put("method", "DELETE")
        reqMeta.put("classify", "general")
        reqMeta.put("uri", apiId)
        reqMeta.put("type", "json")

        val request = ApiRequester.buildRequest(func, reqMeta, null, true)
        request.subscribe( { apiResult ->
            val respData = JSONObject(apiResult.body)
            val apiStatus = respData.optInt("status")
            val errMsg = respData.optString("error")
            if (apiStatus == 0) {
                // extract data
                val result = LoadCardResponse(true)
                emitter.onNext(result)
                emitter.onComplete()
            } else {
                emitter.onError(APIResponseException(null, apiStatus, apiStatus, errMsg,
                    apiId, respData, false))
                emitter.onComplete()
            }
        },
            {
                emitter.onError(it)
                emitter.onComplete()
            })
    }

    companion object{
        /**
         * Assigned only inside the synchronized block in getInstance.
         */
        private var instance: ServicesApi? = null

        // Lazily created singleton with double-checked locking
        fun getInstance(): ServicesApi {
            if (instance == null) {
                synchronized(ServicesApi::class.java) {
                    if (instance == null) {
                        instance = ServicesApi()
                    }
                }
            }
            // Non-null at this point, since either the first check found it set or the locked
            // block assigned it.
            return instance!!
        }
    }
}
