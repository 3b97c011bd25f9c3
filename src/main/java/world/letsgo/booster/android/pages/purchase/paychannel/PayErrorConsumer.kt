package world.letsgo.booster.android.pages.purchase.paychannel

import io.reactivex.rxjava3.functions.Consumer

class PayErrorConsumer(private val applyCount: Boolean, private val fragment: PayChannelFragment) :
    Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        handleError(throwable);
    }

    /**
     * Reverts the channel count if requested and shows the error with a retry that reloads the service data.
     *
     * @param it The throwable to be handled.
     */
    fun handleError(it: Throwable) {
        if (applyCount) {
            // The channel count drops by one only when applyCount is set.
            PayChannelFragment.applyChannelCount(fragment,-1)
        }
        // The retry callback reloads with location fetch and without the pull-to-refresh
        // indicator.
        fragment.showPayError(it, true) {
            PayChannelFragment.reloadServiceData(
                fragment,
                isFetchLocation = true,
                isRefresh = false,
                true
            )
        }
    }
}
