/*
 * Decides whether the app runs as a cloned or secondary-profile copy by combining four independent
 * probes. The probes are the Android user id from the process uid, whether the parent of the data
 * directory is readable by path, the same check made through the kernel-resolved path of an open
 * file descriptor, and a native check. collectDualAppInfo runs all four and treats any true result
 * as dual. It returns that flag with a JSON string of each probe's result for logging. The probes
 * share no state.
 */
package app.util

import android.content.Context
import android.os.Build
import android.os.Process
import app.log.DebugLog
import world.letsgo.booster.android.util.DeviceCheckDualNative
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Field
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Locale
import org.json.JSONObject

object DualAppDetector {

    private val TAG = DualAppDetector::class.java.simpleName

    fun collectDualAppInfo(context: Context): Pair<Boolean, String> {
        val isDualAppSystem = isSecondaryUser()

        val dir = context.applicationInfo.dataDir
        val isDualAppDataPath = canReadParentDir(dir)

        val isDualAppDataPathEx =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // java.nio.file, which isDualAppByFd uses, is only available from API 26, so older
                // devices report false for this probe.
                isDualAppByFd(context.applicationInfo.dataDir)
            } else {
                false
            }
        val isDualAppNative =
            try {
                DeviceCheckDualNative.isDualAppNative(context.applicationInfo.dataDir)
            } catch (e: Error) {
                false
            } catch (e: Exception) {
                false
            }
        val isDualResult = isDualAppSystem || isDualAppNative || isDualAppDataPath || isDualAppDataPathEx

        val debugInfo =
            JSONObject(
                hashMapOf<String, Any>(
                    "isDualAppSystemResult" to isDualAppSystem,
                    "isDualAppNativeResult" to isDualAppNative,
                    "isDualAppDataPathResult" to isDualAppDataPath,
                    "isDualAppDataPathEx" to isDualAppDataPathEx,
                ),
            ).toString()
        return Pair(isDualResult, debugInfo)
    }

    fun canReadParentDir(dataDir: String): Boolean {
        // For a data dir of /data/user/0/pkg, the path checked is /data/user/0/pkg/..
        val dir = "$dataDir${File.separator}.."
        return File(dir).canRead()
    }

    // 通过 /proc/self/fd 解析文件的真实路径，再检查其父目录是否可读；出错或路径不符时视为双开
    fun isDualAppByFd(dataDir: String): Boolean =
        try {
            // Opening a FileOutputStream creates or truncates a file named wtf_jack in the data
            // dir and yields a descriptor whose resolved path can be read.
            FileOutputStream(dataDir + File.separator + "wtf_jack").use {
                val fd = it.fd
                // The numeric fd comes from FileDescriptor's private descriptor field by
                // reflection; if the field is missing or inaccessible, the catch below returns
                // true.
                val field: Field = fd.javaClass.getDeclaredField("descriptor")
                field.isAccessible = true
                val fdNumber = field.get(fd) as Int

                var isDual = true
                val fdPath = String.format(Locale.getDefault(), "/proc/self/fd/%d", fdNumber)
                val associatedPath = Files.readSymbolicLink(Paths.get(fdPath)).toString()
                val slash = File.separator
                val startIndex = associatedPath.lastIndexOf(slash)
                // substring keeps the leading separator, so this matches only when the last path
                // segment is exactly wtf_jack; replace then swaps every occurrence of that name
                // for .., e.g. /data/data/pkg/wtf_jack becomes /data/data/pkg/..
                if (slash + "wtf_jack" == associatedPath.substring(startIndex)) {
                    val parent = associatedPath.replace("wtf_jack", "..")
                    DebugLog.log(TAG, "isDualAppEx: $parent")
                    isDual = File(parent).canRead()
                }
                isDual
            }
        } catch (e: Exception) {
            e.printStackTrace()
            true
        }

    fun isSecondaryUser(): Boolean {
        // Android gives each user a block of 100000 uids, so uid 1010123 gives user 10 and counts
        // as secondary, while uid 10123 gives user 0.
        val appUserId = Process.myUid() / 100000
        return appUserId != 0
    }
}
