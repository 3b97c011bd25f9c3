/*
 * Sends a one-time install analytics event guarded by a key-value flag, and separately collects
 * device environment checks, logs them, stores combined emulator and root flags in the key-value
 * store and reports them as analytics events. The stored DeviceIsEmulator and DeviceIsRoot values
 * are the ones InstallTypeManager.clearAppData carries across its store wipe.
 */
package app.install

import android.content.Context
import android.os.Build
import app.core.EnvChecker
import app.format.LogFormatter2
import app.log.LogWriter
import analytics.EventParams
import analytics.logWithCommon
import world.letsgo.booster.android.application.LetsApplication

class InstallEventReporter {

    fun reportInstallOnce() {
        // The event fires only while the flag is unset. The install time is written before the
        // event is sent.
        if (!LetsApplication.kv.decodeBool("had_trigger_install_event", false)) {
            LetsApplication.kv.encode("first_install_app_time", System.currentTimeMillis())
            EventParams().apply {
                put("Time", 0L)
                put("Returner", false)
            }.logWithCommon(3, "Installed")
            // The flag is written after the event call, so an exception thrown there leaves the
            // flag unset and the next call tries again.
            LetsApplication.kv.encode("had_trigger_install_event", true)
        }
    }

    fun reportDeviceInfo(context: Context) {
        val isHarmonyOs = EnvChecker.isHarmonyOs()
        val isVirtualEnv = EnvChecker.isDualApp(context)
        val isEmulatorEnv = EnvChecker.isEmulator(context)
        val isRoot = EnvChecker.isRooted()

        LogWriter.log(
            LogFormatter2.format(
                "Current Device " +
                        "isHarmonyOS=$isHarmonyOs, " +
                        "isVirtualEnv=$isVirtualEnv, " +
                        "isEmulatorEnv=$isEmulatorEnv, " +
                        "isRoot=$isRoot"
            )
        )

        LetsApplication.kv.apply {
            // The stored emulator flag is true for either an emulator or a dual-app environment,
            // so the two cases can't be told apart from this key later.
            encode("DeviceIsEmulator", isEmulatorEnv || isVirtualEnv)
            encode("DeviceIsRoot", isRoot)
        }

        EventParams().apply {
            put("fileDir", context.filesDir.toString())
            put("Brand", Build.BRAND)
            put("Model", Build.MODEL)
            put("SystemV", Build.VERSION.RELEASE)
            put("phoneDevice", Build.DEVICE)
        }.logWithCommon(3, "UserDeviceInfo")

        EventParams().apply {
            // The result is sent as the strings "True" or "False", not as a boolean.
            put("Result", if (isVirtualEnv) "True" else "False")
        }.logWithCommon(3, "Check_Avater_Request")

        EventParams().apply {
            put("Result", if (isEmulatorEnv) "True" else "False")
        }.logWithCommon(3, "Check_Simulator_Request")
    }
}
