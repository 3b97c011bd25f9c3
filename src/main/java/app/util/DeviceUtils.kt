/*
 * Answers device questions from Build fields, system settings, system services and the getprop
 * command, and opens a few system screens. Most methods reach the system through
 * LetsApplication.instance, so the application must be initialized first. Brand checks compare
 * against getBrand, which runs Build.BRAND through sanitizeValue, so a brand with spaces is
 * compared in its URL-encoded form. The launchers check resolveActivity before startActivity and
 * swallow failures, so they do nothing where the screen is missing.
 */
package app.util

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.LocaleList
import android.os.PowerManager
import android.os.Process
import android.provider.Settings

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URLEncoder
import java.util.Locale

import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication

import com.google.firebase.crashlytics.FirebaseCrashlytics

object DeviceUtils {

    val instance: DeviceUtils
        get() = this

    /**
     * Both raw, unsanitized fields must contain the token, ignoring case; a null or empty value in
     * either gives false.
     */
    fun isXiaomi(): Boolean{
        val manufacturer = Build.MANUFACTURER
        val brand = Build.BRAND
        return if (manufacturer.isNullOrEmpty() || brand.isNullOrEmpty()) {
            false
        } else {
            manufacturer.contains("xiaomi", true)
                    && brand.contains("xiaomi", true)
        }
    }

    /**
     * A failure is reported to Crashlytics, with the report itself wrapped in runCatching, and the
     * caller gets an empty string.
     */
    fun getAndroidId(): String{
        return try {
            Settings.System.getString(LetsApplication.instance.contentResolver, Settings.Secure.ANDROID_ID)
        }catch (e: Exception){
            runCatching { FirebaseCrashlytics.getInstance().recordException(e) }
            ""
        }
    }

    /**
     * Follows the loaded language_code resource, not getLocale.
     */
    fun isChineseLocale(): Boolean{
        return LetsApplication.instance.getString(R.string.language_code)
            .equals("zh_cn", true)
    }

    fun getLocale(): Locale{
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList.getDefault().get(0)
        }
        else {
            Locale.getDefault()
        }
    }

    /**
     * 예를들면 US, CN, KR
     */
    fun getUserCountry(): String{

        // A saved value under user_current_country wins; otherwise the locale country is used, or
        // an empty string when there is none.
        val localeCountry = getLocale().country ?: ""

        // 저장된 값이 있으면 그 값을 사용한다.
        val storeCountry = LetsApplication.store.getString("user_current_country", localeCountry)

        return storeCountry ?: localeCountry
    }

    fun isHuawei(): Boolean{
        return getBrand().equals("Huawei", true);
    }

    fun isHonor(): Boolean{
        return getBrand().equals("Honor", true);
    }

    fun isHonorOrHuawei(): Boolean{
        return isHuawei() || isHonor();
    }

    fun isXiaomiFamily(): Boolean{
        return getBrand().equals("Xiaomi", true) || getBrand().equals("Redmi", true);
    }

    /**
     * 안드로이드 기기의 제조사 정보를 가져오는 함수
     * @return String 기기 제조사 이름 (예: "samsung", "LGE", "Google" 등)
     */
    fun getBrand(): String {
        // A null brand becomes the literal "null" via sanitizeValue.
        return try {
            val rawString = Build.BRAND
            sanitizeValue(rawString)
        } catch (e: Exception) {
            "UnknownBrand"
        }
    }

    /**
     * 안드로이드 기기의 모델명 정보를 가져오는 함수
     * @return String 기기 모델명 (예: "SM-S908N", "LM-V510N", "Pixel 7" 등)
     */
    fun getModel(): String {
        // For example, a model "Model 5" contains a space, so it comes back as "Model+5".
        return try {
            val rawString = Build.MODEL
            sanitizeValue(rawString)
        } catch (e: Exception) {
            "UnknownModel"
        }
    }

    /**
     * Returns unsanitized text. Below S it prefers the Bluetooth adapter name, falling back to
     * Build.MODEL when there is no adapter, the name is null or reading it throws. On S and above,
     * where the adapter name needs a runtime permission, only the model is used.
     */
    fun getDeviceName(): String{
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            return Build.MODEL
        }else{
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                ?: return Build.MODEL

            return try {
                bluetoothAdapter.name
            }
            catch (e: RuntimeException) {
                Build.MODEL
            }
            catch (e: Exception ) {
                Build.MODEL
            } ?: Build.MODEL
        }
    }

    // 백그라운드에서 전력 사용을 절약하는 절전모드 구동여부를 리턴한다.
    fun isPowerSaveMode(): Boolean{
        // A brand-specific check returns as soon as its setting is read, even when the result is
        // false. getInt throws for a missing key, and the empty catch falls through to the next
        // check and finally to PowerManager.
        if (isXiaomiFamily()) {
            try {
                return Settings.System.getInt(
                    LetsApplication.instance.contentResolver,
                    "POWER_SAVE_MODE_OPEN"
                ) == 1
            } catch (_: Exception) {

            }
        }

        if (isHonorOrHuawei()) {
            try {
                // Only the value 4 counts as power-save mode here.
                return Settings.System.getInt(
                    LetsApplication.instance.contentResolver,
                    "SmartModeStatus"
                ) == 4
            } catch (_: Exception) {

            }
        }

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val powerManager =
                LetsApplication.instance.getSystemService(Context.POWER_SERVICE) as? PowerManager
            powerManager?.isPowerSaveMode ?: false
        } else {
            false
        }
    }

    //안드로이드 시스템 업데이트 버전정보를 가져온다.
    fun getSystemBuildVersion(): String?{
        return DeviceUtils.getSystemProperty("ro.system.build.version.incremental");
    }

    // 안드로이드 배터리 레벨을 가져오는 함수 (0~100%)
    fun getBatteryLevel(): Int {
        // An unknown level, below LOLLIPOP or with no BatteryManager, reads as 100.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val batteryManager = LetsApplication.instance.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: 100
        } else {
            100
        }
    }

    fun isLargeScreen(context: Context): Boolean{
        // The mask keeps only the size bits, so both LARGE and XLARGE count.
        val screenSize = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    //MIUI 보안센터의 개인정보 설정 화면을 연다.
    fun openPrivacySettings() {
        val securityCenterIntent = Intent()
        securityCenterIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.settings.PrivacySettingsActivity")
        // NEW_TASK is required because the start comes from the application context.
        securityCenterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val appContext = LetsApplication.instance.applicationContext
        val resolveInfo = securityCenterIntent.resolveActivity(appContext.packageManager)
        resolveInfo?.run {
            try {
                appContext.startActivity(securityCenterIntent)
            }catch (e: Exception){}
        }
    }

    /**
     * 안드로이드 시스템에 저장되있는 값을 읽어들인다.
     */
    fun getSystemProperty(propName: String): String? {
        var reader: BufferedReader? = null;
        var process: java.lang.Process? = null
        try {
            // getprop runs with the name appended unquoted. Only the first output line is
            // returned, and an IOException gives null.
            process = Runtime.getRuntime().exec("getprop $propName")
            reader = BufferedReader(InputStreamReader(process.inputStream), 1024)
            val line: String = reader.readLine()
            return line
        } catch (ex: IOException) {
        } finally {
            // Runs on every path, so neither the stream nor the shell process outlives the call.
            reader?.close()
            process?.destroy()
        }

        // 읽기에 실패하면 null을 반환한다.
        return null
    }

    //기기에서 문자열을 읽어 들일 때 간혹 정상적이지 않은 문자가 들어가 있는 경우가 있다.
    fun sanitizeValue(input: String?): String {
        // Example: "Model A\n" drops the newline to "Model A", but the space (code 32) is
        // anomalous, so the original input is encoded to "Model+A%0A". Printable ASCII such as
        // "ABC-123" returns unchanged.
        if (input == null) {
            return "null"
        }

        // 줄바꿈 처리
        val multiStrings = input.replace("\n","")

        // 비정상적인 문자가 포함되었는지 여부파악
        val containCharArray = multiStrings.toCharArray()
        var containAnomalyCode = false
        for (char in containCharArray) {
            if (char.code <= 32 || char.code >= 127) {
                containAnomalyCode = true
                break
            }
        }

        // 비정상적인 문자가 없으면 그대로 반환
        if (containAnomalyCode == false) {
            return multiStrings
        }

        // URL 인코딩으로 특수문자 변환
        val encoded = URLEncoder.encode(input, "UTF-8")
        return encoded
    }

    fun requestIgnoreBatteryOptimization(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val intent = Intent()
            val packageName = context.packageName
            intent.action =
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            // The package: URI scopes the request to this app; below M nothing happens.
            intent.data = Uri.parse("package:$packageName")
            val resolveInfo = intent.resolveActivity(context.packageManager)
            resolveInfo?.run {
                try {
                    context.startActivity(intent)
                }catch (e: Exception){}
            }
        }
    }

    fun killProcess(){
        // Ends this app's own process at once, so code after the call never runs.
        Process.killProcess(Process.myPid())
    }

    fun isBatteryOptimizationIgnored(): Boolean {
        // True below M, where no battery optimization exists; false on M and above when
        // PowerManager is unavailable.
        var ignored = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val pm = LetsApplication.instance.getSystemService(Context.POWER_SERVICE) as? PowerManager
            ignored = pm?.isIgnoringBatteryOptimizations(LetsApplication.instance.packageName) ?: false
        }

        return ignored
    }
}
