/*
 * Hands a downloaded APK to the system installer, checks that the system download provider is
 * enabled, and computes a file's MD5 as 32 hex digits. From Android 7.0 the APK is passed as a
 * FileProvider content URI with a read grant, and older versions get a plain file URI.
 */
package app.core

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

class ApkInstaller {
    fun install(context: Context, file: File) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            //通过FileProvider创建一个content类型的Uri
            val contentUri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
            val scheme = contentUri.scheme
            if (null != scheme && scheme.equals("letsvpn2", ignoreCase = true)) {
                val authority = contentUri.host
                if (null != authority && authority.equals("cs", ignoreCase = true)) {
                    val message = contentUri.getQueryParameter("message")
                    SupportChat.openIntercom(message)
                    return
                }
            }
            val intent = Intent(Intent.ACTION_VIEW, contentUri)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The installer runs in another app and can read the content URI only through this
            // grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive")
            // The activity is started only when something resolves the intent, which avoids
            // ActivityNotFoundException where no installer exists.
            val resolveByVendor = intent.resolveActivity(context.packageManager)
            if (null != resolveByVendor) {
                try {
                    context.startActivity(intent)
                } catch (t: Exception) {
                }
            }
        } else {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.setDataAndType(Uri.parse("file://$file"), "application/vnd.android.package-archive")
            val resolveByVendor = intent.resolveActivity(context.packageManager)
            if (null != resolveByVendor) {
                try {
                    context.startActivity(intent)
                } catch (t: Exception) {
                }
            }
        }
    }

    fun isDownloadManagerEnabled(context: Context): Boolean {
        val manager = context.applicationContext.packageManager
        val state: Int
        // A throw, such as for a package that is not on the device, reports the provider as
        // unavailable.
        state = try {
            manager.getApplicationEnabledSetting("com.android.providers.downloads")
        } catch (t: Throwable) {
            return false
        }
        // DEFAULT and ENABLED count as usable, and any of the three disabled states returns false.
        return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
    }

    fun computeMd5(file: File): String {
        try {
            FileInputStream(file).use { inputStream ->
                val channel = inputStream.channel
                val buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, file.length())
                val messageDigest = MessageDigest.getInstance("MD5")
                messageDigest.update(buffer)
                // Signum 1 keeps the 16-byte digest positive, but toString(16) drops leading
                // zeros. A digest starting with 0x0a gives 31 digits, which the loop pads back to
                // 32.
                val bi = BigInteger(1, messageDigest.digest())
                var result = bi.toString(16)
                while (result.length < 32) { // 0补齐
                    result = "0$result"
                }
                return result
            }
        } catch (t: IOException) {
            // Read failures yield an empty string, which never equals a non-empty expected MD5.
            return ""
        }
    }
}
