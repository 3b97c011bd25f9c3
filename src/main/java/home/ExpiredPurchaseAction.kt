/*
 * Handles a purchase tap on the expired-plan dialog: logs a click event with time since a shared
 * start, then opens PurchaseActivity tagged "Paid" for standard or platinum plans, otherwise
 * "Free".
 */
package home

import android.content.Intent
import analytics2.EventParams
import analytics2.EventTracker
import kotlin.jvm.internal.Ref
import world.letsgo.booster.android.pages.purchase.PurchaseActivity

/**
 * 打开 Purchase Page.
 * */
internal class ExpiredPurchaseAction(
    private val plan: String,
    private val home: HomeFragment,
    private val start: Ref.LongRef
) : () -> Unit {
    override fun invoke() {
        run {
            val events = EventParams().apply {
                put("Clicked", "purchase")
                // Milliseconds since start.element was set, read at tap time; for example, start
                // 1000 and now 4500 give 3500.
                put("RTT", System.currentTimeMillis() - start.element)
            }
            EventTracker.trackEvent(events, 3,
                if (plan == "standard" || plan == "platinum") "DLG_Purchase_Expired_Paid"
                else "DLG_Purchase_Expired_Free"
            )
        }
        val context = home.requireContext()
        val intent = Intent(context, PurchaseActivity::class.java)
        intent.putExtra("FireBaseFrom", if (plan == "standard" || plan == "platinum") "Expired Paid" else "Expired Free")
        // Starts only if some activity resolves the intent; exceptions while starting are caught
        // and dropped.
        intent.resolveActivity(context.packageManager)?.let {
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
            }
        }
    }
}
