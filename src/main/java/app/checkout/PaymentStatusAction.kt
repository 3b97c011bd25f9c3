/*
 * Callback that checks the fragment's payment status for one fixed order and product.
 */
package app.checkout

class PaymentStatusAction(private val fragment: PurchaseChannelFragment, private val orderId: String, private val productId: String) : () -> Unit {
    override fun invoke() = PurchaseChannelFragment.checkPaymentStatus(fragment, orderId, productId)
}
