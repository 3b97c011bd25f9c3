/*
 * Opens HomeActivity without extras when the intent resolves, then always finishes the current
 * activity.
 */
package app.checkout

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import world.letsgo.booster.android.pages.home.HomeActivity

class FinishHomeAction2(private val activity: FragmentActivity) : () -> Unit {
    override fun invoke() {
        val context = activity
        val intent = Intent(context, HomeActivity::class.java)
        // A null from resolveActivity means no component handles the intent, so the launch is
        // skipped.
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
