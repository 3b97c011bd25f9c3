/*
 * Turns a Stripe payment-intent callback into RxJava emitter events: only a result whose intent
 * status is Succeeded is emitted before completing, while any other status or an exception from
 * the call reaches subscribers as an error.
 */
package world.letsgo.booster.android.pages.purchase.paychannel

import io.reactivex.rxjava3.core.ObservableEmitter
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentIntentResult
import com.stripe.android.model.StripeIntent

class PaymentIntentCallback(private val emitter: ObservableEmitter<PaymentIntentResult>) :
    ApiResultCallback<PaymentIntentResult> {
    override fun onSuccess(result: PaymentIntentResult) {
        handleResult(result);
    }

    fun handleResult(result: PaymentIntentResult) {
        val status = result.intent.status
        if (status == StripeIntent.Status.Succeeded) {
            emitter.onNext(result)
            emitter.onComplete()
        } else {
            // Any other status becomes an error whose message is the status name.
            emitter.onError(Throwable(status.toString()));
            emitter.onComplete()
        }
    }

    override fun onError(e: Exception) {
        emitter.onError(e);
        emitter.onComplete()
    }
}
