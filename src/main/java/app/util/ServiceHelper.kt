/*
 * Starts and stops services by class through explicit intents, logging permission failures through
 * the shared logger instead of rethrowing them.
 */
package app.util

import android.content.Context
import android.content.Intent
import android.os.Build
import app.log.Logger2
import app.logging.ServiceLogger

object ServiceHelper {

    /**
     * From O on this starts a foreground service. Only SecurityException is caught and logged, so
     * anything else reaches the caller.
     */
    fun startService(context: Context, serviceClass: Class<*>) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A service started this way must call startForeground within the system's time
                // limit, or the app is stopped.
                context.startForegroundService(Intent(context, serviceClass))
            } else {
                context.startService(Intent(context, serviceClass))
            }
        } catch (e: SecurityException) {
            Logger2.instance.log(ServiceLogger.instance.formatServiceTry("Start Service", e.message.toString()))
        }
    }

    /**
     * Unlike startService, this logs and swallows every RuntimeException. SecurityException is a
     * RuntimeException, so both catches end the same way.
     */
    fun stopService(context: Context, serviceClass: Class<*>) {
        try {
            context.stopService(Intent(context, serviceClass))
        } catch (e: SecurityException) {
            Logger2.instance.log(ServiceLogger.instance.formatServiceTry("Stop Service", e.message.toString()))
        } catch (e: RuntimeException) {
            Logger2.instance.log(ServiceLogger.instance.formatServiceTry("Stop Service", e.message.toString()))
        }
    }

}
