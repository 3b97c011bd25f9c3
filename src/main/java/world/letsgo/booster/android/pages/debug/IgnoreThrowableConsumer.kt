/*
 * Discards every error passed to it, doing nothing.
 */
package world.letsgo.booster.android.pages.debug

import io.reactivex.rxjava3.functions.Consumer

object IgnoreThrowableConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) = Unit
}
