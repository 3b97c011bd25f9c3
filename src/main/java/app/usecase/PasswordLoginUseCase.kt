package app.usecase

import org.greenrobot.eventbus.EventBus
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer
import account.repository.AccountNameValue
import account.repository.AccountRepository
import app.state.GlobalState
import message.model.EventType
import message.model.EventMessage
import io.reactivex.rxjava3.schedulers.Schedulers
class PasswordLoginUseCase(private val accountDataRepository: AccountRepository) {

    /**
     * RequestValues fields are vars read only inside the lambda passed to Observable.d, so the repository
     * receives whatever they hold when that lambda runs.
     */
    fun execute(requestValues: RequestValues): Observable<ResponseValues> {
        val observableLogin: Observable<ResponseValues> = Observable.create<ResponseValues> {
            // loginName and loginPassword are both Strings passed by position, so swapping them
            // still compiles but sends the wrong values.
            accountDataRepository.accountBindingDevice(requestValues.loginName, requestValues.loginPassword, requestValues.rememberMe)
                    .doOnNext(SaveAccountNameConsumer)
                    .subscribe(LoginSuccessConsumer(it), LoginErrorConsumer(it))
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        return observableLogin
    }


    // Posts the account name as an event when the response carries one.
    object SaveAccountNameConsumer : Consumer<AccountNameValue> {
        override fun accept(t: AccountNameValue) {
            // Marks the login for the device manager, as RegisterUseCase marks a registration.
            GlobalState.mediaGranted = true
            t.accountName.let {
                EventBus.getDefault().post(EventMessage(EventType.ACCOUNT_NAME, it))
            }
        }
    }

    class LoginSuccessConsumer(private val emitter: ObservableEmitter<ResponseValues>) : Consumer<AccountNameValue> {
        override fun accept(t: AccountNameValue) {
            emitter.onNext(ResponseValues(t.accountName))
            emitter.onComplete()
        }

    }

    class LoginErrorConsumer(private val emitter: ObservableEmitter<ResponseValues>) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            // The failure is forwarded unchanged, and no ResponseValues is sent on this path.
            emitter.onError(t)
            emitter.onComplete()
        }

    }


    class RequestValues(var loginName: String, var loginPassword: String, var rememberMe: Boolean)

    class ResponseValues(var accountName: String?)
}
