package app.api

import io.reactivex.rxjava3.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import account.repository.DeviceListPayload
import account.repository.DeviceListResponse
import account.repository.JsonResponseValue
import account.repository.LoadAccountResponseValue
import account.repository.LoginResponseValue
import account.repository.UpdatePasswordResponseValue
import account.repository.UserFreeTrialResponse
import account.repository.VerifyReferrerIdResponseValue
import analytics2.AnalyticsTracker
import analytics2.EventParams
import analytics2.EventTracker
import app.util.CarrierInfo
import io.reactivex.rxjava3.core.ObservableEmitter
import errors.ErrorFormatter
import falconapi.ApiResult
import java.util.Locale
import kotlin.jvm.internal.Ref
import message.model.UpdateSniHostMessage
import org.json.JSONObject
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.Account
import world.letsgo.booster.android.exception.APIResponseException

class AccountApi {

    /**
     * Handles a login response. It records the user level when present, then sends the login event
     * once with the second argument 3, and a second time with 2 only when statusCode is 0.
     */
    public object LoginSuccessHandler : (LoginResponseValue) -> Unit {
        public override fun invoke(response: LoginResponseValue) {
            val account = response.account
            if (account != null) {
                val userLevel = account.userLevel
                if (userLevel != null) {
                    // Lowercasing with Locale.ROOT keeps the property value the same on every
                    // device locale, so "Services" values do not split by language settings.
                    AnalyticsTracker.setUserProperty("Services", userLevel.lowercase(Locale.ROOT))
                    val levelAccount: Account = Account()
                    levelAccount.setUserCurrentLevel(userLevel)
                }
            }

            val params: EventParams = EventParams()
            // Returner is true only for statusCode 1. Status 0 is reported as false here but gets
            // the extra event below.
            params.put("Returner", response.statusCode == 1)
            // A missing install time reads as 0, so Time becomes the full current epoch
            // milliseconds rather than an age. With a stored value, for example install 1_000_000
            // and now 1_600_000, Time is 600_000 ms.
            val installTime: Long = LetsApplication.Companion.getStore().getLong("first_install_app_time", 0L)
            params.put("Time", System.currentTimeMillis() - installTime)
            params.put("UserCountry", "-")
            EventTracker.trackEvent(params, 3, "API_Success_Login")
            if (response.statusCode == 0) {
                EventTracker.trackEvent(EventParams(), 2, "API_Success_Login")
            }
        }
    }

    /**
     * Each field is written only when the response carries it. An absent field keeps whatever was
     * stored by an earlier response instead of clearing it.
     */
    public object DomainConfigHandler : (LoadAccountResponseValue) -> Unit {
        public override fun invoke(response: LoadAccountResponseValue) {
            val domainInfo = response.userInfo.domainInfo
            if (domainInfo != null) {
                val helpUrl = domainInfo.helpUrl
                if (helpUrl != null) {
                    LetsApplication.Companion.getStore().putString("external_link", helpUrl)
                }
            }

            val autoLog = response.userInfo.autoLog
            if (autoLog != null) {
                LetsApplication.Companion.getStore().putString("auto_log_id", autoLog.toString())
            }

            val purchased = response.userInfo.purchased
            if (purchased != null) {
                LetsApplication.Companion.getStore().putBoolean("had_purchased", purchased)
            }

            val userPreviousLevel = response.userInfo.userPreviousLevel
            if (userPreviousLevel != null) {
                LetsApplication.Companion.getStore().putString("user_previous_level3", userPreviousLevel)
            }
        }
    }

    public object LoginErrorHandler : (Throwable) -> Unit {
        public override fun invoke(error: Throwable) {
            val params: EventParams = EventParams()
            params.put("Result", "Error: " + ErrorFormatter.format(error))
            val installTime: Long = LetsApplication.Companion.getStore().getLong("first_install_app_time", 0L)
            params.put("Time", System.currentTimeMillis() - installTime)
            // The result of the inner call is the params of the outer one, so the same event name
            // is sent with 3 and then with 2.
            EventTracker.trackEvent(EventTracker.trackEvent(params, 3, "API_Error_Login"), 2, "API_Error_Login")
        }
    }

    public object LoginNameHandler : (LoadAccountResponseValue) -> Unit {
        public override fun invoke(response: LoadAccountResponseValue) {
            val name = response.userInfo.name
            // A name counts as logged in only when it is non-empty and not "-". The flag is only
            // ever set to true here, never reset.
            if (name != null && name.length != 0 && !name.equals("-", true)) {
                LetsApplication.Companion.getStore().putBoolean("user_login_success", true)
            }
        }
    }

    public class ParseUserCallback(emitter: ObservableEmitter<DeviceListResponse>, apiName: String) : (ApiResult) -> Unit {
        private val apiName: String

        private val emitter: ObservableEmitter<DeviceListResponse>

        init {
            this.emitter = emitter
            this.apiName = apiName
        }

        public override fun invoke(result: ApiResult) {
            val body: String = result.getBody()
            // A body that is not a JSON object makes this constructor throw. invoke then exits
            // before reaching the emitter.
            val json: JSONObject = JSONObject(body)
            // optInt yields 0 when "status" is absent or not numeric, so such a body takes the
            // success branch.
            val status: Int = json.optInt("status")
            // optString returns an empty string rather than null for a missing key.
            val error: String? = json.optString("error")
            if (status == 0) {
                this.emitter.onNext(DeviceListResponse(json))
                this.emitter.onComplete()
            } else {
                // The parsed JSON and apiName travel with the exception. The status fills both
                // code arguments. a is called on both branches.
                this.emitter.onError(
                    APIResponseException(null, status, status, error, this.apiName, json, false)
                )
                this.emitter.onComplete()
            }
        }
    }

    public object SniHostHandler : (LoadAccountResponseValue) -> Unit {
        public override fun invoke(response: LoadAccountResponseValue) {
            val domainInfo = response.userInfo.domainInfo
            if (domainInfo != null) {
                val sniHost = domainInfo.sniHost
                if (sniHost != null && !sniHost.isEmpty()) {
                    // Only a non-empty host is posted. An absent or empty value leaves the current
                    // host in place.
                    EventBus.getDefault().post(UpdateSniHostMessage(sniHost.toString()))
                }
            }
        }
    }

    /**
     * Passes the throwable through unchanged, including null, before calling a.
     */
    public class ErrorForwarder(emitter: ObservableEmitter<*>) : (Throwable?) -> Unit {
        private val emitter: ObservableEmitter<*>

        init {
            this.emitter = emitter
        }

        public override fun invoke(error: Throwable?) {
            this.emitter.onError(error)
            this.emitter.onComplete()
        }
    }

    /**
     * Reads the shared LongRef only when invoked, so the elapsed time is measured from whatever
     * CallTimeMarker last stored there.
     */
    public class ErrorInfoLogger(enabled: Boolean, startTime: Ref.LongRef) : (Throwable) -> Unit {
        private val enabled: Boolean
        private val startTime: Ref.LongRef

        init {
            this.enabled = enabled
            this.startTime = startTime
        }

        public override fun invoke(error: Throwable) {
            if (this.enabled) {
                val params: EventParams = EventParams()
                params.put("origin", "main")
                val callTime: Long = this.startTime.element
                // Example: element 1_000 and now 1_250 give Time 250 ms. If no marker ran, element
                // still holds its initial value.
                val elapsed: Long = System.currentTimeMillis() - callTime
                params.put("Time", elapsed)
                params.put("Result", "Error: " + ErrorFormatter.format(error))
                EventTracker.trackEvent(EventTracker.trackEvent(params, 3, "API_Error_Info"), 2, "API_Error_Info")
            }
        }
    }

    public class ParseDataCallback(emitter: ObservableEmitter<UserFreeTrialResponse>, apiName: String) : (ApiResult) -> Unit {
        private val apiName: String

        private val emitter: ObservableEmitter<UserFreeTrialResponse>

        init {
            this.emitter = emitter
            this.apiName = apiName
        }

        public override fun invoke(result: ApiResult) {
            val body: String = result.getBody()
            // data is null when "data" is missing or not an object. That null is passed on as-is
            // on both branches.
            val data = JSONObject(body).optJSONObject("data")
            val json: JSONObject = JSONObject(body)
            val status: Int = json.optInt("status")
            val error: String? = JSONObject(body).optString("error")
            if (status == 0) {
                this.emitter.onNext(UserFreeTrialResponse(data))
                this.emitter.onComplete()
            } else {
                this.emitter.onError(
                    APIResponseException(null, status, status, error, this.apiName, data, false)
                )
                this.emitter.onComplete()
            }
        }
    }

    public class ErrorPassThrough(emitter: ObservableEmitter<*>) : (Throwable?) -> Unit {
        private val emitter: ObservableEmitter<*>

        init {
            this.emitter = emitter
        }

        public override fun invoke(error: Throwable?) {
            this.emitter.onError(error)
            this.emitter.onComplete()
        }
    }

    /**
     * Stores the start time even when logging is disabled. The loggers sharing this LongRef depend
     * on it being set before they run.
     */
    public class CallTimeMarker(startTime: Ref.LongRef, enabled: Boolean) : (Disposable) -> Unit {
        private val enabled: Boolean
        private val startTime: Ref.LongRef

        init {
            this.startTime = startTime
            this.enabled = enabled
        }

        public override fun invoke(disposable: Disposable) {
            this.startTime.element = System.currentTimeMillis()
            if (this.enabled) {
                val params: EventParams = EventParams()
                params.put("origin", "main")
                EventTracker.trackEvent(EventTracker.trackEvent(params, 3, "API_Call_Info"), 2, "API_Call_Info")
            }
        }
    }

    public class ParseStatusCallback(emitter: ObservableEmitter<DeviceListPayload>, apiName: String) : (ApiResult) -> Unit {
        private val apiName: String

        private val emitter: ObservableEmitter<DeviceListPayload>

        init {
            this.emitter = emitter
            this.apiName = apiName
        }

        public override fun invoke(result: ApiResult) {
            val body: String = result.getBody()
            val json: JSONObject = JSONObject(body)
            val status: Int = json.optInt("status")
            val error: String? = json.optString("error")

            // Status 0 and 1 both count as success here.
            if (status == 0 || status == 1) {
                this.emitter.onNext(DeviceListPayload(json))
                this.emitter.onComplete()
            } else {
                this.emitter.onError(APIResponseException(null, status, status, error, this.apiName, json, false))
                this.emitter.onComplete()
            }
        }
    }

    public object CountryFlagClearer : (LoadAccountResponseValue) -> Unit {
        public override fun invoke(response: LoadAccountResponseValue) {
            // Writes only when the flag is currently true. The end state is false either way.
            if (LetsApplication.Companion.getStore().getBoolean("User_Country_Need_Update", false)) {
                LetsApplication.Companion.getStore().putBoolean("User_Country_Need_Update", false)
            }
        }
    }

    public class ErrorPassThroughB(emitter: ObservableEmitter<*>) : (Throwable?) -> Unit {
        private val emitter: ObservableEmitter<*>

        init {
            this.emitter = emitter
        }

        public override fun invoke(error: Throwable?) {
            this.emitter.onError(error)
            this.emitter.onComplete()
        }
    }

    public object FrequentCallUpdater : (LoadAccountResponseValue) -> Unit {
        public override fun invoke(response: LoadAccountResponseValue) {
            // Overwritten on every response: only frequentCall 1 gives true, any other value gives
            // false.
            LetsApplication.Companion.getStore().putBoolean("serviceNeedRefresh", response.userInfo.frequentCall == 1)
        }
    }

    public class ParsePasswordCallback(emitter: ObservableEmitter<UpdatePasswordResponseValue>, apiName: String) : (ApiResult) -> Unit {
        private val apiName: String

        private val emitter: ObservableEmitter<UpdatePasswordResponseValue>

        init {
            this.emitter = emitter
            this.apiName = apiName
        }

        public override fun invoke(result: ApiResult) {
            val body: String = result.getBody()
            val json: JSONObject = JSONObject(body)
            val status: Int = json.optInt("status")
            val error: String? = json.optString("error")
            if (status == 0) {
                this.emitter.onNext(UpdatePasswordResponseValue(json.optString("password")))
                this.emitter.onComplete()
            } else {
                this.emitter.onError(APIResponseException(null, status, status, error, this.apiName, json, false))
                this.emitter.onComplete()
            }
        }
    }

    public object ServiceRefresher : (LoadAccountResponseValue) -> Unit {
        public override fun invoke(response: LoadAccountResponseValue) {
            CarrierInfo.refresh()
        }
    }

    public class ErrorPassThroughC(emitter: ObservableEmitter<*>) : (Throwable?) -> Unit {
        private val emitter: ObservableEmitter<*>

        init {
            this.emitter = emitter
        }

        public override fun invoke(error: Throwable?) {
            this.emitter.onError(error)
            this.emitter.onComplete()
        }
    }

    public class ParseAccountCallback(api: AccountApi, emitter: ObservableEmitter<VerifyReferrerIdResponseValue>, apiName: String) : (ApiResult) -> Unit {
        private val apiName: String

        private val emitter: ObservableEmitter<VerifyReferrerIdResponseValue>

        private val api: AccountApi

        init {
            this.emitter = emitter
            this.apiName = apiName
            this.api = api
        }

        public override fun invoke(result: ApiResult) {
            val body: String = result.getBody()
            val json: JSONObject = JSONObject(body)
            val status: Int = json.optInt("status")
            val error: String = json.optString("error")
            if (status == 0) {
                // optLong yields 0 when "edate" is absent, and that 0 is passed to updateLevel.
                val expireDate: Long = json.optLong("edate")
                val level: String = json.optString("level")
                val account: Account = Account()
                account.setUserCurrentLevel(level)
                getService(this.api).updateLevel(level, expireDate)
                // status is always 0 on this branch.
                this.emitter.onNext(VerifyReferrerIdResponseValue(status, error))
                this.emitter.onComplete()
            } else {
                this.emitter.onError(APIResponseException(null, status, status, error, this.apiName, json, false))
                this.emitter.onComplete()
            }
        }
    }

    public class ErrorPassThroughD(emitter: ObservableEmitter<*>) : (Throwable?) -> Unit {
        private val emitter: ObservableEmitter<*>

        init {
            this.emitter = emitter
        }

        public override fun invoke(error: Throwable?) {
            this.emitter.onError(error)
            this.emitter.onComplete()
        }
    }

    public object ReviewStateUpdater : (LoadAccountResponseValue) -> Unit {
        public override fun invoke(response: LoadAccountResponseValue) {
            // As with frequentCall, only 1 maps to true, and the stored value is replaced each
            // time.
            val underReview: Boolean = response.userInfo.underReview == 1
            LetsApplication.Companion.getStore().putBoolean("CurrentReviewState", underReview)
        }
    }

    /**
     * Logs success with the elapsed time since the shared start marker, only when enabled.
     */
    public class SuccessInfoLogger(enabled: Boolean, startTime: Ref.LongRef) : (LoadAccountResponseValue) -> Unit {
        private val enabled: Boolean
        private val startTime: Ref.LongRef

        init {
            this.enabled = enabled
            this.startTime = startTime
        }

        public override fun invoke(response: LoadAccountResponseValue) {
            if (this.enabled) {
                val params: EventParams = EventParams()
                params.put("origin", "main")
                val callTime: Long = this.startTime.element
                val elapsed: Long = System.currentTimeMillis() - callTime
                params.put("Time", elapsed)
                params.put("Result", "success")
                EventTracker.trackEvent(EventTracker.trackEvent(params, 3, "API_Success_Info"), 2, "API_Success_Info")
            }
        }
    }

    public class ParseConfigCallback(emitter: ObservableEmitter<JsonResponseValue>, apiName: String) : (ApiResult) -> Unit {
        private val apiName: String

        private val emitter: ObservableEmitter<JsonResponseValue>

        init {
            this.emitter = emitter
            this.apiName = apiName
        }

        public override fun invoke(result: ApiResult) {
            val body: String = result.getBody()
            val json: JSONObject = JSONObject(body)
            val status: Int = json.optInt("status")
            val error: String? = json.optString("error")
            if (status == 0) {
                this.emitter.onNext(JsonResponseValue(json))
                this.emitter.onComplete()
            } else {
                this.emitter.onError(APIResponseException(null, status, status, error, this.apiName, json, false))
                this.emitter.onComplete()
            }
        }
    }

    public class ErrorPassThroughE(emitter: ObservableEmitter<*>) : (Throwable?) -> Unit {
        private val emitter: ObservableEmitter<*>

        init {
            this.emitter = emitter
        }

        public override fun invoke(error: Throwable?) {
            this.emitter.onError(error)
            this.emitter.onComplete()
        }
    }
}
