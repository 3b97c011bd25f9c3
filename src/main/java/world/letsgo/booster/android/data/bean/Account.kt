/*
 * Holds the account record that Gson builds from JSON, with SerializedName mapping short server
 * keys such as "gid" or "edate" to properties. parseFromJson is the entry point. The other members
 * turn the parsed fields into display values: a localized level title and the milliseconds left
 * before endDate. userCurrentLevel is the exception: it reads and writes the shared
 * LetsApplication.store rather than the parsed object, converting an older integer entry into a
 * string entry on read.
 */
package world.letsgo.booster.android.data.bean

import com.google.gson.GsonBuilder

import com.google.gson.annotations.SerializedName

import app.log.Logger2

import app.logging.AppLogger

import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication

/**
 * Every parameter has a default, so Kotlin generates a no-arg constructor. Keys absent from the
 * JSON keep these defaults, so underReview stays 1 and status stays -1.
 */
data class Account(@SerializedName("gid") var gearId: String? = null,
                   @SerializedName("rid") var regId: String? = null, @SerializedName("username") var name: String? = null,
                   @SerializedName("edate") var endDate: Long = 0, @SerializedName("register_time") var registerTime: Long = 0,
                   @SerializedName("level") var userLevel: String? = null, @SerializedName("previous_level") var userPreviousLevel: String? = null,
                   @SerializedName("inviter") var inviterInfo: InviterInfo? = null, @SerializedName("purchased") var purchased: Boolean? = null,
                   @SerializedName("domain") var domainInfo: DomainInfo? = null,
                   @SerializedName("log_level") var logLevel: String? = null,
                   @SerializedName("dialog_image") var dialogImg: String? = null,
                   @SerializedName("dialog_banner") var dialogBanner: String? = null,
                   @SerializedName("auto_log") var autoLog: List<String>? = null,
                   @SerializedName("check_apps") var checkApps: List<CheckApps>? = null,
                   @SerializedName("under_review") var underReview: Int = 1,
                   @SerializedName("country") var userCountry: String? = null,
                   @SerializedName("frequent_call") var frequentCall: Int = 0,
                   @SerializedName("qrsave") var qrSaveInfo: QrSaveInfo? = null,
                   @SerializedName("is_tester") var isTester: Int = 0,
                   @SerializedName("test_end_timestamp") var testEndTimestamp: Long = 0,
                   @SerializedName("tester_version") var testerVersion: Long = 0,
                   @SerializedName("whitelist") var whitelist: List<String>? = null,
                   @SerializedName("status") var status: Int = -1, @SerializedName("error") var error: String? = null
) {

    //用户等级标题
    fun getLevelTitle(): String {
        // Both the numeric code and either capitalisation of the name match, so "3" and "Platinum"
        // both give the platinum title. Any other value, including null, gives the expired title.
        return when (userLevel) {
            "2", "standard", "Standard" -> LetsApplication.instance.resources.getString(R.string.lvl_standard)//Standard
            "3", "platinum", "Platinum" -> LetsApplication.instance.resources.getString(R.string.lvl_platinum)//Platinum
            else -> LetsApplication.instance.resources.getString(R.string.lvl_expired)
        }
    }

    //剩余时间
    val remainingTime: Long
        get() = if (endDate - registerTime > 0) endDate * 1000 - System.currentTimeMillis() else 0

    //变量修改为String类型，来存储用户的级别，原来int型的用户级别已经过时

    //变量修改为String类型，来存储用户的级别，原来的变量已经过时share_preferences_user_current_level
    var userCurrentLevel: String
        get() {
            // Converts an old integer level into the string key. For example, a stored 2 becomes
            // "standard", and 0, 1 or anything else becomes "expired".
            if (LetsApplication.store.contains("share_preferences_user_current_level")) {
                when (LetsApplication.store.getInt("share_preferences_user_current_level", 0)) {
                    2 -> LetsApplication.store.putString("share_preferences_user_current_level2", "standard")
                    3 -> LetsApplication.store.putString("share_preferences_user_current_level2", "platinum")
                    else -> LetsApplication.store.putString("share_preferences_user_current_level2", "expired")
                }
                // Removing the old key makes the conversion run once. While the old key exists,
                // each read overwrites the string key.
                LetsApplication.store.remove("share_preferences_user_current_level")
            }
            // With neither key present, the level reads as "expired".
            return LetsApplication.store.getString("share_preferences_user_current_level2", null) ?: "expired"
        }
        set(level) {
            // Writes only the string key. A leftover integer key would replace this value on the
            // next read.
            LetsApplication.store.putString("share_preferences_user_current_level2", level)
        }

    companion object {
        fun parseFromJson(json: String?): Account? {
            var account: Account? = null
            try {
                // Malformed JSON throws inside this call and is caught below, so the caller gets
                // null rather than an exception.
                account = GsonBuilder().create().fromJson(json, Account::class.java)
            } catch (e: Exception) {
                Logger2.instance.log(AppLogger.instance.formatTryCatch("Device Info Parse", e.message.toString()))
            }
            // Null when parsing failed or the input was null.
            return account
        }
    }
}
