/*
 * Groups environment checks: dual-app and emulator detection whose results are logged before being
 * returned, a HarmonyOS test, root detection delegated to RootChecker, and a dialog shown on some
 * devices. The logged checks take the Pair of flag and debug string from their detectors. They
 * write the same text to DebugLog and, formatted by AppLogger, to Logger2, and return only the
 * flag. The object holds no state, so the checks can be called in any order.
 */
package app.util

import android.content.Context
import android.content.res.Resources
import app.dialog.AppDialogs
import app.log.DebugLog
import app.log.Logger2
import app.logging.AppLogger
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication

object EnvChecks {
    fun isDualAppResultLogged(context: Context): Boolean {
        val res = DualAppDetector.collectDualAppInfo(context)
        DebugLog.log("env", "env checkIsDualAppResult: ${res.first} ${res.second}")
        val log =
            AppLogger.formatGeneralOperate(
                "checkIsDualAppResult: ${res.first} ${res.second}",
            )
        Logger2.log(log)
        return res.first
    }

    fun isEmulatorResultLogged(context: Context): Boolean {
        val res = EmulatorDetector.collectEmulatorInfo(context)
        DebugLog.log("env", "env checkIsEmulatorResult: ${res.first} ${res.second}")
        val log =
            AppLogger.formatGeneralOperate(
                "checkIsEmulatorResult: ${res.first} ${res.second}",
            )
        Logger2.log(log)
        return res.first
    }

    fun isHarmonyOs(): Boolean {
        // Only devices accepted by DeviceUtils.isHonorOrHuawei are probed. On any other device the
        // result is false with no reflection.
        val isHuaweiDevice = DeviceUtils.isHonorOrHuawei()
        val isHarmonyOS =
            if (!isHuaweiDevice) {
                false
            } else {
                try {
                    val systemResourcesObj = Resources.getSystem()
                    // getIdentifier returns 0 when config_os_brand is absent; getString(0) then
                    // throws Resources.NotFoundException, which the catch turns into false.
                    val resourceId =
                        systemResourcesObj.getIdentifier(
                            "config_os_brand",
                            "string",
                            "android",
                        )
                    val configOsBrand =
                        LetsApplication.appContext().getString(resourceId).equals("harmony", true)
                    val clazz = Class.forName("com.huawei.system.BuildEx")
                    val method = clazz.getMethod("getOsBrand")
                    // getOsBrand is invoked with the Class object as receiver, which suffices for
                    // a static method because the receiver is ignored.
                    val osBrand = method.invoke(clazz)
                    val getOsBrandHarmony = osBrand?.equals("harmony") ?: false
                    // Both lookups sit in one try, so an exception from the BuildEx reflection
                    // returns false even when configOsBrand already matched.
                    configOsBrand || getOsBrandHarmony
                } catch (e: Exception) {
                    false
                }
            }
        return isHarmonyOS
    }

    fun showMiuiDialogIfNeeded(context: Context) {
        val androidId = DeviceUtils.getAndroidId()
        // The dialog shows only if the android id is null, empty or matches the fixed string, and
        // only on devices DeviceUtils.isXiaomi accepts.
        if (androidId == null || androidId.isEmpty() || androidId.equals("0000000000000000", true)) {
            // The device check runs only after the id check, so for devices with a usable id it is
            // never reached.
            if (!DeviceUtils.isXiaomi()) {
                return
            }
            AppDialogs.showConfirmDialog(
                context.getString(R.string.dialog_title_login_fail),
                context.getString(R.string.dialog_content_miui),
                context.getString(R.string.dialog_btn_confirm),
                true,
                DialogConfirmAction,
                context.getString(R.string.dialog_btn_cancel),
                true,
                DialogCancelAction,
            )
        }
    }

    /**
     * Delegates directly with no logging, unlike the dual-app and emulator checks above.
     */
    fun isRooted(): Boolean = RootChecker.isRooted()

    /**
     * These singleton actions hold no reference to the caller's context. Confirm opens privacy
     * settings, and cancel calls DeviceUtils.killProcess.
     */
    private object DialogConfirmAction : () -> Unit {
        override fun invoke() {
            DeviceUtils.openPrivacySettings()
        }
    }

    private object DialogCancelAction : () -> Unit {
        override fun invoke() {
            DeviceUtils.killProcess()
        }
    }
}
