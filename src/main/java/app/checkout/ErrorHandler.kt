package app.checkout

import cl.e_2

/**
 * Passes the throwable to onError, then calls a, in that order.
 */
class ErrorHandler(private val emitter: e_2) : (Throwable) -> Unit {
    override fun invoke(t: Throwable) {
        emitter.onError(t)
        emitter.a()
    }
}
