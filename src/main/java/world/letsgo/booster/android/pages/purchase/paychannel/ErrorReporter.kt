package world.letsgo.booster.android.pages.purchase.paychannel

import io.reactivex.rxjava3.functions.Consumer
import app.jaltabex.LoadingDialogManager

object ErrorReporter : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        reportFailure(t);
    }

    /**
     * Dismisses the loading dialog after a failure.
     *
     * @param it The Throwable representing the failure.
     */
    fun reportFailure(it: Throwable) {
        // A failure only hides the loading dialog; the error itself is not shown or logged here.
        LoadingDialogManager.dismissLoading();
    }
}
