/*
 * Forwards a throwable to the wrapped Rx emitter as an error, then completes it.
 */
package app.checkout

import io.reactivex.rxjava3.core.ObservableEmitter

class ErrorHandler(private val emitter: ObservableEmitter<*>) : (Throwable) -> Unit {
    override fun invoke(t: Throwable) {
        emitter.onError(t)
        emitter.onComplete()
    }
}
