package world.letsgo.booster.android.pages.debug

import oo.c_2

/**
 * Discards errors, so a failed request is neither logged nor rethrown.
 */
object IgnoreThrowableConsumer : c_2<Throwable> {
    override fun accept(t: Throwable) = Unit
}
