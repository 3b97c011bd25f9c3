/*
 * Wraps a single bill lookup from the pay-per-data repository in an Observable that does the work
 * on the IO scheduler and delivers on the Android main thread. execute builds the chain, and
 * subscribe bridges the repository result into the emitter by turning the bill's edate into a
 * PayResponseValue. Side effects on the main thread record one analytics event per outcome:
 * API_SUCCESS_PAY for each emitted value, and API_ERROR_PAY only when the failure is a
 * UseCaseException.
 */
package app.usecase

import account.repository.PayPerDataRepository
import analytics2.EventParams
import analytics2.EventTracker
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import errors.ErrorFormatter
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.exception.UseCaseException

class BillConfirmUseCase(private val payPerDataRepository: PayPerDataRepository) {


    /**
     * Nothing runs until the caller subscribes. Time and RTT are taken when the result reaches the
     * main thread, so with startMillis 1000 and a clock reading of 1450, Time is 450.
     */
    fun execute(requestValues: PayRequestValues): Observable<PayResponseValue> {
        return Observable
            .create<PayResponseValue> { emitter -> subscribe(requestValues, emitter) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { }
            .doOnNext {

                val eventParams: EventParams = EventParams()
                eventParams.put("Time", System.currentTimeMillis() - requestValues.startMillis)
                eventParams.put("origin", requestValues.mFireBaseFromIntent)
                eventParams.put("destination", requestValues.ucid)
                eventParams.put("Interface", "services/bill")
                eventParams.put("RTT", System.currentTimeMillis() - requestValues.rttStartMillis)
                eventParams.put("Result", "Success")
                EventTracker.trackEvent(eventParams, 3, "API_SUCCESS_PAY")

            }.doOnError {


                // Other throwables still reach the subscriber but record no event.
                if (it is UseCaseException) {
                    val eventParams: EventParams = EventParams()
                    eventParams.put("Time", System.currentTimeMillis() - requestValues.startMillis)
                    eventParams.put("origin", requestValues.mFireBaseFromIntent)
                    eventParams.put("destination", requestValues.ucid)
                    eventParams.put("Interface", "services/bill")
                    eventParams.put("Result", "Error: ${ErrorFormatter.decorateThrowable(it)}")
                    eventParams.put("RTT", System.currentTimeMillis() - requestValues.rttStartMillis)
                    EventTracker.trackEvent(
                        eventParams,
                        3,
                        "API_ERROR_PAY"
                    )
                }
            }
    }

    private fun subscribe(
        requestValues: PayRequestValues,
        emitter: ObservableEmitter<PayResponseValue>
    ) {
        // Passes null as the second argument and forwards any repository error unchanged to the
        // emitter.
        payPerDataRepository
            .getBill(requestValues.billID, null, requestValues.extra)
            .subscribe({

                emitter.onNext(PayResponseValue(it.edate))
                emitter.onComplete()
            }) {
                emitter.onError(it)
                emitter.onComplete()
            }
    }


    /**
     * The var fields feed only analytics, while billID and extra go to the repository.
     */
    class PayRequestValues(
        var rttStartMillis: Long,
        var ucid: String,
        var mFireBaseFromIntent: String,
        var startMillis: Long,
        val billID: String,
        val extra: String?,
    )

    class PayResponseValue(
        val paidAmount: Long?,
    )

}
