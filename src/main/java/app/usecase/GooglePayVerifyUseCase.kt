/*
 * Verifies a Google Play purchase through PayPerDataRepository and records the result as an
 * analytics event. execute wraps emitPurchase in an Observable that runs on the io scheduler and
 * delivers on the main thread. doOnSubscribe stamps start, so RTT measures from subscription,
 * while Time measures from the caller's startTime. A success tracks API_SUCCESS_PAY. A
 * UseCaseException whose code is not 1 tracks API_ERROR_PAY, and any other throwable is not
 * tracked.
 */
package app.usecase

import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import analytics2.EventParams
import analytics2.EventTracker
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import errors.ErrorFormatter
import account.repository.PayPerDataRepository
import world.letsgo.booster.android.exception.UseCaseException

class GooglePayVerifyUseCase(private val payPerDataRepository: PayPerDataRepository) {

    private fun emitPurchase(requestValues: RequestValues, emitter: ObservableEmitter<PayResult>) {
        // Emits one PayResult built from response.edate and completes; a repository error goes
        // straight to the emitter.
        payPerDataRepository.getPurchasesOn(requestValues.purchaseData).subscribe({ response ->
            emitter.onNext(PayResult(response.edate))
            emitter.onComplete()
        }, {
            emitter.onError(it)
            emitter.onComplete()
        })
    }

    fun execute(requestValues: RequestValues): Observable<PayResult> {

        // The doOnSubscribe and event closures capture start, so every subscription to the
        // returned Observable writes to the same variable.
        var start = 0L

        return Observable.create<PayResult> { emitter ->
            emitPurchase(requestValues, emitter)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe {
            start = System.currentTimeMillis()
        }.doOnNext {
            val env = EventParams().apply {
                // Time counts from requestValues.startTime, which the caller sets, whereas RTT
                // counts only from subscription.
                put("Time", System.currentTimeMillis() - requestValues.startTime)
                put("origin", requestValues.mFireBaseFromIntent)
                put("destination", "googleplay")
                put("Interface", "services/bill/google")
                put("RTT", System.currentTimeMillis() - start)
                put("Result", "Success")
            }

            EventTracker.trackEvent(env, 3, "API_SUCCESS_PAY")

        }.doOnError { throwable: Throwable? ->
            if (throwable is UseCaseException) {
                if (throwable.code == 1) {
                    // ignore
                } else {
                    val env = EventParams().apply {
                        put("Time", System.currentTimeMillis() - requestValues.startTime)
                        put("origin", requestValues.mFireBaseFromIntent)
                        put("destination", "googleplay")
                        put("Interface", "services/bill/google")
                        put("RTT", System.currentTimeMillis() - start)
                        put("Result", "Error: ${ErrorFormatter.format(throwable)}")
                    }

                    EventTracker.trackEvent(env, 3, "API_ERROR_PAY")
                }
            }
        }
    }

    class RequestValues(var mFireBaseFromIntent: String, var startTime: Long, val purchaseData: String) {
    }

    /**
     * The constructor value, which emitPurchase fills from edate, is stored in amount.
     */
    class PayResult(expirationDate: Long?) {
        var amount: Long? = expirationDate
    }
}
