/*
 * Works out how the app was launched and caches that answer in the key-value store. A cached code
 * wins. Otherwise the checks run in a fixed order: fresh install, then device id change, then
 * upgrade, with cold start as the fallback. The first two checks have side effects: they wipe
 * files and the store through clearAppData. So the order and the short-circuit decide what
 * survives.
 */
package app.install

import app.core.AppVersion
import app.core.DeviceInfo
import app.log.LogWriter
import com.google.firebase.analytics.FirebaseAnalytics
import world.letsgo.booster.android.application.LetsApplication
import java.io.File

class InstallTypeManager {

    fun resolveInstallType(): LaunchType {
        // -1 means no code has been cached yet. Example: a stored 2 returns COPY_INSTALL without
        // rerunning any check.
        val rememberOpenType = LetsApplication.kv.decodeInt("Installation-App-Type", -1)

        LogWriter.log(
            TAG_INSTALL,
            "localCache rememberOpenType=$rememberOpenType"
        )

        // Stored codes: 0 new install, 2 copy install, 3 upgrade
        if (rememberOpenType != -1) {
            return when (rememberOpenType) {
                0 -> LaunchType.NEW_INSTALL
                2 -> LaunchType.COPY_INSTALL
                3 -> LaunchType.UPGRADE
                else -> LaunchType.COLD_START
            }
        }

        // The `when` stops at the first true check. A fresh install therefore never reaches
        // isDeviceIdChanged, whose cached id the fresh-install wipe may already have erased.
        val installType = when {
            isFreshInstall() -> LaunchType.NEW_INSTALL
            isDeviceIdChanged() -> LaunchType.COPY_INSTALL
            isUpgraded() -> LaunchType.UPGRADE
            else -> LaunchType.COLD_START
        }

        // Cold start is never cached, so later calls keep re-detecting it. The write comes after
        // the checks, so a wipe they trigger doesn't erase it.
        if (installType != LaunchType.COLD_START) {
            LetsApplication.kv.encode("Installation-App-Type", installType.code)
        }

        LogWriter.log(TAG_INSTALL, "Current InstallType=$installType")
        return installType
    }

    fun isDeviceIdChanged(): Boolean {
        // A null cached id means no id was ever stored. That counts as unchanged.
        val cachedDeviceId = LetsApplication.kv.decodeString("Register-Device-ID", null)
        val currentDeviceId = DeviceInfo.getAndroidId()

        // A mismatch wipes app data, including analytics, before returning true.
        if (cachedDeviceId != null && cachedDeviceId != currentDeviceId) {
            LogWriter.log(TAG_INSTALL, "current device id changed")
            clearAppData()
            return true
        }
        return false
    }

    fun isFreshInstall(): Boolean {
        val app = LetsApplication.instance
        val hadGid = app.getGid() != 0L

        LogWriter.log(TAG_INSTALL, "localCacheHadGid=$hadGid")

        // A zero gid means a fresh install. Data is wiped but the analytics call is skipped.
        if (!hadGid) {
            clearAppData(false)
        }

        return !hadGid
    }

    fun isUpgraded(): Boolean {
        val app = LetsApplication.instance
        val lastVersionCode = LetsApplication.kv.decodeInt(
            "current_app_version_code",
            0
        )
        // A stored 0, the default when nothing is stored, reads as not upgraded. Example: stored
        // 40 with current 41 gives true, while equal or higher stored codes give false. Nothing
        // here writes the new code.
        val hadUpgraded = lastVersionCode != 0 &&
                lastVersionCode < AppVersion.getVersionCode(app)

        LogWriter.log(TAG_INSTALL, "Current Device hadUpgraded=$hadUpgraded")
        return hadUpgraded
    }

    /**
     * Steps run in this order: delete two directories under filesDir, optionally call the
     * analytics instance, reset gid and rid to 0, snapshot the device flags, wipe the store, then
     * restore the flags.
     */
    fun clearAppData(clearAnalytics: Boolean = true) {
        LogWriter.log(TAG_INSTALL, "Clear App Data")
        val app = LetsApplication.instance
        val filesDir = app.filesDir

        val deleteApiAgentFileResult =
            deleteRecursively(File(filesDir, "sfnyt"))
        val deleteFalconDirResult =
            deleteRecursively(File(filesDir, "dnbyv"))

        if (clearAnalytics) {
            FirebaseAnalytics.getInstance(app).c()
        }

        app.setGid(0L)
        app.setRid(0L)

        // Device flags survive the wipe below
        val isEmulator = if (LetsApplication.kv.contains("DeviceIsEmulator"))
            LetsApplication.kv.decodeBool("DeviceIsEmulator", false)
        else null

        val isRoot = if (LetsApplication.kv.contains("DeviceIsRoot"))
            LetsApplication.kv.decodeBool("DeviceIsRoot", false)
        else null

        // Any exception from the three clearing calls is swallowed, so the flag restore below
        // still runs.
        runCatching {
            LetsApplication.kv.clearMemoryCache()
            LetsApplication.kv.clear()
            LetsApplication.kv.clearAll()
        }

        if (isEmulator != null) {
            LetsApplication.kv.encode("DeviceIsEmulator", isEmulator)
        }
        if (isRoot != null) {
            LetsApplication.kv.encode("DeviceIsRoot", isRoot)
        }

        // The deletion results are only logged, never returned or acted on.
        LogWriter.log(
            TAG_INSTALL,
            "Clear App deleteApiAgentFileResult=$deleteApiAgentFileResult, " +
                    "deleteFalconDirResult=$deleteFalconDirResult"
        )
    }

    /**
     * Works depth-first, children before the directory itself. It returns false at the first child
     * that fails, leaving the remaining siblings and all parents in place. A null child list skips
     * to the delete, and a missing file returns false.
     */
    fun deleteRecursively(file: File): Boolean {
        if (file.isDirectory) {
            file.list()?.forEach { child ->
                if (!deleteRecursively(File(file, child))) return false
            }
        }
        return file.delete()
    }

    companion object {
        private const val TAG_INSTALL = "AppInstallation"
    }
}
