/*
 * Declares a broadcast receiver whose handler returns at once, ignoring each delivered intent.
 */
package world.letsgo.booster.android.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class JpushCustomizeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
    }
}
