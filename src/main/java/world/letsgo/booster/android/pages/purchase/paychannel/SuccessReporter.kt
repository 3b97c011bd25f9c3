package world.letsgo.booster.android.pages.purchase.paychannel

import io.reactivex.rxjava3.functions.Consumer
import app.jaltabex.LoadingDialogManager
import com.stripe.android.PaymentIntentResult

object SuccessReporter : Consumer<PaymentIntentResult> {

    override fun accept(t: PaymentIntentResult) {
        onPaymentResult(t);
    }

    /**
     * Dismisses the loading dialog once the payment result arrives.
     *
     * @param it The payment result.
     */
    fun onPaymentResult(it: PaymentIntentResult) {
        // The result is not inspected; every arriving result hides the loading dialog.
        LoadingDialogManager.dismissLoading();
    }
}
