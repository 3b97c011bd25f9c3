package app.checkout

import cl.e_2

/**
 * Passes the pair to c, then calls a, in that order.
 */
class SubscriptionResultHandler(private val emitter: e_2) : (Pair<*, *>) -> Unit {
    fun onResult(result: Pair<*, *>) {
        emitter.c(result)
        emitter.a()
    }

    override fun invoke(p: Pair<*, *>) = onResult(p)
}
