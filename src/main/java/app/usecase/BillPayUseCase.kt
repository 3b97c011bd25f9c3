/*
 * Verifies a bill through PayPerDataRepository and exposes the answer as an Observable that
 * subscribes on an IO thread and delivers on the main thread. execute wraps subscribeBill, which
 * subscribes to verifyBill and forwards its result or error into the outer emitter. The outer
 * chain then logs API_SUCCESS_PAY on success and API_ERROR_PAY on use-case errors. Disposing the
 * outer Observable also disposes the inner repository subscription.
 */
package app.usecase

import analytics.AnalyticsEvents
import analytics.EventParams
import app.account.PayPerDataRepository
import app.account.PayResultConfirmResponseValue
import errors.ErrorFormatter
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import world.letsgo.booster.android.exception.UseCaseException

class BillPayUseCase(private val payPerDataRepository: PayPerDataRepository) {

    class BillRequestValues(
        var rttStart: Long,
        var ucid: String,
        var mFireBaseFromIntent: String,
        var timeStart: Long,
        val billID: String,
        val extraParam: String?
    )

    /**
     * Carries the edate of the confirmation response, which may be null.
     */
    class BillResponse(val value: Long?)

    fun execute(requestValues: BillRequestValues): Observable<BillResponse> {
        return Observable.create<BillResponse> {
            subscribeBill(requestValues, this, it)

        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(IgnoreConsumer)
                .doOnNext(BillSuccessLogger(requestValues))
                .doOnError(BillErrorLogger(requestValues))
    }

    private fun subscribeBill(
        requestValues: BillRequestValues,
        useCase: BillPayUseCase,
        emitter: ObservableEmitter<BillResponse>
    ) {
        // Registering the inner Disposable's dispose as the cancellable ties the two subscriptions
        // together, so disposing the outer stream cancels the verifyBill request instead of
        // leaving it running.
        emitter.setCancellable(useCase.payPerDataRepository.verifyBill(requestValues.billID, null, requestValues.extraParam)
            .subscribe(
                BillResponseConsumer(emitter)::accept,
                BillErrorConsumer(emitter)::accept
            )::dispose)
    }

    private class BillResponseConsumer(
        private val emitter: ObservableEmitter<BillResponse>
    ) :
            Consumer<PayResultConfirmResponseValue> {
        /**
         * Each confirmation becomes one BillResponse and then completes the stream, so any later
         * inner value is ignored by the already-terminated emitter.
         */
        override fun accept(response1: PayResultConfirmResponseValue) {
            emitter.onNext(BillResponse(response1.edate))
            emitter.onComplete()
        }
    }

    private class BillErrorConsumer(
        private val emitter: ObservableEmitter<BillResponse>
    ) :
            Consumer<Throwable> {
        /**
         * Passes the repository error through unchanged so BillErrorLogger can still check its
         * type.
         */
        override fun accept(error: Throwable) {
            emitter.onError(error)
            emitter.onComplete()
        }
    }


    /**
     * 空实现,仅对RxJava的doOnSubscribe进行填充
     */
    private object IgnoreConsumer :
            Consumer<@ParameterName(name = "it") Disposable> {
        override fun accept(it: Disposable) {
            // 空实现
        }
    }

    /**
     * Logs on the main thread after a successful verification; destination carries the ucid, and
     * RTT counts from rttStart while Time counts from timeStart.
     */
    private class BillSuccessLogger(
        private val requestValues: BillRequestValues
    ) :
            Consumer<BillResponse> {
        override fun accept(it: BillResponse) {
            val params = EventParams()
            params.put("Time", System.currentTimeMillis() - requestValues.timeStart)
            params.put("origin", requestValues.mFireBaseFromIntent)
            params.put("destination", requestValues.ucid)
            params.put("Interface", "services/bill")
            params.put("RTT", System.currentTimeMillis() - requestValues.rttStart)
            params.put("Result", "Success")
            AnalyticsEvents.logEventAsync(params, 3, "API_SUCCESS_PAY")
        }
    }

    private class BillErrorLogger(
        private val requestValues: BillRequestValues
    ) :
            Consumer<Throwable> {
        /**
         * Only UseCaseException errors are logged; any other error still reaches the subscriber
         * but produces no analytics event.
         */
        override fun accept(error: Throwable) {
            if (error is UseCaseException) {
                val params = EventParams()
                params.put("Time", System.currentTimeMillis() - requestValues.timeStart)
                params.put("origin", requestValues.mFireBaseFromIntent)
                params.put("destination", requestValues.ucid)
                params.put("Interface", "services/bill")
                params.put("Result", ErrorFormatter.format(error))
                params.put("RTT", System.currentTimeMillis() - requestValues.rttStart)
                AnalyticsEvents.logEventAsync(params, 3, "API_ERROR_PAY")
            }
        }
    }
}
