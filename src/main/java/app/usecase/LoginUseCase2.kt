package app.usecase

import app.account.AccountRepository
import app.account.DeleteCurrentAccount
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * Runs the repository's signUpObservable with the given credentials and reports completion as one
 * empty LoginResult.
 */
class LoginUseCase2(private val accountDataRepository: AccountRepository) {


    /**
     * userName and password are passed to the repository unchanged, with no checks here.
     */
    class LoginRequest(var userName: String, var password: String)

    /**
     * Carries no data; only its arrival matters to subscribers.
     */
    class LoginResult

    fun execute(requestValues: LoginRequest): Observable<LoginResult> {
        return Observable
                .create<LoginResult> { emitter ->
                    accountDataRepository.signUpObservable(requestValues.userName, requestValues.password)
                            .subscribe(LoginSuccessConsumer(emitter)::accept, LoginErrorConsumer(emitter)::accept)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(LoginIgnoreConsumer.instance)
                .doOnError(LoginIgnoreErrorConsumer.instance)

    }


    class LoginSuccessConsumer(private val emitter: ObservableEmitter<LoginResult>) : Consumer<DeleteCurrentAccount> {


        override fun accept(t: DeleteCurrentAccount) {
            handleResponse(t)
        }

        /**
         * The response content is not read. Any value from the repository yields one LoginResult
         * followed by completion.
         */
        private fun handleResponse(response: DeleteCurrentAccount) {
            emitter.onNext(LoginResult())
            emitter.onComplete()
        }
    }

    class LoginErrorConsumer(private val emitter: ObservableEmitter<LoginResult>) : Consumer<Throwable> {

        override fun accept(t: Throwable) {
            handleError(t)
        }

        /**
         * Repository errors are forwarded as they are, and the downstream doOnError hook leaves
         * them unchanged.
         */
        private fun handleError(error: Throwable) {
            emitter.onError(error)
            emitter.onComplete()
        }
    }

    class LoginIgnoreConsumer : Consumer<Disposable> {

        override fun accept(t: Disposable) {
            ignore(t)
        }

        private fun ignore(disposable: Disposable) {
            // Nothing to do on subscribe.
        }

        companion object {
            val instance = LoginIgnoreConsumer()
        }
    }

    class LoginIgnoreErrorConsumer : Consumer<Throwable> {

        override fun accept(t: Throwable) {
            ignoreError(t)
        }

        private fun ignoreError(error: Throwable) {
            // Errors are passed on to the subscriber unchanged.
        }

        companion object {
            val instance = LoginIgnoreErrorConsumer()
        }
    }

}
