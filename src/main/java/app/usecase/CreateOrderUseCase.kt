/*
 * Asks the repository's loadPurchaseStatus for the request's cid, sid and bill number. The result
 * arrives as a single PayPerDataResponse with the callback and bill id, followed by completion, or
 * as the repository's error. The work runs on the io scheduler and results are delivered on the
 * main thread. A UseCaseException failure is also tracked as an API_ERROR_BUY event, with
 * durations measured from the request's two start times. The companion helper reaches the
 * repository through the use case instance it is given.
 */
package app.usecase

import account.repository.PayPerDataRepository
import analytics2.EventParams
import analytics2.EventTracker
import errors.ErrorFormatter
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import world.letsgo.booster.android.exception.UseCaseException

class CreateOrderUseCase(val payPerDataRepository: PayPerDataRepository) {

    fun execute(requestValues: PayPerDataRequest): Observable<PayPerDataResponse> {
        // Observable.create runs this lambda on each subscription, so every subscriber starts its
        // own repository call.
        return Observable.create<PayPerDataResponse> { subscribePayPerData(this, requestValues, it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { }
            .doOnNext { }
            .doOnError{
                // Only UseCaseException errors are tracked. Other errors reach the subscriber
                // without an event.
                if (it is UseCaseException) {
                    // Both durations are taken on the main thread when the error arrives. For
                    // example, startTime 2000 ms ago and rttStartTime 500 ms ago give Time 2000
                    // and RTT 500.
                    EventParams().let { params ->
                        params.put("Time", System.currentTimeMillis() - requestValues.startTime)
                        params.put("origin", requestValues.mFireBaseFromIntent)
                        params.put("destination", requestValues.ucid)
                        params.put("RTT", System.currentTimeMillis() - requestValues.rttStartTime)
                        params.put("Result", "Error: ${ErrorFormatter.format(it)}")
                        EventTracker.trackEvent(params, 3, "API_ERROR_BUY")
                    }
                }
            }

    }

    /**
     * billNumber may be null and is passed unchanged to loadPurchaseStatus.
     */
    class PayPerDataRequest(val billNumber: String?, var ucid: String, var rttStartTime: Long, var mFireBaseFromIntent: String, var startTime : Long, val sid: String, val cid: String)

    class PayPerDataResponse(val callBack: String, val billId: String)

    companion object {

        private fun subscribePayPerData(useCase: CreateOrderUseCase, requestValues: PayPerDataRequest, emitter: ObservableEmitter<PayPerDataResponse>) {
            // The request's fields are read when the subscription runs on the io thread, not when
            // execute is called.
            useCase.payPerDataRepository.loadPurchaseStatus(requestValues.cid, requestValues.sid, requestValues.billNumber)
                .subscribe({
                               emitter.run {
                    // A missing orderInfo, callBack or billId becomes an empty string, so both
                    // response fields are never null.
                    onNext(PayPerDataResponse(it.orderInfo?.callBack ?: "", it.orderInfo?.billId ?: ""))
                    onComplete()
                }}, {
                               emitter.run {
                    onError(it)
                    onComplete()
                }
                })
        }
    }
}
