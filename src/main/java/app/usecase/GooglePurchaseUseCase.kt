/*
 * Confirms a Google Play purchase with the payment repository and logs timing analytics around the
 * call. execute builds a cold Observable whose create block calls checkPurchase on the io
 * scheduler and relays the confirmation through the success and error consumers; results arrive on
 * the main thread. A per-call Ref.LongRef is shared by three hooks: the start-time recorder writes
 * it on subscribe, and the success and error trackers read it to compute the round-trip time. Both
 * trackers also measure the time since the request's own startTime, which the caller supplies.
 */
package app.usecase

import app.account.PayPerDataRepository
import app.account.PayResultConfirmResponseValue
import analytics.AnalyticsEvents
import analytics.EventParams
import errors.ErrorFormatter
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlin.jvm.internal.Ref
import world.letsgo.booster.android.exception.UseCaseException

class GooglePurchaseUseCase(private val payPerDataRepository: PayPerDataRepository) {

    /**
     * startTime is subtracted from System.currentTimeMillis() to give the Time metric, so it must
     * come from that clock. mFireBaseFromIntent becomes the origin parameter, and purchaseData
     * goes unchanged to checkPurchase.
     */
    class GooglePurchaseRequest(var mFireBaseFromIntent: String, var startTime: Long, val purchaseData: String)

    /**
     * responseTime copies response.edate from the confirmation and may be null.
     */
    class GooglePurchaseResult(var responseTime: Long?)

    /**
     * The LongRef is created once per execute call, so subscribing the returned Observable twice
     * shares one holder, and the later subscribe overwrites the recorded time.
     */
    fun execute(requestValues: GooglePurchaseRequest): Observable<GooglePurchaseResult> {
        // Holds the subscribe time for the round-trip measurement.
        val startTime = Ref.LongRef()
        /**
         * Hook placement matters: doOnSubscribe fires on the subscribing thread before subscribeOn
         * schedules the create block, so the recorded time precedes the request. doOnNext and
         * doOnError sit after observeOn, so the trackers run on the main thread, and RTT includes
         * the hop to it.
         */
        return Observable
                .create<GooglePurchaseResult> { emitter ->
                    payPerDataRepository.checkPurchase(requestValues.purchaseData)
                            .subscribe(GooglePurchaseSuccessConsumer(emitter)::accept, GooglePurchaseErrorConsumer(emitter)::accept)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(GooglePurchaseStartTimeRecorder(startTime))
                .doOnNext(GooglePurchaseSuccessTracker(requestValues, startTime))
                .doOnError(GooglePurchaseErrorTracker(requestValues, startTime))

    }


    /**
     * Maps the confirmation to a result that keeps only its edate; no other response field reaches
     * the subscriber.
     */
    class GooglePurchaseSuccessConsumer(private val emitter: ObservableEmitter<GooglePurchaseResult>) : Consumer<PayResultConfirmResponseValue> {


        override fun accept(t: PayResultConfirmResponseValue) {
            handleResponse(t)
        }

        private fun handleResponse(response: PayResultConfirmResponseValue) {
            emitter.onNext(GooglePurchaseResult(response.edate))
            emitter.onComplete()
        }
    }

    /**
     * Hands checkPurchase failures to the subscriber unchanged, which also triggers the error
     * tracker downstream.
     */
    class GooglePurchaseErrorConsumer(private val emitter: ObservableEmitter<GooglePurchaseResult>) : Consumer<Throwable> {


        override fun accept(t: Throwable) {
            handleError(t)
        }

        private fun handleError(error: Throwable) {
            emitter.onError(error)
            emitter.onComplete()
        }
    }

    /**
     * Stores the subscribe instant in the shared LongRef. The trackers subtract it later:
     * subscribing at 1000 and succeeding at 1250 gives an RTT of 250.
     */
    class GooglePurchaseStartTimeRecorder(private val startTime: Ref.LongRef) : Consumer<Disposable> {

        override fun accept(t: Disposable) {
            recordStartTime(t)
        }

        private fun recordStartTime(disposable: Disposable) {
            startTime.element = System.currentTimeMillis()
        }
    }

    /**
     * Logs API_SUCCESS_PAY with two durations: Time, measured from request.startTime, and RTT,
     * measured from the recorded subscribe time.
     */
    private class GooglePurchaseSuccessTracker(private val request: GooglePurchaseRequest,
                                               private val startTime: Ref.LongRef) : Consumer<GooglePurchaseResult> {


        override fun accept(t: GooglePurchaseResult) {
            trackSuccess(t)
        }

        private fun trackSuccess(result: GooglePurchaseResult) {
            val params = EventParams()
            // Example: request.startTime 5000, subscribe at 5200 and success at 5600 give Time 600
            // and RTT 400.
            params.put("Time", System.currentTimeMillis() - request.startTime)
            params.put("origin", request.mFireBaseFromIntent)
            params.put("destination", "googleplay")
            params.put("Interface", "services/bill/google")
            params.put("RTT", System.currentTimeMillis() - startTime.element)
            params.put("Result", "Success")
            AnalyticsEvents.logEventAsync(params, 3, "API_SUCCESS_PAY")

        }

    }

    private class GooglePurchaseErrorTracker(private val request: GooglePurchaseRequest, private val startTime: Ref.LongRef) : Consumer<Throwable> {


        override fun accept(t: Throwable) {
            trackError(t)
        }

        private fun trackError(error: Throwable) {
            // Only a UseCaseException whose code is not 1 produces an event. Any other throwable
            // still reaches the subscriber but is not logged.
            if (error is UseCaseException) {
                if (error.code != 1) {
                    val params = EventParams()
                    params.put("Time", System.currentTimeMillis() - request.startTime)
                    params.put("origin", request.mFireBaseFromIntent)
                    params.put("destination", "googleplay")
                    params.put("Interface", "services/bill/google")
                    params.put("RTT", System.currentTimeMillis() - startTime.element)
                    // log error
                    params.put("Result", ErrorFormatter.format(error))
                    // Uses the same parameter names as the success event, under API_ERROR_PAY,
                    // with the formatted error as Result.
                    AnalyticsEvents.logEventAsync(params, 3, "API_ERROR_PAY")

                }
            }

        }

    }
}
