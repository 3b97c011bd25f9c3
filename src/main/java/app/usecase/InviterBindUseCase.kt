/*
 * Verifies a referrer id through the account repository and emits the returned status code and tip
 * message as an InviterResult on the Android main thread. When a result arrives, the
 * "UserHadInviter" preference is set to true.
 */
package app.usecase

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import account.repository.AccountRepository
import world.letsgo.booster.android.application.LetsApplication

class InviterBindUseCase(private val accountDataRepository: AccountRepository) {
    class InviterRequestValues(var id: String)
    class InviterResult(var resultCode: Int, var tipMsg: String)

    private fun subscribeBindInviter(requestValues: InviterRequestValues, emitter: ObservableEmitter<InviterResult>) {
        /**
         * The repository subscription is kept so that disposing the returned Observable also
         * cancels the pending verification through setCancellable.
         */
        val disposable = accountDataRepository.verifyReferrerId(requestValues.id)
                .subscribe({
                    emitter.onNext(InviterResult(it.statusCode, it.tipMsg))
                    emitter.onComplete()
                }, {
                    // Unlike onError, tryOnError does not forward the error to the global RxJava
                    // handler when the downstream is already disposed.
                    emitter.tryOnError(it)
                    emitter.onComplete()
                })
        emitter.setCancellable(disposable::dispose)

    }
    fun buildObservable(requestValues: InviterRequestValues) : Observable<InviterResult> {
        return Observable.create<InviterResult> {
            subscribeBindInviter(requestValues, it)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {  }
                .doOnNext {
                    // The flag is written for every emitted result, whatever its resultCode.
                    LetsApplication.preferences().putBoolean("UserHadInviter", true)
                }
                .doOnError {  }
    }
}
