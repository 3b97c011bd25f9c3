/*
 * Connects once to the Play install referrer service and records the setup result as an
 * "attribution_playinstall" analytics event. On an OK result it reads the referrer details,
 * serializes them to JSON and reports them through DeviceAttrOperate as a GOOGLE_ATTR attribute.
 * connect() builds a new client and stores it in installReferrerClient, which the listener
 * callbacks read back later. After setup finishes, endConnection() runs in a finally block, so the
 * client is released whether the reporting succeeds or throws. A disconnect only sends an
 * analytics event.
 */
package world.letsgo.booster.android.application

import android.content.Context
import analytics.AnalyticsEvents
import analytics.EventParams
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.log.Logger2

// Create a helper function to establish connection to Google Play Store
class GoogleInstallReferrerHelper(private val context: Context) {
    //安装引荐客户端
    private var installReferrerClient: InstallReferrerClient? = null

    // establish connection
    fun connect() {
        //获取InstallReferrerClient
        installReferrerClient = InstallReferrerClient.newBuilder(context).build()
        //建立连接
        installReferrerClient?.startConnection(object : InstallReferrerStateListener {
            /**
             * Called to notify that connection to Install Referrer service is lost.
             * Notified after [InstallReferrerClient.startConnection] has been called and connection breaks.
             */
            //当Install Referrer服务断开时调用。
            //只有当调用了InstallReferrerClient.startConnection()方法并且连接断开时才会通知
            override fun onInstallReferrerServiceDisconnected() {
                // Sends a fixed result of -1 with the reason SERVICE_DISCONNECTED, using the same
                // 3 and event-name arguments as the setup events. It neither retries nor ends the
                // connection.
                Logger2.info("GoogleInstallReferrerHelper", "Google InstallReferrer Disconnected")
                AnalyticsEvents.logEventAsync(EventParams().apply {
                    put("result", -1)
                    put("reason", "SERVICE_DISCONNECTED")
                }, 3, "attribution_playinstall")
            }

            /**
             * Called to notify that setup is complete.
             * @param responseCode The reason why setup has finished.
             */
            // 当设置完成时通知
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                Logger2.info("GoogleInstallReferrerHelper", "Google InstallReferrer Establish Finished,Response=$responseCode")
                try {
                    // Maps the known failure codes to readable names. OK and any unlisted code
                    // give null, so those events carry only the numeric result and no reason key.
                    val reason = when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED -> "SERVICE_DISCONNECTED"
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> "SERVICE_UNAVAILABLE"
                        InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> "FEATURE_NOT_SUPPORTED"
                        InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
                        InstallReferrerClient.InstallReferrerResponse.PERMISSION_ERROR -> "PERMISSION_ERROR"
                        else -> null
                    }
                    // The event is sent before the OK check, so every setup outcome is logged,
                    // including success.
                    AnalyticsEvents.logEventAsync(EventParams().apply {
                        put("result", responseCode)
                        if (reason != null) {
                            put("reason", reason)
                        }
                    }, 3, "attribution_playinstall")

                    //表示连接成功，我们可以通过 InstallReferrerClient 中的 getInstallReferrer() 获取referrer
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        // Connection established.
                        val referrerDetails: ReferrerDetails? = installReferrerClient?.installReferrer
                        // Every field goes through a safe call, so a null client or null details
                        // leave each property null. Gson drops null fields by default, so those
                        // keys are missing from the JSON rather than written as null.
                        val data = InstallReferrerData(
                            installReferrer = referrerDetails?.installReferrer,   // referrer 字符串
                            referrerClickTimestampSeconds = referrerDetails?.referrerClickTimestampSeconds,
                            installBeginTimestampSeconds = referrerDetails?.installBeginTimestampSeconds,
                            googlePlayInstant = referrerDetails?.googlePlayInstantParam,
                            referrerClickTimestampServerSeconds = referrerDetails?.referrerClickTimestampServerSeconds,
                            installBeginTimestampServerSeconds = referrerDetails?.installBeginTimestampServerSeconds,
                            installVersion = referrerDetails?.installVersion
                        )
                        val json = Gson().toJson(data).toString()

                        Logger2.info("GoogleInstallReferrerHelper", "Google InstallReferrer Data=$json")
                        // The whole JSON string goes in as inviterParam and is tagged GOOGLE_ATTR
                        // for this report.
                        val content = DeviceAttrOperate.AttrContent(inviterParam = json)
                        DeviceAttrOperate().report(content, DeviceAttrOperate.AttrType.GOOGLE_ATTR)
                    }
                } catch (e: Exception) {
                    // Wrapped in runCatching so that a failure inside Crashlytics cannot throw out
                    // of the listener callback. Any exception from reading the referrer or
                    // reporting it ends up here.
                    runCatching {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                } finally {
                    // Runs for every response code, so the client is used for one read only. A
                    // later connect() builds a fresh client rather than reusing this one.
                    endConnection()
                }
            }
        })
    }

    /**
     * Ends the connection
     */
    //通过调用 InstallReferrerClient 类的 endConnection() 方法结束与 InstallReferrer 服务的连接
    private fun endConnection() {
        // Does nothing if connect() has not yet created a client.
        installReferrerClient?.endConnection()
    }

    data class InstallReferrerData(
        // 用于启动应用程序的 referrer URL
        @SerializedName("install_referrer")
        private val installReferrer: String? = null,

        // 用户单击app的时间戳
        @SerializedName("referrer_click_timestamp_seconds")
        private val referrerClickTimestampSeconds: Long? = null,

        // 应用程序安装的时间戳
        @SerializedName("install_begin_timestamp_seconds")
        private val installBeginTimestampSeconds: Long? = null,

        //（布尔）用于启动外链的 Google Play Instant referrer 应用
        @SerializedName("google_play_instant")
        private val googlePlayInstant: Boolean? = null,

        //与回报用户触发点击referrer URL相关的服务器端时间戳
        @SerializedName("referrer_click_timestamp_server_seconds")
        private val referrerClickTimestampServerSeconds: Long? = null,

        //服务端时间戳，与通过用户单击触发的referrer启动应用程序相关联
        @SerializedName("install_begin_timestamp_server_seconds")
        private val installBeginTimestampServerSeconds: Long? = null,

        //应用程序版本
        @SerializedName("install_version")
        private val installVersion: String? = null,
    ) {
        /**
         * Labels the output "ReferrerDetails(...)" for logging. Gson serializes the fields, not
         * this string, so the JSON is unaffected.
         */
        override fun toString(): String {
            return "ReferrerDetails(installReferrer=$installReferrer, referrerClickTimestampSeconds=$referrerClickTimestampSeconds" +
                    ", installBeginTimestampSeconds=$installBeginTimestampSeconds, googlePlayInstant=$googlePlayInstant" +
                    ", referrerClickTimestampServerSeconds=$referrerClickTimestampServerSeconds, installBeginTimestampServerSeconds=$installBeginTimestampServerSeconds" +
                    ", installVersion=$installVersion)"
        }
    }
}
