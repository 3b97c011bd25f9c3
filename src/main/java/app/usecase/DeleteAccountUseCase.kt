/*
 * Wraps account deletion in an Observable that does its work on the io scheduler and delivers to
 * the Android main thread. execute subscribes to the repository stream inside Observable.create.
 * The success consumer turns any value into a result and completes, and the error consumer passes
 * the failure on. The subscribe and error hooks attached afterwards do nothing, so the caller sees
 * the repository's outcome directly.
 */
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
 * Runs the repository's deleteAccount with the given credentials and reports completion as one
 * empty DeleteAccountResult.
 */
class DeleteAccountUseCase(private val accountDataRepository: AccountRepository) {


    /**
     * Credentials handed to deleteAccount. Both fields are mutable and are read inside the create
     * block, so the values present when the Observable is subscribed are the ones sent, not those
     * present when execute is called.
     */
    class DeleteAccountRequest(var userName: String, var password: String)

    /**
     * Carries no data; receiving one instance is the signal that deletion finished.
     */
    class DeleteAccountResult

    /**
     * The returned Observable is cold: nothing reaches the repository until it is subscribed, and
     * each new subscription issues a fresh deleteAccount call.
     */
    fun execute(requestValues: DeleteAccountRequest): Observable<DeleteAccountResult> {
        return Observable
                .create<DeleteAccountResult> { emitter ->
                    accountDataRepository.deleteAccount(requestValues.userName, requestValues.password)
                            .subscribe(DeleteAccountSuccessConsumer(emitter)::accept, DeleteAccountErrorConsumer(emitter)::accept)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(DeleteAccountIgnoreConsumer.instance)
                .doOnError(DeleteAccountIgnoreErrorConsumer.instance)

    }


    /**
     * Bridges the repository's stream into this Observable's emitter, so the repository's value
     * type never reaches the subscriber.
     */
    class DeleteAccountSuccessConsumer(private val emitter: ObservableEmitter<DeleteAccountResult>) : Consumer<DeleteCurrentAccount> {


        override fun accept(t: DeleteCurrentAccount) {
            handleResponse(t)
        }

        /**
         * The response content is not read. Any value from the repository yields one DeleteAccountResult
         * followed by completion.
         */
        private fun handleResponse(response: DeleteCurrentAccount) {
            emitter.onNext(DeleteAccountResult())
            emitter.onComplete()
        }
    }

    /**
     * Hands the repository's throwable to the subscriber as it is, without wrapping or mapping it.
     */
    class DeleteAccountErrorConsumer(private val emitter: ObservableEmitter<DeleteAccountResult>) : Consumer<Throwable> {

        override fun accept(t: Throwable) {
            handleError(t)
        }

        private fun handleError(error: Throwable) {
            emitter.onError(error)
            emitter.onComplete()
        }
    }

    class DeleteAccountIgnoreConsumer : Consumer<Disposable> {

        override fun accept(t: Disposable) {
            ignore(t)
        }

        private fun ignore(disposable: Disposable) {
            // Nothing to do on subscribe.
        }

        companion object {
            /**
             * One stateless instance is reused by every execute call, since the consumer holds no
             * per-request data.
             */
            val instance = DeleteAccountIgnoreConsumer()
        }
    }

    class DeleteAccountIgnoreErrorConsumer : Consumer<Throwable> {

        override fun accept(t: Throwable) {
            ignoreError(t)
        }

        private fun ignoreError(error: Throwable) {
            // Errors are passed on to the subscriber unchanged.
        }

        companion object {
            val instance = DeleteAccountIgnoreErrorConsumer()
        }
    }

}
