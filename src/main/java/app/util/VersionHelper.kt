/*
 * Compares dotted version strings and reads this app's version code and name from the package
 * manager. getVersionCode and getVersionName both go through getPackageInfo and fall back to 0 and
 * "0" when it returns null.
 */
package app.util

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

object VersionHelper {

    val instance: VersionHelper
        get() = this

    fun isNewerVersion(remoteVersion: String, localVersion: String): Boolean {
        val verNews = remoteVersion.split(".")
        val verOlds = localVersion.split(".")
        // compare major, minor and patch in order; the first differing part decides
        for (i in 0..2) {
            // Each part keeps only its leading digits, and a missing or non-numeric part counts as
            // 0. For example, "2.10.0-beta" against "2.9" compares 2 with 2, then 10 with 9, and
            // returns true. Parts past the third are ignored, and equal versions give false.
            val newPart = verNews.getOrNull(i)?.takeWhile { it.isDigit() }?.toIntOrNull() ?: 0
            val oldPart = verOlds.getOrNull(i)?.takeWhile { it.isDigit() }?.toIntOrNull() ?: 0
            if (newPart != oldPart) return newPart > oldPart
        }
        return false
    }

    fun getPackageInfo(context: Context) :PackageInfo? {
        try {
            val manager = context.packageManager
            if (null != manager) {
                return manager.getPackageInfoCompat(context.packageName, PackageManager.GET_META_DATA)
            }
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return null
    }
    fun getVersionCode(context: Context): Int {
        val info = getPackageInfo(context)
        return if (info != null) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                // toInt keeps only the low 32 bits of longVersionCode, which drops any
                // versionCodeMajor held in the high half.
                info.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                info.versionCode
            }
        } else 0
    }

    fun getVersionName(context: Context): String {
        return getPackageInfo(context)?.versionName ?: "0"
    }
}
