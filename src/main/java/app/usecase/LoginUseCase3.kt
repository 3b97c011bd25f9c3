package app.usecase

import Ib.b_2
import Jb.d_2
import Jb.e_2
import Mb.c_2
import app.account.AccountBindingDeviceResponseValue
import app.account.AccountRepository
import app.event.EventMessage
import app.event.EventType
import cc.a_2

class LoginUseCase3(private val accountDataRepository: AccountRepository) {

    /**
     * RequestValues fields are vars read only inside the lambda passed to d_2.d, so the repository
     * receives whatever they hold when that lambda runs.
     */
    fun execute(requestValues: RequestValues): d_2<ResponseValues> {
        val observableLogin: d_2<ResponseValues> = d_2.d<ResponseValues> {
            // loginName and loginPassword are both Strings passed by position, so swapping them
            // still compiles but sends the wrong values.
            accountDataRepository.loginObservable(requestValues.loginName, requestValues.loginPassword, requestValues.rememberMe)
                    .l(SaveAccountNameConsumer)
                    .F(LoginSuccessConsumer(it), LoginErrorConsumer(it))
        }
                .I(a_2.c())
                .z(b_2.b())
        return observableLogin
    }


    // Posts the account name as an event when the response carries one.
    object SaveAccountNameConsumer : c_2<AccountBindingDeviceResponseValue> {
        override fun accept(t: AccountBindingDeviceResponseValue) {
            t.accountBaseInfo?.data?.accountName?.let {
                pe.c_2.c().l(EventMessage(EventType.ACCOUNT_NAME, it))
            }
        }
    }

    class LoginSuccessConsumer(private val emitter: e_2<ResponseValues>) : c_2<AccountBindingDeviceResponseValue> {
        override fun accept(t: AccountBindingDeviceResponseValue) {
            // A response missing base info, data or name still succeeds, carrying a null
            // accountName.
            emitter.b(ResponseValues(t.accountBaseInfo?.data?.accountName))
            emitter.a()
        }

    }

    class LoginErrorConsumer(private val emitter: e_2<ResponseValues>) : c_2<Throwable> {
        override fun accept(t: Throwable) {
            // The failure is forwarded unchanged, and no ResponseValues is sent on this path.
            emitter.onError(t)
            emitter.a()
        }

    }


    class RequestValues(var loginName: String, var loginPassword: String, var rememberMe: Boolean)

    class ResponseValues(var accountName: String?)
}
