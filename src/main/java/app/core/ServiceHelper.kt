/*
 * Small Android service utilities: a logged memory reading for the current process, a
 * version-aware service start, and a stop request sent as an intent action. Start and stop both go
 * through startService-style calls on the given class.
 */
package app.core

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Debug
import app.log.LogWriter
import app.logging.ServiceLogger

object ServiceHelper {
    fun getMemoryUsage(): Long {
        val memoryInfo = Debug.MemoryInfo()
        Debug.getMemoryInfo(memoryInfo)
        // totalPss is in kilobytes, so 51200 kB becomes 52,428,800 bytes; the 1024L keeps the
        // product in Long.
        val usedBytes = memoryInfo.totalPss * 1024L
        val formatString = "Current Process Use memory is $usedBytes bytes"
        LogWriter.log(formatString)
        return usedBytes;
    }

    fun startService(context: Context, serviceClass: Class<*>) {
        val intent = Intent(context, serviceClass)
        // From Android O, background apps must use startForegroundService, and the started service
        // then has to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    fun stopService(context: Context, serviceClass: Class<*>) {
        try {
            val formatString = ServiceLogger.formatServiceOperate("Stop ForeGroundService by Action")
            LogWriter.log(formatString)
            val intent = Intent(context, serviceClass)
            // The stop is a request: the service receives this action in its start handling and
            // must stop itself. startService can throw SecurityException or, under background
            // start limits, IllegalStateException; both are caught and logged.
            intent.action = "STOP_FOREGROUND_SERVICE"
            context.startService(intent)
        } catch (e: SecurityException) {
            val formatString = ServiceLogger.formatServiceTry("Stop Service", e.message.toString())
            LogWriter.log(formatString)
        } catch (e: RuntimeException) {
            val formatString = ServiceLogger.formatServiceTry("Stop Service", e.message.toString())
            LogWriter.log(formatString)
        }
    }
}
