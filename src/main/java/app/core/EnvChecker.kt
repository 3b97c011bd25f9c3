/*
 * Answers environment questions used for security checks: dual-app, emulator and root state,
 * HarmonyOS, and the Huawei display build. It also shows a dialog when the Android ID is missing
 * on a Xiaomi device. The dual-app and emulator checks delegate to detectors that return a pair.
 * Both values go to DebugLog and Logger2, and only the first is returned. The dialog's buttons
 * route to DeviceInfo, either opening MIUI privacy settings or killing the process.
 */
package app.core

import android.content.Context
import android.content.res.Resources
import android.os.Build
import app.dialog.AppDialogs
import app.format.LogFormatter2
import app.log.DebugLog
import app.log.Logger2
import app.util.RootChecker
import app.util.DualAppDetector
import app.util.EmulatorDetector
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication

object EnvChecker {
    fun isDualApp(context: Context): Boolean {
        val result = DualAppDetector.collectDualAppInfo(context)
        DebugLog.log("env", "env checkIsDualAppResult: ${result.first} ${result.second}")
        Logger2.log(LogFormatter2.format("checkIsDualAppResult: ${result.first} ${result.second}"))
        return result.first
    }

    fun isEmulator(context: Context): Boolean {
        val result = EmulatorDetector.collectEmulatorInfo(context)
        DebugLog.log("env", "env checkIsEmulatorResult: ${result.first} ${result.second}")
        Logger2.log(LogFormatter2.format("checkIsEmulatorResult: ${result.first} ${result.second}"))
        return result.first
    }

    fun isHarmonyOs(): Boolean {
        // Only Huawei or Honor brands are probed. When the system string config_os_brand is
        // absent, getIdentifier returns 0 and getString(0) throws, so the catch returns false
        // without trying BuildEx. Otherwise a true result needs the resource to equal harmony in
        // any case, or BuildEx.getOsBrand to return exactly harmony. An exception from the
        // reflection also gives false, even when the resource matched.
        return if (!DeviceInfo.isHuaweiOrHonor()) {
            false
        } else try {
            val defName = "config_os_brand"
            val resId =
                Resources.getSystem().getIdentifier(defName, "string", "android")
            val brand = LetsApplication.getContext().getString(resId)
            val res1 = "harmony".equals(brand, ignoreCase = true)
            val BuildExClass = Class.forName("com.huawei.system.BuildEx")
            val result =
                BuildExClass.getMethod("getOsBrand").invoke(BuildExClass)
            val res2 = result == "harmony"
            res1 || res2
        } catch (e: Exception) {
            false
        }
    }

    fun getDisplayVersion(): String? {
        // Returns the build display id on Huawei or Honor brands only, and null elsewhere.
        return if (!DeviceInfo.isHuaweiOrHonor()) {
            null
        } else {
            Build.DISPLAY
        }
    }

    fun isRooted(): Boolean {
        return RootChecker.isRooted()
    }

    fun showSecurityDialog(context: Context) {
        // 用于当前机器无 Android ID 的处理
        val androidId = DeviceInfo.getAndroidId()
        // getAndroidId returns an empty string on failure, and that counts as missing here. The
        // dialog then shows only when the device also passes isXiaomiDevice.
        val isAndroidIdMissing = androidId.isEmpty() || androidId.equals("0000000000000000", ignoreCase = true)
        if (!isAndroidIdMissing) return // Android ID 正常

        if (!DeviceInfo.isXiaomiDevice()) return // 非小米设备

        val title = context.getString(R.string.U1)
        val description = context.getString(R.string.N0)
        val okText = context.getString(R.string.C0)
        val cancelText = context.getString(R.string.y0)
        // The confirm button opens MIUI privacy settings, and the cancel button kills the app
        // process.
        AppDialogs.showDialog(
            title,
            description,
            okText,
            true,
            { openMiuiPrivacySettings() },
            false,
            cancelText,
            true,
            { killAppProcess() },
            false
        )
    }

    private fun killAppProcess() {
        DeviceInfo.killAppProcess()
    }

    private fun openMiuiPrivacySettings() {
        return DeviceInfo.openMiuiPrivacySettings()
    }
}
