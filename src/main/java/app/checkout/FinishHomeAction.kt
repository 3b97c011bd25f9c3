/*
 * Opens HomeActivity with the boolean extra saveQrResult set to true when some activity can handle
 * that intent. It then finishes the current activity in every case.
 */
package app.checkout

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import world.letsgo.booster.android.pages.home.HomeActivity

class FinishHomeAction(private val activity: FragmentActivity) : () -> Unit {
    override fun invoke() {
        val context = activity
        val intent = Intent(context, HomeActivity::class.java)
        intent.putExtra("saveQrResult", true)
        // When startActivity throws, the exception is ignored, so finish still runs.
        if (intent.resolveActivity(context.packageManager) != null) {
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                // Ignore startActivity exceptions
            }
        }
        activity.finish()
    }
}
