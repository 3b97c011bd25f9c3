/*
 * Launches the system package installer for a downloaded APK, checks whether the platform download
 * provider is enabled, and computes a file's MD5 as a 32-digit hex string. The three methods share
 * no state and need no call order. isDownloadManagerEnabled signals failure by returning false,
 * and md5 signals it by returning an empty string; installApk gives no sign when nothing is
 * launched.
 */
package app.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.math.BigInteger
import java.nio.channels.FileChannel
import java.security.MessageDigest
import world.letsgo.booster.android.application.LetsApplication

class ApkInstaller {
    fun installApk(context: Context, apkFile: File) {
        //安装应用的意图
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            val apkUri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", apkFile)
            if (LetsApplication.getInstance().gid == 0L && apkUri.scheme?.startsWith("acmeapp2") == true) {
                return
            }
            if (apkUri.scheme?.equals("acmeapp2", true) == true && apkUri.host?.equals("cs", true) == true) {
                val prefilledMessage = apkUri.getQueryParameter("message")
                NotificationDialogs.openCustomerService(context, prefilledMessage)
                return
            }
            val install = Intent(Intent.ACTION_VIEW, apkUri)
            install.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The installer can read the content URI only through this grant; without it, it
            // cannot open the package.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // If resolveActivity returns null, no installer handles the intent and nothing is
            // launched; any exception from startActivity is swallowed, so the caller gets no
            // failure signal in either case.
            if (install.resolveActivity(context.packageManager) != null) {
                try {
                    context.startActivity(install)
                } catch (e: Exception) {}
            }
        } else {
            val install = Intent(Intent.ACTION_VIEW)
            install.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            install.setDataAndType(Uri.parse("file://$apkFile"), "application/vnd.android.package-archive");
            if (install.resolveActivity(context.packageManager) != null) {
                try {
                    context.startActivity(install)
                } catch (e: Exception) {}
            }
        }
    }

    fun isDownloadManagerEnabled(context: Context): Boolean {
        try {
            val pm = context.applicationContext.packageManager
            // The default and explicitly enabled states count as enabled, and the three disabled
            // states do not. Any throwable, for instance when the package is not installed, yields
            // false.
            val state = pm.getApplicationEnabledSetting("com.android.providers.downloads")
            return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED &&
                    state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER &&
                    state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
        } catch (e: Throwable) {
            return false
        }
    }

    fun md5(nonCloneFile: File): String {
        try {
            FileInputStream(nonCloneFile).use { input ->
                val buffer = input.channel.map(FileChannel.MapMode.READ_ONLY, 0,nonCloneFile.length())
                val md = MessageDigest.getInstance("MD5")
                md.update(buffer)
                // BigInteger with signum 1 reads the digest as unsigned, and its hex form drops
                // leading zeros, so the loop pads it back to 32 digits; a digest whose first byte
                // is 0x0a gives 31 digits, padded to "0a...".
                var md5 = BigInteger(1, md.digest()).toString(16)
                while (md5.length < 32) {
                    md5 = "0$md5"
                }
                return md5
            }
        } catch (error:IOException) {
            // Only IOException is caught, so a missing or unreadable file yields an empty string,
            // which never equals a 32-digit hash.
            return ""
        }
    }
}
