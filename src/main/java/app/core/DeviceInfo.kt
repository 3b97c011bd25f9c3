/*
 * Collects device and app facts for the rest of the app: locale and country, brand and model
 * strings, battery and power state, APK file names and ABIs. It also opens a few system screens.
 * Most reads go through LetsApplication's context. The vendor checks and isPowerSaveMode build on
 * the brand getter, which passes Build.BRAND through urlEncodeIfNeeded, so comparisons see the
 * possibly encoded form. Failures mostly become fallback values such as an empty Android ID, the
 * model, 100 percent battery or false.
 */
package app.core

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.LocaleList
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.text.TextUtils
import app.log.DebugLog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale

object DeviceInfo {
    /**
     * True when the string resource R.string.r equals zh-cn or zh-sg, ignoring case.
     */
    val isChineseLocale: Boolean
        get() = LetsApplication.getContext().getString(R.string.r).equals("zh-cn", ignoreCase = true)
                || LetsApplication.getContext().getString(R.string.r).equals("zh-sg", ignoreCase = true)

    fun getSplitApkNames(context: Context): List<String> {
        // Returns file names, not paths: every split APK name first, then the base APK name last.
        // Any Throwable stops collection and returns what was gathered so far, so an early failure
        // gives an empty list.
        val result: MutableList<String> = mutableListOf()
        try {
            // 1. 获取包管理器
            val pm = context.packageManager
            val pkgInfo = pm.getPackageInfo(
                context.packageName,
                PackageManager.GET_SHARED_LIBRARY_FILES
            )

            // 2. splitSourceDirs 是 split apk 的绝对路径
            val split = pkgInfo.applicationInfo?.splitSourceDirs
            if (split != null) {
                for (path in split) {
                    result.add(File(path).name)
                }
            }

            // 3. 也要把主 apk 添加进来
            val basePath = pkgInfo.applicationInfo?.sourceDir
            if (basePath != null) {
                result.add(File(basePath).name)
            }
        } catch (ignore: Throwable) {
        }
        return result
    }

    fun getAndroidId(): String {
        return try {
            // A null value throws at !!. Like any other failure, it is passed to Crashlytics recordException and the
            // result is an empty string.
            Settings.System.getString(
                LetsApplication.getContext().contentResolver,
                Settings.Secure.ANDROID_ID
            )!!
        } catch (e: Exception) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e)
            } catch (t: Throwable) {
            }
            ""
        }
    }

    val locale: Locale
        get() {
            // API 24+ takes the first entry of the default LocaleList; older releases use
            // Locale.getDefault().
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList.getDefault().get(0)
            } else {
                Locale.getDefault()
            }
        }

    val countryCode: String
        get() {
            val locale = locale
            val locale_country: String? = locale.country //获取国家简称
            // A country saved under user_current_country overrides the locale's country. Otherwise
            // the locale country is passed as the default, and it may be empty.
            return LetsApplication.kv.decodeString(
                "user_current_country",
                locale_country ?: ""
            )
        }

    /**
     * 获取设备品牌名称 (Brand)
     *
     * @return 设备品牌名称字符串，例如 "Google"、"Xiaomi"；若获取失败返回 "UnknownBrand"
     */
    val brand: String
        get() {
            // The brand is URL-encoded only when it contains a space, control or non-ASCII
            // character. A brand such as Acme Phone comes back as Acme+Phone, and the brand checks
            // below compare against that form.
            return try {
                // Build.BRAND 是一个静态变量，直接获取即可
                DeviceInfo.urlEncodeIfNeeded(Build.BRAND)
            } catch (e: Exception) {
                "UnknownBrand"
            }
        }

    /**
     * 获取设备名称 (Device Name)
     *
     * 该方法兼容不同版本的 Android 系统：
     * - Android 12+ (API 31+)：直接返回设备型号 (Model)。
     * - Android 12 以下：使用蓝牙适配器获取设备名称，需要蓝牙权限。
     *
     * @return 设备名称字符串；若获取失败返回设备型号 (Model)。
     */
    val deviceName: String
        get() {
            // Android 12 及以上版本处理
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31 the raw Build.MODEL is returned, without the encoding the model
                // getter applies.
                return Build.MODEL
            }

            // Android 12 以下版本处理
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                ?: // 如果该设备没有蓝牙模块，则返回设备型号
                return Build.MODEL

            return try {
                // 尝试获取蓝牙适配器中的设备名称
                bluetoothAdapter.name ?: Build.MODEL
            } catch (ignored: RuntimeException) {
                // 获取 name 抛出异常时返回设备型号
                Build.MODEL
            } catch (ignored: Exception) {
                // 其他异常处理
                Build.MODEL
            }
        }

    /**
     * 获取设备型号 (Model)
     *
     * @return 设备型号字符串，例如 "Pixel 6"；若获取失败返回 "UnknownModel"
     */
    val model: String
        get() {
            // A model with a space is encoded here, so Pixel 6 comes back as Pixel+6.
            return try {
                // Build.MODEL 是一个静态变量，直接获取即可
                DeviceInfo.urlEncodeIfNeeded(Build.MODEL)
            } catch (e: Exception) {
                "UnknownModel"
            }
        }

    fun getMmkvLibPath(context: Context): String {
        // Returns the full path of libmmkv.so when that file exists in the native library
        // directory; otherwise it returns the directory path itself.
        var libPath = context.applicationInfo.nativeLibraryDir

        val f = File(libPath, "libmmkv.so")
        if (f.exists()) {
            libPath += "/libmmkv.so"
        }

        DebugLog.log("DeviceInfoUtils", "read mmkv lib path=($libPath)")
        return libPath
    }

    /**
     * 获取设备电量 (Battery Capacity)
     *
     * @return 电量（百分比）；若获取失败返回 100。
     */
    val batteryCapacity: Int
        get() {
            val batteryManager =
                LetsApplication.getContext().getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            if (batteryManager != null) {
                // BATTERY_PROPERTY_CAPACITY is the remaining charge as a percentage. The fallback
                // of 100 applies only when the battery service cannot be obtained.
                return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            }
            return 100
        }

    /**
     * 获取 CPU 支持的 ABI (Application Binary Interface)
     *
     * @return CPU 支持的 ABI 列表的字符串表示形式，例如：[arm64-v8a, armeabi-v7a, armeabi]
     */
    fun getSupportedAbis(): String {
        val abis = Build.SUPPORTED_ABIS
        return abis.toList().toString()
    }

    /**
     * URL 编码处理方法
     * 如果字符串包含空格、控制字符或非 ASCII 字符，则对原始字符串进行 URL 编码；否则返回去掉换行符的字符串。
     *
     * @param input 需要处理的字符串
     * @return 编码后的字符串
     */
    @Throws(UnsupportedEncodingException::class)
    fun urlEncodeIfNeeded(input: String?): String {
        // Null becomes the literal text null. A character at or below code 32 (space) or at or
        // above 127 triggers encoding, and URLEncoder writes a space as a plus sign.
        if (input == null) return "null"

        // 移除换行符
        val cleanedBrand = input.replace("\n", "")

        // 判断字符是否在可打印 ASCII 范围内
        val needEncoding = cleanedBrand.any { it.code <= 32 || it.code >= 127 }

        // Encoding is applied to the original input, not the cleaned one, so a newline comes back
        // as %0A. Unencoded results have their newlines removed.
        return if (needEncoding) {
            // 进行 URL 编码
            URLEncoder.encode(input, "UTF-8")
        } else {
            cleanedBrand
        }
    }

    fun openMiuiPrivacySettings() {
        val context = LetsApplication.getContext().applicationContext
        val intent = Intent()
        // Targets a fixed MIUI security center activity by explicit class name. NEW_TASK is
        // required because the start comes from the application context rather than an Activity.
        intent.setClassName(
            "com.miui.securitycenter",
            "com.miui.permcenter.settings.PrivacySettingsActivity"
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val isCallable = intent.resolveActivity(context.packageManager) != null
        if (isCallable) {
            try {
                context.startActivity(intent)
            } catch (ignore: Exception) {
            }
        }
    }

    fun requestIgnoreBatteryOptimization(context: Context) {
        // Asks the system to exempt this app from battery optimizations through a package: URI
        // naming this app. Below API 23, or when no activity handles the request, nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val intent = Intent()
            intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            intent.data = Uri.parse("package:" + context.packageName)
            val isCallable = intent.resolveActivity(context.packageManager) != null
            if (isCallable) {
                try {
                    context.startActivity(intent)
                } catch (ignore: Exception) {
                }
            }
        }
    }

    val isIgnoringBatteryOptimizations: Boolean
        get() {
            // Below API 23 there is no battery optimization, so true is reported. From 23, a
            // missing PowerManager yields false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val LetsApp = LetsApplication.getContext()
                val pm = LetsApp.getSystemService(Context.POWER_SERVICE) as? PowerManager
                if (pm != null) {
                    return pm.isIgnoringBatteryOptimizations(LetsApp.getPackageName())
                }
                return false
            }
            return true
        }

    fun killAppProcess() {
        // Kills the calling process at once; no lifecycle callbacks run afterwards.
        val pid = Process.myPid()
        Process.killProcess(pid)
    }

    // 是否是省电模式
    val isPowerSaveMode: Boolean
        get() {
            // 方案一：检查小米设备是否开启了省电模式
            if (isXiaomiOrRedmi) {
                try {
                    // If this vendor setting is missing, getInt throws and the Huawei and system
                    // checks run next. A readable value returns at once and is true only when it
                    // is 1.
                    val settingVal: Int = Settings.System.getInt(
                        LetsApplication.getContext().contentResolver,
                        "POWER_SAVE_MODE_OPEN"
                    )
                    return settingVal == 1
                } catch (ignore: Exception) {
                }
            }

            // 方案二：检查华为设备是否开启了智能省电模式
            if (isHuaweiOrHonor()) {
                try {
                    // Same fall-through when the setting is missing. A readable value returns at
                    // once and is true only when it is 4.
                    val settingVal: Int = Settings.System.getInt(
                        LetsApplication.getContext().contentResolver,
                        "SmartModeStatus"
                    )
                    return settingVal == 4
                } catch (ignore: Exception) {
                }
            }

            // 方案三：如果目标机型没有自己的省电模式的话，则应该检查是否开启了 Android 系统的省电模式
            val powerManager =
                LetsApplication.getContext().getSystemService(Context.POWER_SERVICE) as? PowerManager
            if (powerManager != null) {
                // Uses the Android system battery saver state when neither vendor setting applied
                // or could be read.
                return powerManager.isPowerSaveMode
            }
            return false
        }

    /* 判断各品牌 */

    val isGoogleDevice: Boolean
        get() = brand.equals("Google", ignoreCase = true)

    /**
     * These checks compare the whole brand getter value ignoring case, so a brand that needed URL
     * encoding never matches a plain name.
     */
    fun isHonorDevice(): Boolean {
        return brand.equals("Honor", ignoreCase = true)
    }

    val isHuaweiDevice: Boolean
        get() = brand.equals("Huawei", ignoreCase = true)

    fun isHuaweiOrHonor(): Boolean {
        return isHuaweiDevice || isHonorDevice()
    }

    fun isSamsungDevice(): Boolean {
        return brand.equals("Samsung", ignoreCase = true)
    }

    fun isXiaomiDevice(): Boolean {
        // Unlike the brand-equality checks, this reads the raw Build fields and matches
        // substrings. The manufacturer must contain xiaomi, and the brand must contain xiaomi or
        // redmi: manufacturer Xiaomi with brand Redmi passes.
        val manufacturer = Build.MANUFACTURER
        val brand = Build.BRAND
        return !(TextUtils.isEmpty(manufacturer) || TextUtils.isEmpty(brand)) && manufacturer.contains(
            "xiaomi", true
        ) && (brand.contains("xiaomi", true) || brand.contains("redmi", true))
    }

    val isXiaomiOrRedmi: Boolean
        get() = brand.equals("Xiaomi", ignoreCase = true) || brand.equals("Redmi", ignoreCase = true)
}
