package app.usecase

import Ib.b_2
import Jb.d_2
import Jb.e_2
import Mb.c_2
import app.account.CardResponseValue
import app.account.PayPerDataRepository
import cc.a_2

class CardUseCase(private val payPerDataRepository: PayPerDataRepository) {

    fun execute(requestValues: RequestValues): d_2<ResponseValues> {
        val observableLogin: d_2<ResponseValues> = d_2.d<ResponseValues> {
            // Only the card id goes to loadCard, so the subscriber learns success or failure,
            // never card details.
            payPerDataRepository.loadCard(requestValues.cardId)
                    .F(CardSuccessConsumer(it), CardErrorConsumer(it))
        }
                .I(a_2.c())
                .z(b_2.b())
                .m(CardSubscribeConsumer)
                .l(CardResultConsumer)
                .j(CardDoOnErrorConsumer)
        return observableLogin
    }

    object CardSubscribeConsumer : c_2<Kb.c_2> {
        override fun accept(t: Kb.c_2) {
        }
    }

    object CardResultConsumer : c_2<ResponseValues> {
        override fun accept(t: ResponseValues) {
        }
    }

    object CardDoOnErrorConsumer : c_2<Throwable> {
        override fun accept(t: Throwable) {
        }
    }

    class CardSuccessConsumer(private val emitter: e_2<ResponseValues>) : c_2<CardResponseValue> {
        override fun accept(t: CardResponseValue) {
            // The CardResponseValue content is dropped. ResponseValues has no fields, so one empty
            // value marks success.
            emitter.b(ResponseValues())
            emitter.a()
        }

    }

    class CardErrorConsumer(private val emitter: e_2<ResponseValues>) : c_2<Throwable> {
        override fun accept(t: Throwable) {
            // The Throwable from loadCard reaches callers unchanged.
            emitter.onError(t)
            emitter.a()
        }

    }

    class RequestValues(var cardId: String)

    class ResponseValues

}
