/*
 * Loads a payment redirect URL from the repository and logs an analytics event for the outcome.
 * execute wraps loadPayments in a cold Observable run on the io scheduler. The success consumer
 * maps the response to a result holding redirectUrl, and the error consumer passes the failure on.
 * The trackers are attached after observeOn, so they log on the main thread. RTT here is measured
 * from the caller-supplied request.startTime, so the subscribe hook records nothing.
 */
package app.usecase

import app.account.PayPerDataRepository
import app.account.RedirectResponse
import analytics.AnalyticsEvents
import analytics.EventParams
import errors.ErrorFormatter
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import world.letsgo.booster.android.exception.UseCaseException

class PayPerDataUrlUseCase(private val payPerDataRepository: PayPerDataRepository) {


    /**
     * startTime must come from the System.currentTimeMillis() clock, since RTT is the difference
     * from now: 2000 with success at 2350 logs 350.
     */
    class PayPerDataUrlRequest(var mFireBaseFromIntent: String, var startTime: Long)

    class PayPerDataUrlResult(val redirectUrl: String)

    /**
     * Each subscription calls loadPayments again and logs its own event.
     */
    fun execute(requestValues: PayPerDataUrlRequest): Observable<PayPerDataUrlResult> {
        return Observable
                .create<PayPerDataUrlResult> { emitter ->
                    payPerDataRepository.loadPayments()
                            .subscribe(PayPerDataUrlSuccessConsumer(emitter)::accept, PayPerDataUrlErrorConsumer(emitter)::accept)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(PayPerDataIgnoreConsumer.instance)
                .doOnNext(PayPerDataSuccessTracker(requestValues))
                .doOnError(PayPerDataErrorTracker(requestValues))

    }


    /**
     * Keeps only redirectUrl from the RedirectResponse and completes after one emission.
     */
    class PayPerDataUrlSuccessConsumer(private val emitter: ObservableEmitter<PayPerDataUrlResult>) : Consumer<RedirectResponse> {


        override fun accept(t: RedirectResponse) {
            handleResponse(t)
        }

        private fun handleResponse(response: RedirectResponse) {
            emitter.onNext(PayPerDataUrlResult(response.redirectUrl))
            emitter.onComplete()
        }
    }

    /**
     * Hands loadPayments failures to the subscriber unchanged, which also triggers the error
     * tracker.
     */
    class PayPerDataUrlErrorConsumer(private val emitter: ObservableEmitter<PayPerDataUrlResult>) : Consumer<Throwable> {

        override fun accept(t: Throwable) {
            handleError(t)
        }

        private fun handleError(error: Throwable) {
            emitter.onError(error)
            emitter.onComplete()
        }
    }

    class PayPerDataIgnoreConsumer : Consumer<Disposable> {

        override fun accept(t: Disposable) {
            ignore(t)
        }

        private fun ignore(disposable: Disposable) {
            // Nothing to do on subscribe.
        }

        companion object {
            val instance = PayPerDataIgnoreConsumer()
        }
    }

    /**
     * Logs API_Purchase_Home with Result set to Success. The result's contents are not used, only
     * the fact that it arrived.
     */
    private class PayPerDataSuccessTracker(private val request: PayPerDataUrlRequest) : Consumer<PayPerDataUrlResult> {

        override fun accept(t: PayPerDataUrlResult) {
            trackSuccess(t)
        }

        private fun trackSuccess(result: PayPerDataUrlResult) {
            val params = EventParams()
            params.put("origin", request.mFireBaseFromIntent)
            params.put("destination", "official_website")
            params.put("RTT", System.currentTimeMillis() - request.startTime)
            params.put("Result", "Success")
            AnalyticsEvents.logEventAsync(params, 3, "API_Purchase_Home")
        }

    }

    private class PayPerDataErrorTracker(private val request: PayPerDataUrlRequest) : Consumer<Throwable> {

        override fun accept(t: Throwable) {
            trackError(t)
        }

        private fun trackError(error: Throwable) {
            // Only UseCaseException failures are logged, under the same event name as success,
            // differing only in a Result that holds the formatted error. Other throwables reach
            // the subscriber with no event.
            if (error is UseCaseException) {
                val params = EventParams()
                params.put("origin", request.mFireBaseFromIntent)
                params.put("destination", "official_website")
                params.put("RTT", System.currentTimeMillis() - request.startTime)
                params.put("Result", ErrorFormatter.format(error))

                AnalyticsEvents.logEventAsync(params, 3, "API_Purchase_Home")
            }

        }

    }
}
