/*
 * Answers process and service questions for the app through ActivityManager: whether a process
 * with a given pid and name is running, whether one of the app's own services is running, and the
 * current process's name. The two predicate classes implement Kotlin function types, and the
 * stream filters use them to match entries by pid and name or by pid alone.
 */
package app.util

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import world.letsgo.booster.android.application.LetsApplication

object ProcessUtils {

    val instance: ProcessUtils
        get() = this


    /**
     * Matches only when both the pid and the processName equal the stored values.
     */
    class ProcessMatchPredicate(
        private val pid: Int,
        private val processName: String?
    ) : ((ActivityManager.RunningAppProcessInfo) -> Boolean) {
        fun matches(_this_: ActivityManager.RunningAppProcessInfo): Boolean {
            return _this_.pid == pid && _this_.processName == processName
        }

        override operator fun invoke(runningAppProcessInfo: ActivityManager.RunningAppProcessInfo): Boolean {
            return matches(runningAppProcessInfo)
        }
    }

    class ProcessPidPredicate(
        private val pid: Int
    ) : ((ActivityManager.RunningAppProcessInfo) -> Boolean) {
        fun matchesPid(_this_: ActivityManager.RunningAppProcessInfo): Boolean {
            return _this_.pid == pid
        }

        override operator fun invoke(runningAppProcessInfo: ActivityManager.RunningAppProcessInfo): Boolean {
            return matchesPid(runningAppProcessInfo)
        }
    }

    /**
     * Returns false when the system gives no process list, and also when the pid exists but runs
     * under another name.
     */
    fun isProcessRunning(pid: Int, pName: String): Boolean {
        val runningAppProcesses = (LetsApplication.instance.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses
        if (runningAppProcesses != null) {
            return runningAppProcesses.stream().filter { runningAppInfo: ActivityManager.RunningAppProcessInfo ->
                ProcessMatchPredicate(pid, pName).invoke(runningAppInfo)
            }.findFirst().isPresent
        }
        return false
    }

    /**
     * Comparing uid with this process's uid skips other apps' services with the same class name;
     * serviceName must be the fully qualified class name.
     */
    fun isServiceRunning(serviceName: String): Boolean {
        val runningServices = (LetsApplication.instance.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getRunningServices(Int.MAX_VALUE)
        val myUid = Process.myUid()
        for (serviceInfoObj in runningServices) {
            if (serviceInfoObj.uid == myUid && serviceInfoObj.service.className == serviceName) {
                return true
            }
        }
        return false
    }

    /**
     * Three outcomes: null when the process list is unavailable, an empty string when the current
     * pid is not listed, otherwise the listed process name.
     */
    fun getCurrentProcessName(): String? {
        val myPid = Process.myPid()
        val runningAppProcesses = (LetsApplication.instance.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses
        if (runningAppProcesses != null) {
            val first = runningAppProcesses.stream().filter { runningAppInfo: ActivityManager.RunningAppProcessInfo ->
                ProcessPidPredicate(myPid).invoke(runningAppInfo)
            }.findFirst()
            return if (first.isPresent) {
                first.get().processName
            } else ""
        }
        return null
    }
}
