/*
 * Requests an order from the repository and turns it into the app id, bill id and callback needed
 * to start a WeChat payment, delivered as a one-shot Observable with analytics side effects. The
 * order is requested on the io scheduler at subscription, and results arrive on the Android main
 * thread. WechatOrderCallback validates the order info and emits either one WechatPayResult or a
 * UseCaseException, and WechatErrorCallback forwards repository failures. The logging stages read
 * timing and source fields from the WechatPayRequestValues passed in.
 */
package app.usecase

import analytics.AnalyticsEvents
import analytics.EventParams
import app.account.BuyServiceResponse
import app.account.PayPerDataRepository
import errors.ErrorFormatter
import android.text.TextUtils
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import world.letsgo.booster.android.data.bean.ServiceDetailItem
import world.letsgo.booster.android.exception.UseCaseException

class WechatPayUseCase(private val payRepository: PayPerDataRepository) {

    /**
     * cid, sid and pageSource select the order, and the other fields are read only by the
     * analytics stages.
     */
    class WechatPayRequestValues(
        var pageSource: String?,
        var ucid: String,
        var timeStart: Long,
        var mFireBaseFromIntent: String,
        var rttStart: Long,
        var tag: String?,
        var serviceDetail: ServiceDetailItem?,
        val sid: String,
        val cid: String
    )

    /**
     * billId may be null, but callBack is never null because a missing value is replaced with an
     * empty string.
     */
    class WechatPayResult(
        var appId: String?,
        var billId: String?,
        var callBack: String
    )

    fun buildWechatObservable(requestValues: WechatPayRequestValues): Observable<WechatPayResult> {
        return Observable.create<WechatPayResult> { emitter ->
            requestWechatOrder(requestValues, emitter)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {}
            .doOnNext {
                // The success events use the fixed destination wechat, unlike the error event,
                // which sends ucid.
                val paramsSuccess = EventParams()
                paramsSuccess.put("Time", System.currentTimeMillis() - requestValues.rttStart)
                paramsSuccess.put("origin", requestValues.mFireBaseFromIntent)
                paramsSuccess.put("destination", "wechat")
                paramsSuccess.put("RTT", System.currentTimeMillis() - requestValues.timeStart)
                paramsSuccess.put("Result", "Success")
                AnalyticsEvents.logEventAsync(paramsSuccess, 3, "API_SUCCESS_BUY")

                val params = EventParams()
                params.put("Time", System.currentTimeMillis() - requestValues.rttStart)
                params.put("origin", requestValues.mFireBaseFromIntent)
                params.put("destination", "wechat")
                // transaction_id is left out when the order has no bill id, because the success
                // path does not require one.
                it.billId?.let {
                    params.put("transaction_id", it)
                }
                params.put("currency", "USD")
                val requestValuesTemp = requestValues
                // Price and item id are added only when a service detail was supplied, while
                // currency is always USD.
                requestValuesTemp.serviceDetail?.let {
                    params.put("value", it.price)
                }
                requestValues.serviceDetail?.let {
                    params.put("item_id", it.sid)
                }
                requestValues.tag?.let {
                    params.put("item_name", it)
                }
                AnalyticsEvents.logEventAsync(params, 3, "begin_checkout")

            }
            .doOnError {
                // Only UseCaseException failures are logged, including the one raised when the app
                // id or callback is missing.
                if (it is UseCaseException) {
                    val params = EventParams()
                    params.put("Time", System.currentTimeMillis() - requestValues.rttStart)
                    params.put("origin", requestValues.mFireBaseFromIntent)
                    params.put("destination", requestValues.ucid)
                    params.put("RTT", System.currentTimeMillis() - requestValues.timeStart)
                    params.put("Result", ErrorFormatter.format(it))
                    AnalyticsEvents.logEventAsync(params, 3, "API_ERROR_BUY")
                }
            }
    }

    private fun requestWechatOrder(
        requestValues: WechatPayRequestValues,
        emitter: ObservableEmitter<WechatPayResult>
    ){
        val result = payRepository.createOrder(requestValues.cid, requestValues.sid, requestValues.pageSource)
        // Connects repository results to the outer emitter through the success and error
        // callbacks.
        result.subscribe(WechatOrderCallback(emitter)::accept, WechatErrorCallback(emitter)::accept)
    }

    private class WechatOrderCallback(private val emitter: ObservableEmitter<WechatPayResult>): Consumer<BuyServiceResponse> {
        override fun accept(response: BuyServiceResponse) {
            val appId = response.orderInfo?.appId
            val callBack = response.orderInfo?.callBack
            val billId = response.orderInfo?.billId
            // Both appId and callBack must be non-empty, while billId is passed through even when
            // null.
            if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(callBack)) {
                emitter.onNext(WechatPayResult(appId, billId, callBack?:""))
                emitter.onComplete()
            } else {
                // This UseCaseException is an error that the doOnError stage always logs as
                // API_ERROR_BUY.
                emitter.onError(UseCaseException(-10, null, null))
                emitter.onComplete()
            }
        }

    }

    private class WechatErrorCallback(private val emitter: ObservableEmitter<WechatPayResult>): Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            // Repository errors pass through unchanged and are logged by doOnError only if they
            // are a UseCaseException.
            emitter.onError(throwable)
            emitter.onComplete()
        }
    }
}
