/*
 * Asks ActivityManager whether a given process or one of this app's services is running, and looks
 * up the current process name.
 */
package app.core

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import android.os.Process
import world.letsgo.booster.android.application.LetsApplication

object ProcessHelper {
    fun isProcessRunning(pid: Int, pName: String): Boolean {
        val am: ActivityManager = LetsApplication.instance.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcessInfo: List<RunningAppProcessInfo>? = am.runningAppProcesses
        return if (null != runningAppProcessInfo) {
            runningAppProcessInfo.stream().filter {
                // A process counts only when both pid and name match, so a reused pid under
                // another name returns false.
                it.pid == pid && it.processName == pName
            }.findFirst().isPresent
        } else false
    }

    fun isServiceRunning(serviceName: String): Boolean {
        val manager = LetsApplication.instance.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val serviceInfos = manager.getRunningServices(Int.MAX_VALUE)
        val myUid = Process.myUid()
        for (runningServiceInfo in serviceInfos) {
            // Matching the uid limits the check to services running as this app, and serviceName
            // must be the fully qualified class name.
            if (runningServiceInfo.uid == myUid && runningServiceInfo.service.className == serviceName) {
                return true
            }
        }
        return false
    }

    fun getCurrentProcessName(): String? {
        val pid = Process.myPid()
        val manager = LetsApplication.instance.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningProcesses = manager.runningAppProcesses
        if (null != runningProcesses) {
            val optional = runningProcesses.stream().filter { it.pid == pid }.findFirst()
            // Returns an empty string when the list has no entry for this pid, and null only when
            // ActivityManager returns no list at all.
            return if (optional.isPresent) optional.get().processName else ""
        }
        return null
    }
}
