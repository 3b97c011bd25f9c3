/*
 * Same flow as the other result actions, but it logs anti_lost_pay_success with both flags false.
 * It then returns to HomeActivity when possible and finishes the activity.
 */
package app.checkout

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import app.mivevex.AnalyticsEvents
import world.letsgo.booster.android.pages.home.HomeActivity

class MiveVexNeutralAction(private val activity: FragmentActivity) : () -> Unit {
    override fun invoke() {
        AnalyticsEvents.instance.trackDownloadPermResult("anti_lost_pay_success", false, false)
        val context = activity
        val intent = Intent(context, HomeActivity::class.java)
        if (intent.resolveActivity(context.packageManager) != null) {
            // A launch exception is ignored, so the current activity is finished anyway.
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                // Ignore startActivity exceptions
            }
        }
        activity.finish()
    }
}
