/*
 * Small device utilities: a reflection workaround for the finalizer watchdog on older OPPO
 * devices, a check for the system VPN dialogs package, and a launcher for the system downloads
 * screen from the current activity.
 */
package app.core

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import world.letsgo.booster.android.application.LetsApplication

object DeviceHelper {

    fun fixOppoFinalizerWatchdog() {
        if (Build.BRAND.equals("oppo", ignoreCase = true) && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Loads the hidden FinalizerWatchdogDaemon class, reads its INSTANCE singleton, and
            // invokes the stop method declared on its superclass. Any reflection failure is only
            // printed.
            try {
                val c = Class.forName("java.lang.Daemons\$FinalizerWatchdogDaemon")
                val stop = c.superclass.getDeclaredMethod("stop")
                stop.isAccessible = true
                val f = c.getDeclaredField("INSTANCE")
                f.isAccessible = true
                stop.invoke(f[null])
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Check if vpndialogs.apk exists
     */
    fun checkVpnDialogInstalled(context: Context): String {
        val result = kotlin.runCatching {
            context.packageManager.getPackageInfo("com.android.vpndialogs", PackageManager.GET_ACTIVITIES)
            "Ok"
        }
        // Returns "Ok" when the package info lookup succeeds, otherwise the exception's localized
        // message, which becomes the text "null" when there is no message.
        return result.getOrElse { it.localizedMessage.toString() }
    }

    fun openDownloads() {
        val instance: Activity? = LetsApplication.instance.currentActivityRef?.get()
        // Nothing is opened unless a current activity is still alive.
        val v: Activity = instance ?: return
        val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        val resolveActivity = intent.resolveActivity(v.packageManager)
        try {
            if (null != resolveActivity) v.startActivity(intent) else v.startActivity(intent)
        } catch (t: Exception) {
        }
    }
}
