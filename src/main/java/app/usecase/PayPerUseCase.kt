/*
 * Requests a payment order from the repository and exposes it as a one-shot Observable of payment
 * parameters, with analytics logging for each outcome. buildPayObservable wraps requestPayOrder in
 * Observable.create, so the order is requested on the io scheduler at subscription and results are
 * delivered on the Android main thread. PayOrderCallback maps the BuyServiceResponse's order info
 * and extension to a PayResult, and PayErrorCallback forwards repository failures; both end the
 * stream after one event. The doOnNext and doOnError stages read timing and source fields from the
 * same PayRequestValues, so those fields must be set before subscribing.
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

class PayPerUseCase(private val payRepository: PayPerDataRepository) {

    /**
     * cid, sid and pageSource are passed to createOrder, and the other fields feed analytics only;
     * timeStart and rttStart are subtracted from System.currentTimeMillis to get elapsed times.
     */
    class PayRequestValues(
        var pageSource: String?,
        var ucid: String,
        var tag: String?,
        var mFireBaseFromIntent: String,
        var rttStart: Long,
        var timeStart: Long,
        val serviceDetail: ServiceDetailItem?,
        val sid: String,
        val cid: String
    )

    /**
     * Payment parameters built from the order response: orderId holds the bill id, and the other
     * fields come from the response extension.
     */
    class PayResult(
        var production: Boolean,
        var apiKey: String,
        var secretKey: String,
        var amount: Double,
        var currency: String,
        var orderId: String,
        var desc: String,
        var pmId: String
    )

    fun buildPayObservable(requestValues: PayRequestValues): Observable<PayResult> {
        return Observable.create<PayResult> { emitter ->
            requestPayOrder(requestValues, emitter)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {}
            .doOnNext {
                // Runs on the main thread for the single emitted PayResult and logs two events: an
                // API success with elapsed times, then a checkout start carrying the order id. For
                // example, a timeStart of 1000 and a current time of 1750 give a Time of 750.
                val paramsSuccess = EventParams()
                paramsSuccess.put("Time", System.currentTimeMillis() - requestValues.timeStart)
                paramsSuccess.put("origin", requestValues.mFireBaseFromIntent)
                paramsSuccess.put("destination", requestValues.ucid)
                paramsSuccess.put("RTT", System.currentTimeMillis() - requestValues.rttStart)
                paramsSuccess.put("Result", "Success")
                AnalyticsEvents.logEventAsync(paramsSuccess, 3, "API_SUCCESS_BUY")

                val params = EventParams()
                params.put("Time", System.currentTimeMillis() - requestValues.timeStart)
                params.put("origin", requestValues.mFireBaseFromIntent)
                params.put("destination", requestValues.ucid)
                params.put("transaction_id", it.orderId)
                params.put("currency", "USD")
                val requestValuesTemp = requestValues
                // Price and item id are added only when a service detail was supplied, while
                // currency is always sent as USD.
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
                // Only UseCaseException failures are logged, including the one raised for an
                // incomplete response; other throwables pass through without an event.
                if (it is UseCaseException) {
                    val params = EventParams()
                    params.put("Time", System.currentTimeMillis() - requestValues.timeStart)
                    params.put("origin", requestValues.mFireBaseFromIntent)
                    params.put("destination", requestValues.ucid)
                    params.put("RTT", System.currentTimeMillis() - requestValues.rttStart)
                    params.put("Result", ErrorFormatter.format(it))
                    AnalyticsEvents.logEventAsync(params, 3, "API_ERROR_BUY")
                }
            }
    }

    private fun requestPayOrder(requestValues: PayRequestValues, emitter: ObservableEmitter<PayResult>) {
        val result = payRepository.createOrder(requestValues.cid, requestValues.sid, requestValues.pageSource)
        // Connects the repository stream to the outer emitter, sending success to PayOrderCallback
        // and failure to PayErrorCallback.
        result.subscribe(PayOrderCallback(emitter)::accept, PayErrorCallback(emitter)::accept)
    }

    private class PayOrderCallback(private val emitter: ObservableEmitter<PayResult>)
        : Consumer<BuyServiceResponse> {
        override fun accept(response: BuyServiceResponse) {
            // billId stays null when orderInfo is absent, which sends the response to the error
            // branch.
            var billId: String? = null
            response.orderInfo?.let {
                billId = response.orderInfo?.billId
            }
            val bodyData = response.extension
            // Only a missing extension or an empty bill id rejects a response here, so the
            // extension's individual fields are not checked.
            if (bodyData != null && !TextUtils.isEmpty(billId)) {
                val apiKey = bodyData.optString("api_key")
                val secretKey = bodyData.optString("secret_key")
                val envProduction = bodyData.optBoolean("production")
                val currency = bodyData.optString("currency")
                val amount = bodyData.optDouble("amount")
                val description = bodyData.optString("description")
                val pmId = bodyData.optString("pm_id")

                emitter.onNext(PayResult(envProduction,
                    apiKey,
                    secretKey,
                    amount,
                    currency,
                    billId?:"",
                    description,
                    pmId
                ))
                emitter.onComplete()

            } else {
                // This UseCaseException is an error that the doOnError stage always logs as
                // API_ERROR_BUY.
                emitter.onError(UseCaseException(-10, null, null))
                emitter.onComplete()
            }
        }
    }

    private class PayErrorCallback(private val emitter: ObservableEmitter<PayResult>)
        : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            // Repository failures are forwarded unchanged, so they are logged only if they are
            // already a UseCaseException.
            emitter.onError(throwable)
            emitter.onComplete()
        }
    }

}
