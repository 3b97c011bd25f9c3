/*
 * Wraps the account repository's password update in an Observable that starts the request on the
 * io scheduler and delivers either one empty Response or the failure on the Android main thread.
 * execute builds the stream. When it is subscribed, password subscribes to the repository, and the
 * two private callbacks pass that result or error into the same emitter.
 */
package app.usecase

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer
import app.account.AccountRepository
import app.account.UpdatePasswordResponseValue
import io.reactivex.rxjava3.schedulers.Schedulers
class PasswordUseCase(private val accountRepository: AccountRepository) {

    class RequestValues(val password: String)

    /**
     * Carries no data, so a subscriber learns only that the update succeeded.
     */
    class Response

    private class ErrorCallback(private val emitter: ObservableEmitter<Response>) : Consumer<Throwable> {

        override fun accept(t: Throwable) {
            emitter.onError(t)
            emitter.onComplete()
        }
    }

    private class PasswordResponseCallback(private val emitter: ObservableEmitter<Response>) : Consumer<UpdatePasswordResponseValue> {

        override fun accept(t: UpdatePasswordResponseValue) {
            emitter.onNext(Response())
            emitter.onComplete()
        }
    }

    fun execute(requestValues: RequestValues): Observable<Response> {
        return Observable.create<Response> { emitter -> password(requestValues, emitter) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {}
                .doOnNext {}
                .doOnError {}
    }

    private fun password(requestValues: RequestValues, emitter: ObservableEmitter<Response>) {
        // The repository's reply value is dropped, and an empty Response is emitted in its place.
        accountRepository.bindObservable(null, requestValues.password).subscribe(
                PasswordResponseCallback(emitter),
                ErrorCallback(emitter)
        )
    }
}
