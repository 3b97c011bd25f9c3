/*
 * Looks up a bill by order id and transaction id, emits the bill's edate as PayResult.amount, and
 * records purchase analytics around the request. buildObservable first derives an analytics
 * destination from the payment method id. On subscription it then sends the "Purchase", "purchase"
 * and "af_purchase" events and stores the subscription time in timePayBegin. On the main thread, a
 * result or a UseCaseException then produces an API_SUCCESS_PAY or API_ERROR_PAY event. Its RTT
 * counts from timePayBegin only for the webmoney, unionpay and paytm ucids. The request values are
 * mutated, so after the call their destination reflects the payment method.
 */
package app.usecase

import analytics2.AnalyticsTracker
import analytics2.EventParams
import analytics2.EventTracker
import errors.ErrorFormatter
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import account.repository.PayPerDataRepository
import world.letsgo.booster.android.data.bean.ServiceDetailItem
import world.letsgo.booster.android.exception.UseCaseException

class PaymentStatusUseCase (private val payPerDataRepository: PayPerDataRepository) {
    /**
     * destination is a var because buildObservable may overwrite it; item and itemName are
     * optional, and their analytics fields are skipped when null.
     */
    class PayRequestValues(var mFireBaseFromIntent: String, var startTime: Long, var itemName: String?, var item: ServiceDetailItem?, var destination: String?, val transId: String, val orderId: String,
                           val pmId: String, val ucid: String)

    class PayResult(var amount: Long?)

    private fun subscribePayment(requestValues: PayRequestValues, emitter: ObservableEmitter<PayResult>) {
        payPerDataRepository.getBill(requestValues.orderId, requestValues.transId, null)
                .subscribe({
                    // The bill's edate field is what the caller receives as amount.
                    emitter.onNext(PayResult(it.edate))
                    emitter.onComplete()
                }, {
                    emitter.onError(it)
                    emitter.onComplete()
                })

    }
    /**
     * pmId matching ignores case, e.g. "UnionPay_CN" sets destination to "unionpay"; an unmatched
     * pmId leaves any caller-supplied destination untouched.
     */
    fun buildObservable(requestValues: PayRequestValues) : Observable<PayResult> {
        // Map the payment method id to the destination name used in analytics
        if (requestValues.pmId.equals("webmoney", true)) requestValues.destination = "webmoney"
        else if (requestValues.pmId.equals("unionpay_cn", true)) requestValues.destination = "unionpay"
        else if (requestValues.pmId.equals("paytm_in", true)) requestValues.destination = "paytm"

        // Set on subscription; start of the RTT measurement for some payment channels
        var timePayBegin: Long = 0
        // timePayBegin is a local captured by the lambdas, so the value written in doOnSubscribe
        // is the one later read by doOnNext and doOnError.
        return Observable.create<PayResult> {
            subscribePayment(requestValues, it)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe {
                // The "Payssion" fallback applies only to this first event; the "purchase" event
                // below omits destination entirely when it is null.
                val destination = requestValues.destination ?: "Payssion"
                val params = EventParams()
                params.put("destination", destination)
                requestValues.item?.let {
                    // Here the price is sent as a string, while the "purchase" and "af_purchase"
                    // events pass the raw price value.
                    params.put("value", it.price.toString())
                }
                EventTracker.trackEvent(params, 2, "Purchase")
                val eventParams = EventParams()
                // Time measures from the caller-supplied startTime to subscription, e.g. startTime
                // 2000 and subscription at 2600 give 600.
                eventParams.put("Time", System.currentTimeMillis() - requestValues.startTime)
                eventParams.put("origin", requestValues.mFireBaseFromIntent)
                requestValues.destination?.let {
                    eventParams.put("destination", it)
                }
                eventParams.put("transaction_id", requestValues.orderId)
                eventParams.put("currency", "USD")
                requestValues.item?.let {
                    eventParams.put("value", it.price)
                }
                requestValues.itemName?.let{
                    eventParams.put("item_name", it)
                }
                requestValues.item?.let{
                    eventParams.put("item_id", it.sid)
                }
                EventTracker.trackEvent(eventParams, 3, "purchase")

            // Tags the user with the "clientpay" purchase property before the attribution event is
            // sent.
            AnalyticsTracker.setUserProperty("Purchase", "clientpay")
            val eventParams2 = EventParams()
            eventParams2.put("af_currency", "USD")
            requestValues.item?.let{
                eventParams2.put("af_content_id", it.sid)
                val price = it.price
                // The same price fills both af_price and af_revenue.
                eventParams2.put("af_price", price)
                eventParams2.put("af_revenue", price)
            }
            EventTracker.trackEvent(eventParams2, 1, "af_purchase")
            // Recorded after all three subscription events are sent; this is the start time for
            // the RTT of the later API events.
            timePayBegin = System.currentTimeMillis()
        }
        .doOnNext {
            // ucid matching ignores case, e.g. ucid "PayTM" with timePayBegin 5000 and a result at
            // 5300 gives an RTT of 300, while any other ucid subtracts 0.
            var begin = if (requestValues.ucid.equals("webmoney", true)) timePayBegin else if (requestValues.ucid.equals("unionpay", true)) timePayBegin else if (requestValues.ucid.equals("paytm", true)) timePayBegin else 0L
            var eventParams = EventParams()
            eventParams.put("Time", System.currentTimeMillis() - requestValues.startTime)
            eventParams.put("origin", requestValues.mFireBaseFromIntent)
            // This event reports the raw ucid as destination, not the destination mapped from
            // pmId.
            eventParams.put("destination", requestValues.ucid)
            eventParams.put("Interface", "services/bill")
            eventParams.put("RTT", System.currentTimeMillis() - begin)
            eventParams.put("Result", "Success")
            EventTracker.trackEvent(eventParams, 3, "API_SUCCESS_PAY")
        }
        .doOnError {
            // Only UseCaseException failures are reported, using the same ucid rule for the RTT
            // start; other errors reach the subscriber without an event.
            if (it is UseCaseException) {
                val begin = if (requestValues.ucid.equals("webmoney", true)) timePayBegin else if (requestValues.ucid.equals("unionpay", true)) timePayBegin else if (requestValues.ucid.equals("paytm", true)) timePayBegin else 0L
                val params = EventParams()
                params.put("Time", System.currentTimeMillis() - requestValues.startTime)
                params.put("origin", requestValues.mFireBaseFromIntent)
                params.put("destination", requestValues.ucid)
                params.put("Interface", "services/bill")
                params.put("Result", "Error: ${ErrorFormatter.format(it)}")
                params.put("RTT", System.currentTimeMillis() - begin)
                EventTracker.trackEvent(params, 3, "API_ERROR_PAY")
            }
        }
    }
}
