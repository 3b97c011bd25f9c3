/*
 * Registers an account reactively: execute wraps the repository's authenticate call in a cold
 * Observable run on an io thread, and each resulting account name reaches the subscriber on the
 * Android main thread only after saveAccountName has set the global storage flag and broadcast the
 * name over the default EventBus.
 */
package app.usecase

import account.repository.AccountNameValue
import account.repository.AccountRepository
import app.state.GlobalState
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import message.model.EventType
import message.model.EventMessage
import org.greenrobot.eventbus.EventBus

/**
 * Register Use Case
 * <p>
 * 帐号Use Case接口
 */
class RegisterUseCase(private val accountRepository: AccountRepository) {

    class AccountResponse(val accountName: String)
    class RequestValues(val registerName: String, val registerPassword: String)

    fun execute(requestValues: RequestValues): Observable<AccountResponse> {
        /**
         * doOnNext sits after observeOn, so saveAccountName also runs on the main thread.
         */
        return Observable.create<AccountResponse> { e ->
            subscribeRegistration(requestValues, e)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe({ disposable: Disposable -> })
                .doOnNext({ response: AccountResponse -> saveAccountName(response) })
                .doOnError(Consumer { e: Throwable -> })
    }

    /**
     * 订阅注册函数
     */
    private fun subscribeRegistration(requestValues: RequestValues, e: ObservableEmitter<AccountResponse>) {
        accountRepository.authenticate(requestValues.registerName, requestValues.registerPassword)
            .subscribe({v: AccountNameValue ->
                e.onNext(AccountResponse(v.accountName))
                e.onComplete()
            },  {error: Throwable ->
                e.onError(error)
                e.onComplete() })
    }

    /**
     * 保存帐户名
     */
    private fun saveAccountName(response: AccountResponse) {
        // The flag is set before posting, so the event's handlers already read it as true; the
        // default bus delivers synchronously unless a handler asks for another thread.
        GlobalState.storageGranted = true
        EventBus.getDefault().post(EventMessage(EventType.ACCOUNT_NAME, response.accountName))
    }
}
