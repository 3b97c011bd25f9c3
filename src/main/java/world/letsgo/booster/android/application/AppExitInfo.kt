/*
 * Reads the newest system record of why this app's process last ended, available from Android 11
 * (API 30) on, and copies its fields into a plain data class. loadLatest queries ActivityManager,
 * reads any trace stream into text and formats the timestamp with formatTimestam. It returns null
 * on older versions, when there is no record, or when any step throws.
 */
package world.letsgo.booster.android.application

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class AppExitInfo(
    // 应用进程已退出的原因
    var deathReason: Int?,
    // ApplicationExitInfo 提供的人可读原因描述
    var deathDesc: String?,
    // 应用在被认为已退出时的 importance
    val importance: Int?,
    // 进程退出的时间
    val deathTime: String?,
    // 进程终止时的退出码
    val exitStatus: Int?,
    // 上一次报告给系统的内存使用量 PSS
    val lastPss: Long?,
    // 上一次报告给系统居民集合大小 (RSS)
    val lastRss: Long?,
    // 进程退出前的堆栈跟踪，原生崩溃时不记录
    val traceInfo: String?
) {
    companion object {
        // 获取最新的退出信息
        fun loadLatest(context: Context): AppExitInfo? {
            // getHistoricalProcessExitReasons exists only from API 30, so earlier versions return
            // before calling it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
            // runCatching turns any exception, such as a failed service cast or a stream read
            // error, into a null result.
            return runCatching {
                val activityManager =
                    context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // A pid of 0 matches every process of this package, and a limit of 1 keeps only
                // the newest record.
                val infoList = activityManager.getHistoricalProcessExitReasons(
                    context.packageName,
                    0,
                    1
                )
                if (infoList.isNotEmpty()) {
                    val info: ApplicationExitInfo = infoList.first()
                    var trace: String? = null
                    // The trace stream may be absent; use closes it after the whole text is read.
                    info.traceInputStream?.use { stream ->
                        trace = stream.bufferedReader().readText()
                    }
                    val beanInfo = AppExitInfo(
                        deathReason = info.reason,
                        deathDesc = info.description,
                        importance = info.importance,
                        deathTime = formatTimestam(info.timestamp),
                        exitStatus = info.status,
                        lastPss = info.pss,
                        lastRss = info.rss,
                        traceInfo = if (info.reason != ApplicationExitInfo.REASON_CRASH_NATIVE) trace else null,
                    )
                    beanInfo
                } else {
                    null
                }
            }.getOrNull()
        }

        /**
         * Uses the device's default locale and time zone, so the same timestamp prints differently
         * across zones; for example, 0 in UTC gives 1970-01-01 00:00:00.
         */
        fun formatTimestam(timestamp: Long?): String? {
            if (timestamp == null) return null
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            return format.format(Date(timestamp))
        }
    }
}
