package world.letsgo.booster.android.pages.debug

import oo.c_2

/**
 * Consumer that ignores the emitted values.
 */
object IgnoreStringConsumer : c_2<String> {
    /**
     * Discards every emitted string, so callers need no result handling.
     */
    override fun accept(t: String) = Unit
}
