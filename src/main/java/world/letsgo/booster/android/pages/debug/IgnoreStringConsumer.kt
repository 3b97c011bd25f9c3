package world.letsgo.booster.android.pages.debug

import io.reactivex.rxjava3.functions.Consumer

/**
 * Consumer that ignores the emitted values.
 */
object IgnoreStringConsumer : Consumer<String> {
    /**
     * Discards every emitted string, so callers need no result handling.
     */
    override fun accept(t: String) = Unit
}
