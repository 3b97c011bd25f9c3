/*
 * Loads the user's referrer list through AccountRepository and parses its JSON into ReferrersData.
 * The parsed data is delivered once on the Android main thread, and the work is subscribed on the
 * io scheduler.
 */
package app.usecase

import account.repository.AccountRepository
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.data.bean.ReferrersData

class ReferrersLoadUseCase(private val accountDataRepository: AccountRepository) {

    class ReferrersRequestValues( val forceRefresh: Boolean)

    /**
     * The field is nullable because it holds whatever ReferrersData.parseFromJson returns.
     */
    class ReferrersResponseValue(var referrersData: ReferrersData?)

    // Observable: d = create, H = subscribeOn, y = observeOn, l/k/i = doOnSubscribe/doOnNext/doOnError, E = subscribe
    fun execute(requestValues: ReferrersRequestValues): Observable<ReferrersResponseValue> {
        /**
         * The inner subscription is not attached to the emitter, so disposing the returned
         * Observable does not cancel getUserReferrerList.
         */
        return Observable.create<ReferrersResponseValue> { cloudObserver ->
            accountDataRepository.getUserReferrerList(
                requestValues.forceRefresh
            )
                .subscribe({ moduleApp ->
                    val responseValue = ReferrersResponseValue(
                        ReferrersData.parseFromJson(moduleApp.json)
                    )
                    // emitter: c = onNext, a = onComplete
                    cloudObserver.onNext(responseValue)
                    // The emitter terminates after the first emitted list, so any later list is
                    // not forwarded.
                    cloudObserver.onComplete()
                }) { throwable ->
                    cloudObserver.onError(throwable)
                    cloudObserver.onComplete()
                }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { d ->

            }
            .doOnNext { t ->

            }
            .doOnError { e ->

            }
    }

}
