/*
 * Emits one query result pair on the wrapped emitter and then completes the stream.
 */
package app.checkout

import io.reactivex.rxjava3.core.ObservableEmitter

class SubscriptionResultHandler(private val emitter: ObservableEmitter<Pair<*, *>>) : (Pair<*, *>) -> Unit {
    fun onResult(result: Pair<*, *>) {
        emitter.onNext(result)
        emitter.onComplete()
    }

    override fun invoke(p: Pair<*, *>) = onResult(p)
}
