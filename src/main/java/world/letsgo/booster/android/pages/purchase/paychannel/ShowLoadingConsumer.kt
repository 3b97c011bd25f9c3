package world.letsgo.booster.android.pages.purchase.paychannel

import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer

/**
 * Only the subscription matters here; the Disposable is never disposed or kept.
 */
class ShowLoadingConsumer(private val silent: Boolean, private val fragment: PayChannelFragment) : Consumer<Disposable> {

    override fun accept(t: Disposable) {
        showRefreshing(t);
    }

    /**
     * Shows the refresh indicator on subscription unless the load is silent.
     *
     * @param disposable The subscription that was started.
     */
    fun showRefreshing(disposable: Disposable) {
        if (!silent) {
            // A missing binding, such as after the view is gone, skips the indicator instead of
            // failing.
            PayChannelFragment.getBinding(fragment)?.refreshLayout?.isRefreshing = true
        }
    }
}
