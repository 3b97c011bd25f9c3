package app.usecase

import account.repository.AccountRepository
import bl.b_2
import cl.d_2
import tl.a_2
import world.letsgo.booster.android.data.bean.ReferrersData

class ReferrersLoadUseCase(private val accountDataRepository: AccountRepository) {

    /**
     * forceRefresh is passed unchanged to fetchAccountState.
     */
    class ReferrersRequestValues( val forceRefresh: Boolean)

    class ReferrersResponseValue(var referrersData: ReferrersData?)

    // d_2: d = create, H = subscribeOn, y = observeOn, l/k/i = doOnSubscribe/doOnNext/doOnError, E = subscribe
    fun execute(requestValues: ReferrersRequestValues): d_2<ReferrersResponseValue> {
        /**
         * Emits one value per account-state fetch, then completes. Fetch errors go to onError.
         */
        return d_2.d<ReferrersResponseValue> { cloudObserver ->
            accountDataRepository.fetchAccountState(
                requestValues.forceRefresh
            )
                .E({ moduleApp ->
                    val responseValue = ReferrersResponseValue(
                        ReferrersData.parseFromJson(moduleApp.json)
                    )
                    // emitter: c = onNext, a = onComplete
                    cloudObserver.c(responseValue)
                    cloudObserver.a()
                }) { throwable ->
                    cloudObserver.onError(throwable)
                    cloudObserver.a()
                }
        }
            .H(a_2.c())
            .y(b_2.c())
            .l { d ->

            }
            .k { t ->

            }
            .i { e ->

            }
    }

}
