/*
 * Binds a payment card by sending an id taken from a Token and one taken from a Source to
 * PayPerDataRepository.bindCard. The resulting card message is returned on the Android main
 * thread. execute wraps the call in Observable.create, so each subscription repeats the bind
 * request on an io thread. PayTokenSuccessConsumer and PayTokenErrorConsumer receive the
 * repository's result and forward one ResponseValues or the error to the emitter.
 */
package app.usecase

import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer
import app.account.PayPerDataRepository
import app.account.SendStripeCardTokenResponseValue
import io.reactivex.rxjava3.schedulers.Schedulers
import com.stripe.android.model.Source
import com.stripe.android.model.Token
import kotlin.Pair
import world.letsgo.booster.android.data.bean.CardMessage

class PayTokenUseCase(private val payPerDataRepository: PayPerDataRepository) {

    fun execute(requestValues: RequestValues): Observable<ResponseValues> {
        val observable: Observable<ResponseValues> = Observable.create<ResponseValues> {
            // Pair.first is the Token and Pair.second is the Source. Only the Source id is
            // null-checked, and a null Source id is replaced by an empty string before bindCard is
            // called.
            payPerDataRepository.bindCard(requestValues.cid, requestValues.tokenResult.first.id, requestValues.tokenResult.second.id
                    ?: "")
                    .subscribe(PayTokenSuccessConsumer(it), PayTokenErrorConsumer(it))
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(PayTokenSubscribeConsumer)
                .doOnNext(PayTokenResultConsumer)
                .doOnError(PayTokenDoOnErrorConsumer)
        return observable
    }

    object PayTokenSubscribeConsumer : Consumer<Disposable> {
        override fun accept(t: Disposable) {
        }
    }

    object PayTokenResultConsumer : Consumer<ResponseValues> {
        override fun accept(t: ResponseValues) {
        }
    }

    object PayTokenDoOnErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
        }
    }

    class PayTokenSuccessConsumer(private val emitter: ObservableEmitter<ResponseValues>) : Consumer<SendStripeCardTokenResponseValue> {
        override fun accept(t: SendStripeCardTokenResponseValue) {
            // cardMsg becomes the nullable cardMessage field, so subscribers must handle a
            // response without a card message.
            emitter.onNext(ResponseValues(t.cardMsg))
            emitter.onComplete()
        }

    }

    class PayTokenErrorConsumer(private val emitter: ObservableEmitter<ResponseValues>) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            emitter.onError(t)
            emitter.onComplete()
        }

    }

    class RequestValues(var cid: String, var tokenResult: Pair<Token, Source>)

    class ResponseValues(var cardMessage: CardMessage?)
}
