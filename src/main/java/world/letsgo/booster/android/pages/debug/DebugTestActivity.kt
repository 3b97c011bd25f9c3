/*
 * Hosts a developer test screen whose buttons drive memory tests, forced crashes and errors, cache
 * clearing, a test request, a test notification and simulated AppsFlyer attribution results.
 * onCreate inflates the binding, labels the build by matching the local signing fingerprint
 * against two known values, then calls bindClickListeners, which needs the binding set first.
 * Attribution buttons parse fixed JSON payloads with Gson and hand them straight to an
 * AppsFlyerListener, so the app's attribution handling runs without the SDK delivering data.
 */
package world.letsgo.booster.android.pages.debug

import app.account.api.ApiAgentManager
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.appsflyer.AppsFlyerConversionListener
import api.ApiService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import databinding.ActivityDebugTestBinding
import java.security.MessageDigest
import java.util.Locale
import app.log.Logger2
import memory.MemoryTester
import app.util.NotificationHelper
import world.letsgo.booster.android.application.AppsFlyerListener
import world.letsgo.booster.android.application.LetsApplication

/**
 * The suppression covers the deprecated GET_SIGNATURES flag and PackageInfo.signatures used in
 * getApkSignature.
 */
@Suppress("DEPRECATION")
class DebugTestActivity : AppCompatActivity() {

    /**
     * Null until onCreate inflates it; later uses go through a null check or the early return in
     * bindClickListeners.
     */
    var binding: ActivityDebugTestBinding? = null

    /**
     * The same instance receives every simulated callback for the life of the activity.
     */
    private val conversionListener: AppsFlyerConversionListener = AppsFlyerListener()

    /**
     * The organic payload is minimal: status, message, install time and first-launch flag, with no
     * campaign or referrer fields.
     */
    var DEBUG_MOCK_ORGANIC = """{
    "install_time": "2028-11-04 19:45:57.565",
    "af_status": "Organic",
    "af_message": "organic install",
    "is_first_launch": true
}"""
    /**
     * The three non-organic payloads share the same keys and values except campaign and
     * http_referrer, so each button varies only the campaign name, or its absence, and the
     * referrer.
     */
    var DEBUG_MOCK_NON_ORGANIC_GOOGLE = """{
    "redirect_response_data": null,
    "adgroup_id": null,
    "engmnt_source": null,
    "retargeting_conversion_type": "none",
    "is_incentivized": "false",
    "orig_cost": "0.0",
    "is_first_launch": true,
    "af_click_lookback": "7d",
    "CB_preload_equal_priority_enabled": false,
    "af_cpi": null,
    "iscache": true,
    "click_time": "2028-12-04 11:27:00.786",
    "is_branded_link": null,
    "match_type": "id_matching",
    "adset": null,
    "campaign_id": null,
    "af_pmod_lookback_window": "30m",
    "install_time": "2028-12-04 11:46:07.037",
    "media_source": "unknown",
    "agency": null,
    "advertising_id": "####################",
    "af_siteid": null,
    "af_status": "Non-organic",
    "af_sub1": null,
    "cost_cents_USD": "0",
    "af_sub5": null,
    "af_sub4": null,
    "af_sub3": null,
    "af_sub2": null,
    "adset_id": null,
    "esp_name": null,
    "campaign": "AF-Test001",
    "http_referrer": "www.google.com",
    "is_universal_link": null,
    "is_retargeting": "false",
    "adgroup": null
}"""
    /**
     * Same as the payload above but with campaign null, the case where attribution carries no
     * campaign name.
     */
    var DEBUG_MOCK_NON_ORGANIC_NO_CAMPAIGN = """{
    "redirect_response_data": null,
    "adgroup_id": null,
    "engmnt_source": null,
    "retargeting_conversion_type": "none",
    "is_incentivized": "false",
    "orig_cost": "0.0",
    "is_first_launch": true,
    "af_click_lookback": "7d",
    "CB_preload_equal_priority_enabled": false,
    "af_cpi": null,
    "iscache": true,
    "click_time": "2028-12-04 11:27:00.786",
    "is_branded_link": null,
    "match_type": "id_matching",
    "adset": null,
    "campaign_id": null,
    "af_pmod_lookback_window": "30m",
    "install_time": "2028-12-04 11:46:07.037",
    "media_source": "unknown",
    "agency": null,
    "advertising_id": "####################",
    "af_siteid": null,
    "af_status": "Non-organic",
    "af_sub1": null,
    "cost_cents_USD": "0",
    "af_sub5": null,
    "af_sub4": null,
    "af_sub3": null,
    "af_sub2": null,
    "adset_id": null,
    "esp_name": null,
    "campaign": null,
    "http_referrer": "www.facebook.com",
    "is_universal_link": null,
    "is_retargeting": "false",
    "adgroup": null
}"""
    /**
     * Differs from the no-campaign payload only by carrying a campaign value.
     */
    var DEBUG_MOCK_NON_ORGANIC_FACEBOOK = """{
    "redirect_response_data": null,
    "adgroup_id": null,
    "engmnt_source": null,
    "retargeting_conversion_type": "none",
    "is_incentivized": "false",
    "orig_cost": "0.0",
    "is_first_launch": true,
    "af_click_lookback": "7d",
    "CB_preload_equal_priority_enabled": false,
    "af_cpi": null,
    "iscache": true,
    "click_time": "2028-12-04 11:27:00.786",
    "is_branded_link": null,
    "match_type": "id_matching",
    "adset": null,
    "campaign_id": null,
    "af_pmod_lookback_window": "30m",
    "install_time": "2028-12-04 11:46:07.037",
    "media_source": "unknown",
    "agency": null,
    "advertising_id": "####################",
    "af_siteid": null,
    "af_status": "Non-organic",
    "af_sub1": null,
    "cost_cents_USD": "0",
    "af_sub5": null,
    "af_sub4": null,
    "af_sub3": null,
    "af_sub2": null,
    "adset_id": null,
    "esp_name": null,
    "campaign": "AF-Test002",
    "http_referrer": "www.facebook.com",
    "is_universal_link": null,
    "is_retargeting": "false",
    "adgroup": null
}"""

    /**
     * Three nested calls add distinct frames to the stack trace; the RuntimeException is uncaught
     * on the main thread, so the process terminates.
     */
    fun triggerCrash() {
        crashInternal()
    }

    fun crashInternal() {
        throwCrash()
    }

    fun throwCrash() {
        throw RuntimeException("[TEST]::[Intentional Crash in UI Thread]")
    }

    /**
     * Reads the amount for the memory test: an empty field or a null binding gives 5, "12" gives
     * 12, and text that is not a whole number makes toLong throw NumberFormatException.
     */
    fun getMemoryValue(): Long {

        val value = binding?.etMemorySize?.text
        val value2 = if (value.isNullOrEmpty()) {
            5L
        } else {
            value.toString().toLong()
        }
        return value2


    }

    /**
     * Builds a colon-separated uppercase MD5 fingerprint of the first signing certificate; missing
     * package info, no signatures or any exception gives null.
     */
    fun getApkSignature(): String? {
        try {
            val info = packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNATURES
            )
            if (info == null || info.signatures == null) {
                return null
            }

            val md = MessageDigest.getInstance("MD5")
            val sigs = info.signatures
            if (sigs != null && sigs.isNotEmpty()) {
                md.update(sigs[0].toByteArray())
                val digest = md.digest()
                val sb = StringBuilder()
                for (b in digest) {
                    // Masking with 0xff turns a signed byte into 0..255, so byte -1 becomes 255
                    // and prints as FF instead of a sign-extended value.
                    val hex = b.toInt() and 0xff
                    // Single-digit values get a leading zero so each byte takes two characters,
                    // e.g. 10 becomes "a", padded and uppercased to "0A".
                    if (Integer.toHexString(hex).length == 1) {
                        sb.append('0')
                    }
                    sb.append(Integer.toHexString(hex).uppercase(Locale.ROOT)).append(":")
                }
                // Drops the trailing colon; a 16-byte digest gives 16 pairs and 15 colons, 47
                // characters.
                return if (sb.isNotEmpty()) sb.substring(0, sb.length - 1) else null
            }
            return null
        } catch (e: Exception) {
            return null
        }
    }

    // Debug: Parse mock conversion data.
    fun parseConversionData(jsonData: String): Map<String, Any> {
        // The anonymous TypeToken keeps the Map generic type at runtime; malformed JSON throws
        // from Gson and is not caught here.
        return Gson().fromJson<Map<String, Any>>(jsonData, object : TypeToken<Map<String, Any>>() {}.type)
    }

    /**
     * The early return leaves every button without a listener if this runs before onCreate sets
     * the binding.
     */
    fun bindClickListeners() {
        val binding = this.binding ?: return

        binding.btnAddMemory.setOnClickListener {
            val value = getMemoryValue()
            Logger2.log("", "增加内存大小：$value")
            MemoryTester.getInstance().addMemory(value)
        }

        binding.btnMemoryToNull.setOnClickListener {
            Toast.makeText(this, "Memory Value To Null", Toast.LENGTH_LONG).show()
            MemoryTester.getInstance().clearMemoryValue()
        }

        binding.btnMemoryGc.setOnClickListener {
            Toast.makeText(this, "Memory GC", Toast.LENGTH_LONG).show()
            MemoryTester.getInstance().runGc()
        }

        binding.btnDumpMemory.setOnClickListener { MemoryTester.getInstance().dumpMemory() }
        binding.btnCrash.setOnClickListener { triggerCrash() }

        binding.btnTriggerError.setOnClickListener {
            // Blank or non-numeric input silently does nothing; only values below 5, negatives
            // included, reach triggerError.
            val value2 = binding.etErrorType.text.toString().toLongOrNull() ?: return@setOnClickListener
            if (value2 >= 5L) {
                Toast.makeText(this, " Error Type Error", Toast.LENGTH_LONG).show()
            } else {
                MemoryTester.getInstance().triggerError(value2)
            }
        }

        binding.btnGetApkSignature.setOnClickListener {
            // With no agent set or a null signature, the text view keeps its previous content.
            val agent = ApiAgentManager.apiAgent
            val sign = agent?.internalGetApkSignature()
            if (sign != null) {
                binding.tvApkSignature.setText(sign)
            }
        }

        binding.btnAfNonOrganicGoogle.setOnClickListener {
            val conversionData = parseConversionData(DEBUG_MOCK_NON_ORGANIC_GOOGLE)
            // Passing a parsed map to onConversionDataSuccess reproduces the SDK's success
            // callback with fixed data.
            conversionListener.onConversionDataSuccess(conversionData)
        }

        binding.btnAfNonOrganicFacebook.setOnClickListener {
            val conversionData = parseConversionData(DEBUG_MOCK_NON_ORGANIC_FACEBOOK)
            conversionListener.onConversionDataSuccess(conversionData)
        }

        binding.btnAfNonOrganicNoCampaign.setOnClickListener {
            val conversionData = parseConversionData(DEBUG_MOCK_NON_ORGANIC_NO_CAMPAIGN)
            conversionListener.onConversionDataSuccess(conversionData)
        }

        binding.btnAfOrganic.setOnClickListener {
            val conversionData = parseConversionData(DEBUG_MOCK_ORGANIC)
            conversionListener.onConversionDataSuccess(conversionData)
        }

        binding.btnAfFail.setOnClickListener {
            // Exercises the failure callback with a fixed message.
            conversionListener.onConversionDataFail("Test AF Fail")
        }

        binding.btnClearCache.setOnClickListener {
            // All three clearing calls run in sequence on the main thread, with no confirmation
            // shown.
            LetsApplication.getStore().clearMemoryCache()
            LetsApplication.getStore().clear()
            LetsApplication.getStore().clearAll()
        }

        binding.btnTestRequest.setOnClickListener {
            // Result and error are both discarded; supplying an error consumer keeps a failed
            // request from going to RxJava's global error handler, which by default crashes the
            // app.
            ApiService()
                .fetch("", "")
                .subscribe(IgnoreStringConsumer, IgnoreThrowableConsumer)
        }

        binding.btnTestNotification.setOnClickListener {
            // Ids fall in 0..99; for id 42 the title is Title=42, the body Body=42 and the last
            // argument "1042".
            val notificationId = kotlin.random.Random.nextInt(100)
            NotificationHelper.showNotification(
                this,
                notificationId,
                "Title=$notificationId",
                "Body=$notificationId",
                "www.google.com",
                (notificationId + 1000).toString()
            )
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        binding = ActivityDebugTestBinding.inflate(layoutInflater)
        setContentView(binding?.root)

        // 设置文字
        val signature = getApkSignature()
        // A null signature or any value other than the two listed fingerprints labels the build
        // unknown.
        binding?.tvSignatureType?.let { textView ->
            textView.text = when (signature) {
                "12:36:E3:23:C7:27:F2:78:14:4C:6E:0D:6D:97:14:AE" -> "APK signature type: local"
                "F7:CA:E5:93:34:4D:91:71:97:D0:AD:C8:A6:61:DF:A9" -> "APK signature type: google-play"
                else -> "APK signature type: unknown"
            }
        }

        bindClickListeners()
    }
}
