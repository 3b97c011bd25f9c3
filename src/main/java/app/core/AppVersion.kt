/*
 * Reads this app's own package info and compares dotted version strings. getVersionName and
 * getVersionCode both go through getPackageInfo. They fall back to "0" and 0 when the package
 * manager is null or the package lookup fails. isRemoteVersionNewer works on the strings alone.
 */
package app.core

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import app.util.getPackageInfoCompat

object AppVersion {
    fun getPackageInfo(context: Context): PackageInfo? {
        // Only NameNotFoundException is caught here; any other exception from the lookup reaches
        // the caller.
        return try {
            val pm = context.packageManager
            if (pm == null) null else pm.getPackageInfoCompat(
                context.packageName,
                PackageManager.GET_META_DATA
            )
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    fun getVersionName(context: Context): String {
        val pi = getPackageInfo(context)
        return pi?.versionName ?: "0"
    }

    fun getVersionCode(context: Context): Int {
        val pi = getPackageInfo(context) ?: return 0

        // From API 29 the long version code is read and narrowed with toInt(); earlier releases
        // use the int versionCode field.
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) pi.longVersionCode.toInt() else pi.versionCode
    }

    /**
     * Only the first three dot-separated parts are compared, by their leading digits; a missing
     * part counts as 0. 2.2.0 vs 2.1.9 gives true; equal versions give false.
     */
    fun isRemoteVersionNewer(remoteVersion: String, localVersion: String): Boolean {
        // Each part keeps only its leading digits, so 3-beta gives 3 and v2 gives 0. Three zeros
        // are appended so indexes 0 to 2 exist: "2" becomes [2,0,0,0]. Parts compare as numbers,
        // so 1.10 against 1.9.5 gives true.
        val parts1 = remoteVersion.split(".").map { it.takeWhile { c -> c.isDigit() }.toIntOrNull() ?: 0 } + listOf(0, 0, 0)
        val parts2 = localVersion.split(".").map { it.takeWhile { c -> c.isDigit() }.toIntOrNull() ?: 0 } + listOf(0, 0, 0)
        if (parts1[0] > parts2[0]) {
            return true
        }
        if (parts1[0] < parts2[0]) {
            return false
        }
        if (parts1[1] > parts2[1]) {
            return true
        }
        if (parts1[1] < parts2[1]) {
            return false
        }
        if (parts1[2] > parts2[2]) {
            return true
        }
        return false
    }
}
