/*
 * Fetches the purchase history from the pay-per-data repository and delivers its redirect URL as a
 * single HomeResult, then reports an "API_Purchase_Home" analytics event. execute wraps the
 * repository call in Observable.create, subscribes on the io scheduler and delivers on the Android
 * main thread, where doOnNext or doOnError builds the event from the request's origin and start
 * time.
 */
package app.usecase

import analytics2.EventParams
import analytics2.EventTracker
import errors.ErrorFormatter
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import account.repository.PayPerDataRepository
import world.letsgo.booster.android.exception.UseCaseException

class HomePurchaseUseCase(private val payPerDataRepository: PayPerDataRepository) {
    class HomeResult(val redirectUrl: String)
    class HomeRequestValues(var mFireBaseFromIntent: String, var startTime: Long)

    /**
     * Each value the repository emits becomes a HomeResult followed by completion, and a
     * repository error is passed straight to the emitter.
     */
    private fun subscribeHomePurchase(emitter: ObservableEmitter<HomeResult>) {
        payPerDataRepository.getPurchaseHistory()
                .subscribe({
                    emitter.onNext(HomeResult(it.redirectUrl))
                    emitter.onComplete()
                }, {
                    emitter.onError(it)
                    emitter.onComplete()
                })
    }

    fun execute(requestValues: HomeRequestValues) : Observable<HomeResult> {
        return Observable.create<HomeResult> {
            subscribeHomePurchase(it)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {  }
                .doOnNext {
                    val params = EventParams()
                    params.put("origin", requestValues.mFireBaseFromIntent)
                    params.put("destination", "official_website")
                    // RTT runs from the caller-supplied startTime to the moment the result reaches
                    // this hook on the main thread, e.g. startTime 1000 and now 1450 give 450.
                    params.put("RTT", System.currentTimeMillis() - requestValues.startTime)
                    params.put("Result", "Success")
                    EventTracker.trackEvent(params, 3, "API_Purchase_Home")
                }
                .doOnError {
                    // Only UseCaseException errors are reported; any other error still reaches the
                    // subscriber but produces no analytics event.
                    if (it is UseCaseException) {
                        val params = EventParams()
                        params.put("origin", requestValues.mFireBaseFromIntent)
                        params.put("destination", "official_website")
                        params.put("RTT", System.currentTimeMillis() - requestValues.startTime)
                        params.put("Result", "Error: ${ErrorFormatter.format(it)}")
                        EventTracker.trackEvent(params, 3, "API_Purchase_Home")
                    }

                }
    }
}
