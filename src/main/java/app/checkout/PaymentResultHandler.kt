/*
 * Handles a Stripe payment intent result by calling NetworkType.reset; the result itself is never
 * read.
 */
package app.checkout

import app.googlepay.NetworkType
import com.stripe.android.PaymentIntentResult

object PaymentResultHandler : (PaymentIntentResult) -> Unit {
    override fun invoke(result: PaymentIntentResult) = onPaymentResult(result)
    fun onPaymentResult(result: PaymentIntentResult) {
        NetworkType.reset()
    }
}
