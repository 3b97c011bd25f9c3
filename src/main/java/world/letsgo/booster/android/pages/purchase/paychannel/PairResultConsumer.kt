package world.letsgo.booster.android.pages.purchase.paychannel

import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer

class PairResultConsumer(private val emitter: ObservableEmitter<Pair<*, *>>) : Consumer<Pair<*, *>> {

    override fun accept(t: Pair<*, *>) {
        onPairResult(t);
    }

    /**
     * Emits the pair and completes the emitter.
     *
     * @param pair The pair of values resulting from the operation.
     */
    fun onPairResult(pair: Pair<*, *>) {
        // The emitter completes right after this pair, so later pairs sent to it are dropped.
        emitter.onNext(pair)
        emitter.onComplete()
    }
}
