/*
 * Handles the result of a Google Play product query for one sku. It logs the response code and the
 * product count. On failure it sends a GP_Error_Query event and shows a message chosen by the
 * response code. On success it launches a billing flow for each returned product. The fragment's
 * static accessors supply timing, origin and selected-service data.
 */
package app.checkout

import analytics2.EventParams
import analytics2.EventTracker
import app.jaltabex.GooglePayManager
import app.log.Logger2
import app.logging.PayLogger
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication

class SkuQueryHandler(private val sku: String, private val fragment: PurchaseChannelFragment) : (Pair<*, *>) -> Unit {
    fun onSkuQueried(result: Pair<*, *>) {
        // The pair must hold a BillingResult and a nullable list of ProductDetails, or these casts
        // throw ClassCastException.
        val billingResult = result.first as BillingResult
        val skuDetailsList = result.second as List<ProductDetails>?

        val skuDetailsLog = PayLogger.instance.formatPayOperate(
            "GooglePay",
            "Query Sku=$sku Result=${billingResult.responseCode} skuDetails=${skuDetailsList?.size}"
        )
        Logger2.instance.log(skuDetailsLog)

        // Code 0 is the Play Billing success code, but a null or empty list still counts as a
        // failure. For example, code 0 with no products takes this branch and reaches the else
        // message below.
        if (billingResult.responseCode != 0 || skuDetailsList == null || skuDetailsList.isEmpty()) {
            PurchaseChannelFragment.setPaying(fragment, true)

            val params = EventParams()
            // Elapsed milliseconds since the payment started; a start of 1000 and a current time
            // of 4500 give 3500.
            params.put("Time", System.currentTimeMillis() - PurchaseChannelFragment.getPaymentStartTime(fragment))
            params.put("origin", PurchaseChannelFragment.getPaymentOrigin(fragment))
            params.put("destination", "googleplay")
            params.put("transaction_id", sku)
            params.put("currency", "USD")
            val serviceItem = PurchaseChannelFragment.getSelectedService(fragment)
            // The price is 0.0 when no service is selected or the service has no Google price.
            val price = serviceItem?.googlePrice ?: 0.0
            params.put("value", price)
            params.put("item_id", sku)
            val serviceName = PurchaseChannelFragment.getServiceName(fragment)
            // item_name is added only when a service name exists.
            if (serviceName != null) {
                params.put("item_name", serviceName)
            }
            params.put("Result", "Status: ${billingResult.responseCode}")
            EventTracker.trackEvent(params, 3, "GP_Error_Query")

            // Map the billing response code to a user message
            when (billingResult.responseCode) {
                -3, -1, 2 -> {
                    fragment.showMessage(LetsApplication.appContext().getString(R.string.F5))
                }
                5 -> {
                    fragment.showMessage(LetsApplication.appContext().getString(R.string.y5))
                }
                7 -> {
                    fragment.showMessage(LetsApplication.appContext().getString(R.string.x5))
                }
                4, 8 -> {
                    fragment.showMessage(LetsApplication.appContext().getString(R.string.u5))
                }
                else -> {
                    fragment.showMessage(LetsApplication.appContext().getString(R.string.z5))
                }
            }
        } else {
            // Each returned product launches its own billing flow after a fresh start time is
            // recorded. requireActivity throws if the fragment is not attached.
            for (skuDetail in skuDetailsList) {
                PurchaseChannelFragment.recordStripeStart(fragment, System.currentTimeMillis())
                val activity = fragment.requireActivity()
                GooglePayManager.launchBillingFlow(activity, skuDetail)
            }
        }
    }

    /**
     * Lets the handler be passed wherever a function of a pair is expected.
     */
    override fun invoke(p: Pair<*, *>) = onSkuQueried(p)
}
