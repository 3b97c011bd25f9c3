package app.usecase

import Ib.b_2
import Jb.d_2
import Jb.e_2
import Mb.c_2
import app.account.AccountRepository
import app.account.UpdatePasswordResponseValue
import cc.a_2

class PasswordUseCase(private val accountRepository: AccountRepository) {

    class RequestValues(val password: String)

    /**
     * This carries no fields. Its arrival is the only success signal callers get.
     */
    class Response

    private class ErrorCallback(private val emitter: e_2<Response>) : c_2<Throwable> {

        override fun accept(t: Throwable) {
            emitter.onError(t)
            emitter.a()
        }
    }

    private class PasswordResponseCallback(private val emitter: e_2<Response>) : c_2<UpdatePasswordResponseValue> {

        /**
         * The repository result t is ignored. Any value counts as success.
         */
        override fun accept(t: UpdatePasswordResponseValue) {
            emitter.b(Response())
            emitter.a()
        }
    }

    fun execute(requestValues: RequestValues): d_2<Response> {
        return d_2.d<Response> { emitter -> password(requestValues, emitter) }
                .I(a_2.c())
                .z(b_2.b())
                .m {}
                .l {}
                .j {}
    }

    private fun password(requestValues: RequestValues, emitter: e_2<Response>) {
        // The first argument is always null here, so only the password is sent.
        accountRepository.bindObservable(null, requestValues.password).F(
                PasswordResponseCallback(emitter),
                ErrorCallback(emitter)
        )
    }
}
