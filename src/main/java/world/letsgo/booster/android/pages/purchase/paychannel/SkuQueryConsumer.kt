package world.letsgo.booster.android.pages.purchase.paychannel

import io.reactivex.rxjava3.functions.Consumer
import app.log.LogWriter
import app.jaltabex.GooglePayManager
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.m_2
import app.logging.PayLogger
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication

class SkuQueryConsumer(private val sku: String, private val fragment: PayChannelFragment) : Consumer<Pair<*, *>> {

    override fun accept(t: Pair<*, *>) {
        onSkuQueried(t);
    }

    /**
     * Handles the results of a SKU query.
     *
     * @param it A pair representing the result of the SKU query, where the first element is the query result details
     *           and the second element is a list of SKU details.
     */
    fun onSkuQueried(it: Pair<*, *>) {
        // The pair must hold a BillingResult first and a nullable list second; other types throw
        // ClassCastException.
        val result = it.first as BillingResult
        val skuDetailsList = it.second as List<m_2>?
        var logMessage = PayLogger.formatPayResult("GooglePay", "Query Sku=$sku Result=${result.responseCode} skuDetails=${skuDetailsList?.size}")
        LogWriter.log(logMessage);
        // Code 0 is OK; an OK result with a null or empty list still takes the failure path.
        if (result.responseCode == 0 && skuDetailsList != null && skuDetailsList.size > 0) {
            for (details in skuDetailsList) {
                // The start time is reset right before each billing flow launch.
                PayChannelFragment.setPayStartTime(fragment,System.currentTimeMillis());
                GooglePayManager.launchBillingFlow(fragment.requireActivity(),details)
            }
        } else {
            // Checkout is enabled again on every failure path, before the message is chosen.
            PayChannelFragment.setCheckoutEnabled(fragment,checked = true)
            PayChannelFragment.getAnalytics(fragment).logPurchaseFailure(PayChannelFragment.getPurchaseInfo(fragment),
                PayChannelFragment.getServiceDetail(fragment), "status ${result.responseCode}"
            )
            // Map the billing response code to an error message
            when (result.responseCode) {
                -3, -1, 2 -> fragment.showMessage(LetsApplication.appContext.getString(R.string.X5))
                // 4 is item unavailable and 8 is item not owned.
                4, 8 -> fragment.showMessage(LetsApplication.appContext.getString(R.string.P5))
                // 5 is developer error.
                5 -> fragment.showMessage(LetsApplication.appContext.getString(R.string.T5))
                // 7 is item already owned.
                7 -> fragment.showMessage(LetsApplication.appContext.getString(R.string.S5))
                else -> fragment.showMessage(LetsApplication.appContext.getString(R.string.U5))
            }
        }
    }
}
