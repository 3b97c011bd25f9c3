/*
 * Sends a customer ID plus a card token ID and a source ID to the payment repository, then relays
 * the returned card message as one emission. The repository call runs on an IO thread. The result
 * or error is delivered on the Android main thread.
 */
package app.usecase

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import com.stripe.android.model.Source
import com.stripe.android.model.Token
import account.repository.PayPerDataRepository
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.data.bean.CardMessage

/**
 * Description: 发送 token 数据
 **/
class CardTokenUseCase(private val payPerDataRepository: PayPerDataRepository) {

    fun execute(requestValues: RequestValues): Observable<ResponseValue> {
        return Observable.create<ResponseValue> { emitter ->
            val cid = requestValues.cid
            val token = requestValues.tokenResult.first.id
            // A Source with no ID is sent as an empty string rather than null.
            val source = requestValues.tokenResult.second.id ?: ""
            payPerDataRepository.fetchCardToken(cid, token, source).subscribe({ result ->
                emitter.onNext(ResponseValue(result.cardMsg))
                emitter.onComplete()
            }, { error ->
                emitter.onError(error)
                emitter.onComplete()
            })
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { }
            .doOnNext { }
            .doOnError { }
    }

    class RequestValues(var cid: String, var tokenResult: Pair<Token, Source>)

    class ResponseValue(var cardMessage: CardMessage?)
}
