/*
 * Creates a pay-per-use bill order through the repository and reports the order's callback and
 * bill id on the main thread. buy wraps subscribeBill in an Observable that runs on the io
 * scheduler; subscribeBill calls createOrder with the request's cid, sid and callBack and forwards
 * the response or the error. When the error is a UseCaseException, buy also sends an analytics
 * event built from the request's fields.
 */
package app.usecase

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import analytics.AnalyticsEvents
import analytics.EventParams
import app.account.PayPerDataRepository
import io.reactivex.rxjava3.schedulers.Schedulers
import errors.ErrorFormatter
import world.letsgo.booster.android.exception.UseCaseException

class PayPerBillPurchase constructor(
        private val payPerDataRepository: PayPerDataRepository
) {

    fun buy(requestValues: BillRequest): Observable<BillResult> {
        return Observable.create<BillResult> { emitter ->
            subscribeBill(this, requestValues, emitter)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {}
            .doOnNext {}
            .doOnError { throwable ->
                if(throwable is UseCaseException) {
                    val params = EventParams()
                    // Time is the milliseconds elapsed since startTime; a request started 1500 ms
                    // earlier logs 1500.
                    params["Time"] = System.currentTimeMillis() - requestValues.startTime
                    params["origin"] = requestValues.mFireBaseFromIntent
                    params["destination"] = requestValues.ucid
                    params["RTT"] = System.currentTimeMillis() - requestValues.price
                    params["Result"] = ErrorFormatter.format(throwable)
                    // Only UseCaseException failures are logged here; every error still reaches
                    // the subscriber.
                    AnalyticsEvents.logEventAsync(params, 3, "API_ERROR_BUY")
                }
            }
    }

    companion object {

        private fun subscribeBill(purchase: PayPerBillPurchase, requestValues: BillRequest, emitter: ObservableEmitter<BillResult>) {
            purchase.payPerDataRepository.createOrder(requestValues.cid, requestValues.sid, requestValues.callBack).subscribe({ response ->
                emitter.onNext(BillResult(response.orderInfo?.callBack ?: "", response.orderInfo?.billId ?: ""))
                emitter.onComplete()
            }, { throwable ->
                emitter.onError(throwable)
                emitter.onComplete()
            })
        }
    }

    /**
     * callBack may be null and goes to createOrder as is; ucid, price, mFireBaseFromIntent and
     * startTime are read only for the error analytics event.
     */
    class BillRequest constructor(
            var callBack: String?,
            var ucid: String,
            var price: Long,
            var mFireBaseFromIntent: String,
            var startTime: Long,
            val sid: String,
            val cid: String
    )

    class BillResult constructor(
            val callBack: String,
            val billId: String
    )
}
