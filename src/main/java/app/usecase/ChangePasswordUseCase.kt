/*
 * Changes the account password as a reactive use case: execute wraps one repository call in a cold
 * Observable, so each subscriber triggers a fresh call on an io thread and receives the outcome on
 * the Android main thread, with any success mapped to an empty PasswordChangeResponse.
 */
package app.usecase

import account.repository.AccountRepository
import account.repository.UpdatePasswordResponseValue
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * Password Change Use Case
 * <p>
 * 密码修改Use Case接口
 */
class ChangePasswordUseCase(private val accountRepository: AccountRepository) {

    class PasswordRequestValues(val newPassword: String)
    class PasswordChangeResponse

    fun execute(requestValues: PasswordRequestValues): Observable<PasswordChangeResponse> {
        return Observable.create<PasswordChangeResponse> { e -> subscribePasswordChange(requestValues, e) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe({ disposable: Disposable -> })
                .doOnNext({ response: PasswordChangeResponse -> })
                .doOnError(Consumer { e: Throwable -> })
    }

    /**
     * 订阅密码变更函数
     */
    private fun subscribePasswordChange(requestValues: PasswordRequestValues, e: ObservableEmitter<PasswordChangeResponse>) {
        // The returned value's content is discarded and only its arrival matters, so one success
        // yields one response followed by completion, and an error is passed to the subscriber
        // unchanged.
        accountRepository.queryAccountInfo(requestValues.newPassword)
            .subscribe({v: UpdatePasswordResponseValue ->
                e.onNext(PasswordChangeResponse())
                e.onComplete()
            },  {error: Throwable ->
                e.onError(error)
                e.onComplete()
            })
    }
}
