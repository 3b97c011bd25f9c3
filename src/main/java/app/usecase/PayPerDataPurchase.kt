/*
 * Fetches a pay-per-data order from the repository and extracts the gateway parameters needed to
 * start a payment. createPurchase wraps fetchOrder in an Observable that runs on the io scheduler
 * and delivers on the main thread, then tracks API success or error events from the outcome.
 * fetchOrder subscribes to the repository's purchase status and reads the order id and the
 * extension object. It emits one PaymentParams, or an error with code -10 when either value is
 * missing. Every tracked event uses the request's timing baselines and uses ucid as the
 * destination.
 */
package app.usecase

import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import account.repository.PayPerDataRepository
import analytics2.EventParams
import analytics2.EventTracker
import android.text.TextUtils
import errors.ErrorFormatter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import world.letsgo.booster.android.data.bean.ServiceDetailItem
import world.letsgo.booster.android.exception.UseCaseException

class PayPerDataPurchase constructor(private val payPerDataRepository: PayPerDataRepository) {

    /**
     * Each subscription queries the repository again; nothing is tracked on subscribe, unlike the
     * Alipay flow.
     */
    fun createPurchase(requestValues: PayPerDataRequestValues): Observable<PaymentParams> {
        return Observable.create<PaymentParams> { emitter -> fetchOrder(requestValues, emitter) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                }
                .doOnNext {
                    if (it.apiKey != null) {
                        val props1 = EventParams()
                        // Time is measured from startTime and RTT from requestTime, both set by
                        // the caller before the request.
                        props1.put("Time", System.currentTimeMillis() - requestValues.startTime)
                        props1.put("origin", requestValues.mFireBaseFromIntent)
                        props1.put("destination", requestValues.ucid)
                        props1.put("RTT", System.currentTimeMillis() - requestValues.requestTime)
                        props1.put("Result", "Success")
                        // Here, success means that order parameters were received; this class
                        // tracks no purchase event.
                        EventTracker.trackEvent(props1, 3, "API_SUCCESS_BUY")

                        val props2 = EventParams()
                        props2.put("Time", System.currentTimeMillis() - requestValues.startTime)
                        props2.put("origin", requestValues.mFireBaseFromIntent)
                        props2.put("destination", requestValues.ucid)
                        // transaction_id comes from the order's billId rather than from the
                        // request values.
                        props2.put("transaction_id", it.orderId)
                        props2.put("currency", "USD")
                        requestValues.item?.let {
                            props2.put("value", requestValues.item.price)
                        }
                        requestValues.item?.let {
                            props2.put("item_id", requestValues.item.sid)
                        }
                        requestValues.productName?.let {
                            props2.put("item_name", it)
                        }
                        EventTracker.trackEvent(props2, 3, "begin_checkout")
                    } else {
                        val props1 = EventParams()
                        props1.put("Time", System.currentTimeMillis() - requestValues.startTime)
                        props1.put("origin", requestValues.mFireBaseFromIntent)
                        props1.put("destination", requestValues.ucid)
                        props1.put("RTT", System.currentTimeMillis() - requestValues.requestTime)
                        props1.put("Result", "client -10")
                        EventTracker.trackEvent(props1, 3, "API_ERROR_BUY")
                    }
                }
                .doOnError { error ->
                    if (error is UseCaseException) {
                        val props1 = EventParams()
                        props1.put("Time", System.currentTimeMillis() - requestValues.startTime)
                        props1.put("origin", requestValues.mFireBaseFromIntent)
                        props1.put("destination", requestValues.ucid)
                        props1.put("RTT", System.currentTimeMillis() - requestValues.requestTime)
                        props1.put("Result", "Error: " + ErrorFormatter.format(error))
                        EventTracker.trackEvent(props1, 3, "API_ERROR_BUY")
                    }
                }
    }

    /**
     * The inner subscribe's callbacks forward the repository result to the outer emitter, so the
     * outer stream ends whenever the repository observable reports.
     */
    private fun fetchOrder(requestValues: PayPerDataRequestValues, emitter: ObservableEmitter<PaymentParams>) {
        val purchaseStatus = payPerDataRepository.loadPurchaseStatus(requestValues.cid,
                requestValues.sid, requestValues.merchantId)

        purchaseStatus.subscribe({
            val orderId = it.orderInfo?.billId
            val extension = it.extension
            // Both the extension and a non-empty billId are required; a missing orderInfo makes
            // orderId null and takes the error branch.
            if (extension != null && !TextUtils.isEmpty(orderId)) {
                // The opt getters return a default for a missing key instead of failing, so absent
                // keys still produce a PaymentParams.
                val api_key_v = extension.optString("api_key")
                val secret_key_v = extension.optString("secret_key")
                val production_v = extension.optBoolean("production")
                val currency = extension.optString("currency")
                val amount = extension.optDouble("amount")
                val description = extension.optString("description")
                val pm_id = extension.optString("pm_id")
                emitter.onNext(PaymentParams(production_v, api_key_v, secret_key_v, amount, currency,
                        orderId?:"", description, pm_id))
                emitter.onComplete()
            } else {
                // Code -10 with no message; doOnError tracks it as API_ERROR_BUY.
                emitter.onError(UseCaseException(-10,
                        null,
                        null))
                emitter.onComplete()
            }
        }, {
            // Repository errors are passed downstream unchanged.
            emitter.onError(it)
            emitter.onComplete()
        })
    }

    /**
     * cid, sid and merchantId select the order; ucid, productName, item and the two times are used
     * only for tracking.
     */
    class PayPerDataRequestValues(var merchantId: String?,
                                  var ucid: String,
                                  var productName: String?,
                                  var mFireBaseFromIntent: String,
                                  var requestTime: Long, // 用于统计接口耗时（RTT）
                                  var startTime: Long, // 用于统计付款总耗时
                                  val item: ServiceDetailItem?,
                                  val sid: String,
                                  val cid: String)

    /**
     * Gateway parameters copied from the order's extension, with orderId taken from its billId.
     */
    class PaymentParams(var isProduction: Boolean, var apiKey: String, var secretKey: String,
                        var amount: Double, var currency: String,
                        var orderId: String, var desc: String, var pmId: String)
}
