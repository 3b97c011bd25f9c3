package world.letsgo.booster.android.pages.purchase.paychannel

import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer

class ErrorEmitterConsumer(private val emitter: ObservableEmitter<Any>) : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        onFailure(throwable);
    }

    /**
     * Forwards the failure to the emitter and completes it.
     *
     * @param it The throwable that caused the failure.
     */
    fun onFailure(it: Throwable) {
        // The failure passes through unchanged, so downstream sees the original throwable and
        // message.
        emitter.onError(it)
        emitter.onComplete()
    }
}
