/*
 * Callback that starts the fragment's deferred payment for one fixed order and product id.
 */
package app.checkout

class DeferredPaymentAction(private val fragment: PurchaseChannelFragment, private val orderId: String, private val productId: String) : () -> Unit {
    override fun invoke() = PurchaseChannelFragment.startDeferredPayment(fragment, orderId, productId)
}
