/*
 * Wraps PackageManager and Intent calls that have typed overloads from Android 13 (TIRAMISU). Each
 * wrapper picks the typed form on API 33 and later and the older int-flag or untyped form below
 * it. It also adds lazy iterators over JSONArray elements. Every function is a standalone
 * extension with no shared state.
 */
package app.util

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.Parcelable
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

fun PackageManager.getPackageInfoCompat(
    packageName: String,
    flags: Int,
): PackageInfo {
    val packageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The int flags are widened to Long because PackageInfoFlags.of takes a long bitmask;
            // the bit values are unchanged.
            getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
        } else {
            getPackageInfo(packageName, flags)
        }
    return packageInfo
}

fun <T : Parcelable> Intent.getParcelableExtraCompat(
    name: String,
    clazz: Class<T>,
): T? {
    val t: T? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getParcelableExtra(name, clazz)
        } else {
            getParcelableExtra(name)
        }
    return t
}

fun <T : Serializable> Intent.getSerializableExtraCompat(
    name: String,
    clazz: Class<T>,
): T? {
    val t: T? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getSerializableExtra(name, clazz)
        } else {
            // Below API 33 the untyped extra is cast to T, so clazz is used only on the typed
            // path.
            getSerializableExtra(name) as T?
        }
    return t
}

fun JSONArray.jsonObjectIterator(): Iterator<JSONObject> {
    // The sequence is lazy, so each element is fetched and cast only when next() is called; an
    // empty array gives 0..<0, which yields no elements.
    return (0..<length()).asSequence().map { get(it) as JSONObject }.iterator()
}

fun JSONArray.jsonStringIterator(): Iterator<String> {
    return (0..<length()).asSequence().map { getString(it) }.iterator()
}

fun PackageManager.queryIntentActivitiesCompat(
    intent: Intent,
    flags: Int,
): List<ResolveInfo> {
    val resolveInfoList: List<ResolveInfo> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(flags.toLong()))
        } else {
            queryIntentActivities(intent, flags)
        }
    return resolveInfoList
}
