/*
 * Loads a card through PayPerDataRepository and reports only success or failure to the caller as a
 * cold Observable. Nothing is requested until someone subscribes, and each subscription makes a
 * new loadCard call. CardSuccessConsumer and CardErrorConsumer receive the repository's result and
 * forward it to the emitter as one ResponseValues or as an error. The create lambda runs on an io
 * thread, and results reach the subscriber on the Android main thread.
 */
package app.usecase

import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer
import app.account.LoadCardResponse
import app.account.PayPerDataRepository
import io.reactivex.rxjava3.schedulers.Schedulers
class CardUseCase(private val payPerDataRepository: PayPerDataRepository) {

    fun execute(requestValues: RequestValues): Observable<ResponseValues> {
        // The lambda argument it is the ObservableEmitter, and new success and error consumers are
        // built around it for every subscription.
        val observableLogin: Observable<ResponseValues> = Observable.create<ResponseValues> {
            payPerDataRepository.loadCard(requestValues.cardId)
                    .subscribe(CardSuccessConsumer(it), CardErrorConsumer(it))
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(CardSubscribeConsumer)
                .doOnNext(CardResultConsumer)
                .doOnError(CardDoOnErrorConsumer)
        return observableLogin
    }

    object CardSubscribeConsumer : Consumer<Disposable> {
        override fun accept(t: Disposable) {
        }
    }

    object CardResultConsumer : Consumer<ResponseValues> {
        override fun accept(t: ResponseValues) {
        }
    }

    object CardDoOnErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
        }
    }

    class CardSuccessConsumer(private val emitter: ObservableEmitter<ResponseValues>) : Consumer<LoadCardResponse> {
        override fun accept(t: LoadCardResponse) {
            // The LoadCardResponse content is dropped. ResponseValues has no fields, so one empty
            // value marks success.
            emitter.onNext(ResponseValues())
            emitter.onComplete()
        }

    }

    class CardErrorConsumer(private val emitter: ObservableEmitter<ResponseValues>) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            // The repository's Throwable is passed through unchanged, so the caller receives the
            // original failure in onError on the main thread.
            emitter.onError(t)
            emitter.onComplete()
        }

    }

    class RequestValues(var cardId: String)

    class ResponseValues

}
