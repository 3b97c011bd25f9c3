package app.usecase

import Ib.b_2
import Jb.d_2
import Jb.e_2
import Mb.c_2
import app.account.PayPerDataRepository
import app.account.SendStripeCardTokenResponseValue
import cc.a_2
import com.stripe.android.model.Source
import com.stripe.android.model.Token
import kotlin.Pair
import world.letsgo.booster.android.data.bean.CardMessage

class PayTokenUseCase(private val payPerDataRepository: PayPerDataRepository) {

    fun execute(requestValues: RequestValues): d_2<ResponseValues> {
        val observable: d_2<ResponseValues> = d_2.d<ResponseValues> {
            // A null Source id is sent as an empty string, so bindCard never gets null there. The
            // Token id is passed as is, after cid.
            payPerDataRepository.bindCard(requestValues.cid, requestValues.tokenResult.first.id, requestValues.tokenResult.second.id
                    ?: "")
                    .F(PayTokenSuccessConsumer(it), PayTokenErrorConsumer(it))
        }
                .I(a_2.c())
                .z(b_2.b())
                .m(PayTokenSubscribeConsumer)
                .l(PayTokenResultConsumer)
                .j(PayTokenDoOnErrorConsumer)
        return observable
    }

    object PayTokenSubscribeConsumer : c_2<Kb.c_2> {
        override fun accept(t: Kb.c_2) {
        }
    }

    object PayTokenResultConsumer : c_2<ResponseValues> {
        override fun accept(t: ResponseValues) {
        }
    }

    object PayTokenDoOnErrorConsumer : c_2<Throwable> {
        override fun accept(t: Throwable) {
        }
    }

    class PayTokenSuccessConsumer(private val emitter: e_2<ResponseValues>) : c_2<SendStripeCardTokenResponseValue> {
        override fun accept(t: SendStripeCardTokenResponseValue) {
            // cardMsg may be null, so a successful bind can still deliver a ResponseValues with no
            // CardMessage.
            emitter.b(ResponseValues(t.cardMsg))
            emitter.a()
        }

    }

    class PayTokenErrorConsumer(private val emitter: e_2<ResponseValues>) : c_2<Throwable> {
        override fun accept(t: Throwable) {
            // The Throwable from bindCard reaches callers unchanged, with no ResponseValues sent.
            emitter.onError(t)
            emitter.a()
        }

    }

    /**
     * first must be the Token and second the Source. Their ids go to bindCard in that order.
     */
    class RequestValues(var cid: String, var tokenResult: Pair<Token, Source>)

    class ResponseValues(var cardMessage: CardMessage?)
}
