package world.letsgo.booster.android.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.log.LogWriter
import app.logging.ServiceLogger

/**
 * Registered by ProxyService while the tunnel is connected, for the screen turning on and off:
 * each change goes to the service log, beside the tunnel's own entries.
 */
class DeviceScreenReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_SCREEN_ON -> LogWriter.log(ServiceLogger.formatServiceOperate("screen on"))
            Intent.ACTION_SCREEN_OFF -> LogWriter.log(ServiceLogger.formatServiceOperate("screen off"))
        }
    }
}
