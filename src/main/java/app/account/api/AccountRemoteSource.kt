/*
 * Wraps account and device HTTP calls as RxJava Observables that run on the io scheduler. Each
 * public method wraps a private companion helper in Observable.create. The helper builds a
 * RequestParam JSON and an optional UTF-8 body, calls ApiClient.requestApi under an api name, and
 * passes the parsed result or the error to the emitter. loadAccount and login add doOnNext and
 * doOnError steps that copy response fields into LetsApplication.kv, update analytics user
 * properties and log timing events. Instance state shared across calls is loadAllowed, which gates
 * loadAccount's analytics, and purchaseFlag, which uploadDevice sets before the request and
 * loadAccount's success or error step later stores or clears.
 */
package app.account.api

import android.annotation.SuppressLint
import app.account.AccountBindingDeviceResponseValue
import app.account.AccountUpdateRequest
import app.account.AttrUploadResponseValue
import app.account.DeleteCurrentAccount
import app.account.LogUploadResponse
import app.account.JsonResponse
import app.account.LoadAccountResponseValue
import app.account.LoginResponseValue
import app.account.ReferenceListResponseValue
import app.account.QueryAccountDevicesRequestValue
import app.account.QueryAccountDevicesResponseValue
import app.account.RemoveDesignatedDeviceValue
import app.account.UpdatePasswordResponseValue
import app.account.UserFreeTrialResponseValue
import app.account.VerifyReferrerIdResponseValue
import analytics.AnalyticsEvents
import analytics.AnalyticsTracker
import analytics.EventParams
import app.util.CountryChecker
import app.core.DeviceInfo
import app.log.LogWriter
import app.util.CarrierInfo
import app.core.NotificationHelper
import app.net.AccountRequestBody
import app.net.HeaderItem
import app.net.RegisterDeviceRequestBody
import app.net.RequestParam
import app.net.listToJson
import app.net.toJsonObject
import app.session.AppDataStore
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers
import message.model.UpdateSniHostMessage
import errors.ErrorFormatter
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import world.letsgo.booster.android.application.DeviceAttrOperate
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.Account
import world.letsgo.booster.android.data.bean.AccountBaseInfo
import world.letsgo.booster.android.data.bean.DeviceData
import world.letsgo.booster.android.exception.APIResponseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Shared through getSharedInstance, so loadAllowed and purchaseFlag hold across every caller of
 * that instance; nothing stops other code from building separate instances with their own state.
 */
class AccountRemoteSource {

    /**
     * Used only by verifyReferrer, which writes the returned level and end date through it.
     */
    private val client = AppDataStore.getInstance()
    /**
     * Starts true and is set false by the first loadAccount call; nothing in this class sets it
     * back, so only that first call on an instance sends the API_Call_Info, API_Success_Info and
     * API_Error_Info events.
     */
    private var loadAllowed = true
    /**
     * Holds the battery flag that uploadDevice put in the request body until loadAccount learns
     * the outcome; null means no flag is pending.
     */
    private var purchaseFlag: Boolean? = null

    /**
     * Sends the device PATCH and, on success, copies many account fields into LetsApplication.kv
     * before the value reaches the subscriber. The doOnNext steps run in the order written, all on
     * the io thread that delivers the result.
     */
    fun loadAccount(requestValue: AccountUpdateRequest): Observable<LoadAccountResponseValue> {
        // Read before the field is cleared, so this call still logs analytics when it is the first
        // one.
        val allowed = loadAllowed
        loadAllowed = false
        LogWriter.log("api loadAccount")
        var startTime = 0L
        // When the stored flag is true and the stored country passes CountryChecker, the country
        // goes out as appCreate. When the flag is true but the country is invalid or null, nothing
        // is sent and the flag stays true, so the next call tries again.
        val check = LetsApplication.kv.decodeBool("User_Country_Need_Update", false)
        val locale = LetsApplication.kv.decodeString("user_current_country", null)
        val countryCode = if (check && CountryChecker().isValid(locale)) locale else null
        // With no country update pending, only writes a log line saying when the country was last
        // sent.
        if (!check) {
            val timeStamp = LetsApplication.kv.decodeLong("upload-country-timestamp", 0L)
            // A timestamp of 0 means no country was ever stored, so the log shows the number 0;
            // any other value is shown as a UTC time in the given pattern.
            val timeTag: Any = if (timeStamp != 0L) {
                @SuppressLint("SimpleDateFormat")
                val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                time.format(Date(timeStamp))
            } else 0
            LogWriter.write("request field [country] is submitted at $timeTag, and value is $locale")
        }
        // Nothing is sent until subscription, and each subscription sends its own request.
        return Observable.create<LoadAccountResponseValue> { emitter ->
            uploadDevice(this@AccountRemoteSource, requestValue, check, countryCode, "loadAccount", emitter)
        }.subscribeOn(Schedulers.io())
            .doOnSubscribe {
                // Elapsed time for the success and error events is measured from this subscribe
                // moment, not from the loadAccount call.
                startTime = System.currentTimeMillis()
                if (allowed) {
                    val props = EventParams()
                    props["origin"] = "main"
                    AnalyticsEvents.logEventAsync(props, 3, "API_Call_Info")
                }
            }.doOnNext {
                // Clears the pending-country flag only when a country was actually sent and the
                // request succeeded, and records when that happened for the log in the branch
                // above.
                if (check && countryCode != null) {
                    LetsApplication.kv.encode("User_Country_Need_Update", false)
                    LetsApplication.kv.encode("upload-country-timestamp", System.currentTimeMillis())
                }
            }.doOnNext {
                // frequentCall must equal exactly 1 for serviceNeedRefresh to be true; any other
                // value, including 0 or 2, stores false.
                LetsApplication.kv.encode("serviceNeedRefresh", it.account.frequentCall == 1)
            }.doOnNext {
                CarrierInfo.refresh()
            }.doOnNext {
                // Stores the battery flag that was sent only once the server has accepted it.
                // uploadDevice then sees a matching stored value and stops sending it until the
                // device setting changes.
                purchaseFlag?.also { f ->
                    LetsApplication.kv.encode("SourceBatteryUploadApi", f)
                    purchaseFlag = null
                }
            }.doOnNext {
                LetsApplication.kv.encode("CurrentReviewState", it.account.underReview == 1)
            }.doOnNext {
                // Example: subscribed at 1000 ms and answered at 1350 ms logs Time 350 with Result
                // success.
                if (allowed) {
                    val props = EventParams()
                    props["origin"] = "main"
                    props["Time"] = System.currentTimeMillis() - startTime
                    props["Result"] = "success"
                    AnalyticsEvents.logEventAsync(props, 3, "API_Success_Info")
                }
            }.doOnNext {
                // The Purchase user property and purchase-property key are written only when the
                // value changes. For example, stored "0" and purchased true gives "1", which
                // differs, so both are updated. A null purchased skips all of this, including the
                // hadPurchase writes.
                it.account.purchased?.also { status ->
                    val origin = LetsApplication.kv.decodeString("purchase-property", null)
                    val value = if (status) "1" else "0"
                    if (origin.isNullOrEmpty() || origin != value) {
                        LetsApplication.kv.encode("purchase-property", value)
                        AnalyticsTracker.setUserProperty("Purchase", value)
                    }
                    // A purchased response sets hadPurchase true and userIsFirstPurchased false; a
                    // false value leaves both keys as they were.
                    if (status) {
                        LetsApplication.kv.encode("hadPurchase", true)
                        LetsApplication.kv.encode("userIsFirstPurchased", false)
                    }
                }

                // Same change check as for purchases. The Services property gets the level
                // lowercased with Locale.ROOT, so it does not depend on the device language.
                // userCurrentLevel is assigned through a new Account instance.
                it.account.userLevel?.also { level ->
                    val old = LetsApplication.kv.decodeString("service-property", null)
                    if (old.isNullOrEmpty() || old != level) {
                        LetsApplication.kv.encode("service-property", level)
                        AnalyticsTracker.setUserProperty(
                            "Services",
                            level.lowercase(Locale.ROOT)
                        )
                    }
                    Account().userCurrentLevel = level
                }

                // UserCanInputPromoter follows whether the whitelist holds "referrer-id". A null
                // whitelist leaves the stored value unchanged.
                it.account.whitelist?.also {
                    if (it.contains("referrer-id")) {
                        LetsApplication.kv.encode("UserCanInputPromoter", true)
                    } else {
                        LetsApplication.kv.encode("UserCanInputPromoter", false)
                    }
                }

            }.doOnNext {
                // Each field below is written only when the response has it, so a missing field
                // keeps the previously stored value.
                it.account.also { detail ->
                    detail.domainInfo?.also {
                        it.helpUrl?.also { url ->
                            LetsApplication.kv.encode("external_link", url)
                        }
                    }
                }
                it.account.autoLog?.also { id ->
                    LetsApplication.kv.encode("auto_log_id", id.toString())
                }
                it.account.purchased?.also { purcharsed ->
                    LetsApplication.kv.encode("had_purchased", purcharsed)
                }
                it.account.userPreviousLevel?.also { previus ->
                    LetsApplication.kv.encode("user_previous_level3", previus)
                }
            }.doOnNext {
                // Posts the SNI host on the default EventBus only when it is present and
                // non-empty; subscribers elsewhere receive it on the posting thread unless they
                // ask for another mode.
                it.account.also { detail ->
                    detail.domainInfo?.also {
                        if (it.sniHost != null && it.sniHost!!.isNotEmpty()) {
                            EventBus.getDefault().post(UpdateSniHostMessage(it.sniHost!!.toString()))
                        }
                    }
                }
            }.doOnError {
                if (allowed) {
                    val props = EventParams()
                    props["origin"] = "main"
                    props["Time"] = System.currentTimeMillis() - startTime
                    props["Result"] = "Error: ${ErrorFormatter.format(it)}"
                    AnalyticsEvents.logEventAsync(props, 3, "API_Error_Info")
                }
            }.doOnError {
                // Drops the pending battery flag without storing it, so the next uploadDevice
                // finds the old stored value still different and sends the flag again.
                purchaseFlag = null
            }
    }

    /**
     * Fetches the dialog resource named by imageKey, which is placed directly into the request
     * path.
     */
    fun loadRemoteDialogImage(imageKey: String): Observable<JsonResponse> {
        val threadName = "loadRemoteDialogImgResources"
        LogWriter.log("api $threadName")
        return Observable.create<JsonResponse> { emitter ->
            fetchDialog(imageKey, threadName, emitter)
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Both upload modes share one code path. auto only changes the api name used for logging and
     * the endpoint chosen in uploadLog. The side-effect hooks below are empty.
     */
    fun uploadLogs(
        auto: Boolean,
        logPath: String,
        headers: List<HeaderItem>
    ): Observable<LogUploadResponse> {
        // This string is both the api name passed to ApiClient and the text of the log line.
        val type = if (auto) "autoUpLog" else "logUpload"
        LogWriter.log("api $type")
        return Observable.create<LogUploadResponse> { emitter ->
            uploadLog(auto, headers, type, logPath, emitter)
        }.subscribeOn(Schedulers.io())
            .doOnSubscribe {
            }.doOnNext {
            }.doOnError {
            }
    }

    /**
     * Registers the device with an alias. On a reply it records the Android id, clears the install
     * type and logs a login event whose Time is milliseconds since first_install_app_time.
     */
    fun login(alias: String): Observable<LoginResponseValue> {
        LogWriter.log("api login")
        return Observable.create<LoginResponseValue> { emitter ->
            loginByAlias(alias, "login", emitter)
        }.subscribeOn(Schedulers.io())
            .doOnSubscribe {

            }.doOnNext {
                // Removing Installation-App-Type makes later loginByAlias calls read the default
                // -1 as regType.
                LetsApplication.kv.encode("Register-Device-ID", DeviceInfo.getAndroidId())
                LetsApplication.kv.remove("Installation-App-Type")
            }.doOnNext {
                CarrierInfo.refresh()
            }.doOnNext { entity ->
                val status = entity.responseMsg?.optInt("status")
                // Status 0, 1 and 2 are treated as success, and only 1 sets Returner to true; for
                // example, status 2 logs Returner false.
                if (status == 1 || status == 0 || status == 2) {
                    val params = EventParams()
                    params["Returner"] = status == 1
                    params["Time"] = System.currentTimeMillis() - LetsApplication.kv.decodeLong("first_install_app_time", 0L)
                    params["UserCountry"] = "-"
                    AnalyticsEvents.logEventAsync(params, type = 3, name = "API_Success_Login")

                    entity.responseMsg?.also { rep ->
                        Account.parseFromJson(rep.toString())?.also {
                            it.userLevel?.also { level ->
                                val old = LetsApplication.kv.decodeString("service-property", null)
                                if (old.isNullOrEmpty() || old != level) {
                                    LetsApplication.kv.encode("service-property", level)
                                    AnalyticsTracker.setUserProperty(
                                        "Services",
                                        level.lowercase(Locale.ROOT)
                                    )
                                }
                                Account().userCurrentLevel = level
                            }
                        }
                    }
                } else {
                    // Any other status, such as 3 or -1, is reported as an error event with no
                    // change to the stored service level.
                    val params = EventParams()
                    params["Result"] = "Error: status $status}"
                    params["Time"] = System.currentTimeMillis() - LetsApplication.kv.decodeLong("first_install_app_time", 0L)
                    AnalyticsEvents.logEventAsync(params, type = 3, name = "API_Error_Login")
                }
            }.doOnError {
                // Network or agent failures land here and also report Time since first install,
                // not the request duration.
                val params = EventParams()
                params["Result"] = "Error: ${ErrorFormatter.format(it)}"
                params["Time"] = System.currentTimeMillis() - LetsApplication.kv.decodeLong("first_install_app_time", 0L)
                AnalyticsEvents.logEventAsync(params, type = 3, name = "API_Error_Login")
            }
    }

    /**
     * The device list is parsed by DeviceData.parseFromJson and wrapped without further checks.
     */
    fun queryAccountDevices(requestValue: QueryAccountDevicesRequestValue): Observable<QueryAccountDevicesResponseValue> {
        LogWriter.log("api queryAccountDeviceList")
        return Observable.create<QueryAccountDevicesResponseValue> { emitter ->
            queryDevices(requestValue, "queryAccountDeviceList", emitter)
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Posts to the trial endpoint with no body and no logging call.
     */
    fun refreshFreeTrial(): Observable<UserFreeTrialResponseValue> {
        return Observable.create<UserFreeTrialResponseValue> { emitter ->
            refreshTrial("refreshFreeTrialDate", emitter)
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Only deviceId reaches the request body; userName is not used in building the request.
     */
    fun removeDesignatedDevice(userName: String, deviceId: String): Observable<RemoveDesignatedDeviceValue> {
        LogWriter.log("api removeDesignatedDevice")
        return Observable.create<RemoveDesignatedDeviceValue> { emitter ->
            removeDevice("removeDesignatedDevice", deviceId, emitter)
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Only the password is sent; the username argument is not part of the request body.
     */
    fun updateUserPassword(username: String?, pass: String?): Observable<UpdatePasswordResponseValue> {
        LogWriter.log("api updateUserPassword")
        return Observable.create<UpdatePasswordResponseValue> { emitter ->
            updatePassword("updateUserPassword", pass, emitter)
        }.subscribeOn(Schedulers.io())
    }

    /**
     * 上传设备属性
     */
    fun uploadAttrContent(attrContent: DeviceAttrOperate.AttrContent): Observable<AttrUploadResponseValue> {
        // The attribute JSON is built in uploadAttr; the response body is ignored and an empty
        // AttrUploadResponseValue is emitted on success.
        return Observable.create<AttrUploadResponseValue> { emitter ->
            uploadAttr("uploadAttr", attrContent, emitter)
        }.subscribeOn(Schedulers.io())
    }

    /**
     * 验证 reffer ID
     */
    fun verifyReferrerId(referrerId: String): Observable<VerifyReferrerIdResponseValue> {
        // Passes this instance so the helper can update the stored level and end date through
        // client.
        LogWriter.log("api verifyReferrerId")
        return Observable.create<VerifyReferrerIdResponseValue> { emitter ->
            verifyReferrer("verifyReferrerId", referrerId, this, emitter)
        }.subscribeOn(Schedulers.io())
    }

    /**
     * choose is sent as need_bind next to the login name and password.
     */
    fun bindAccountDevice(loginName: String, loginPassword: String, choose: Boolean): Observable<AccountBindingDeviceResponseValue> {
        LogWriter.log("api accountBindingDevice")
        return Observable.create<AccountBindingDeviceResponseValue> { emitter ->
            bindDevice("accountBindingDevice", loginName, loginPassword, choose, emitter)
        }.subscribeOn(Schedulers.io())
    }

    /**
     * The reply uses the same response type as binding, so callers handle both the same way.
     */
    fun registerAccount(userName: String, password: String): Observable<AccountBindingDeviceResponseValue> {
        LogWriter.log("api accountRegister")
        return Observable.create<AccountBindingDeviceResponseValue> { emitter ->
            registerDevice("accountRegister", userName, password, emitter)
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Unlike the other calls, this one writes no log line before sending.
     */
    fun removeAccount(userName: String, password: String): Observable<DeleteCurrentAccount> {
        return Observable.create<DeleteCurrentAccount> { emitter ->
            deleteAccountRequest("deleteAccount", userName, password, emitter)
        }.subscribeOn(Schedulers.io())
    }

    /**
     * 该接口获取的 referrer 不会存入数据库和全局变量
     */
    fun getUserReferrerList(init: Boolean, force: Boolean): Observable<ReferenceListResponseValue> {
        // init is not used in building the request; only force affects the header.
        LogWriter.log("api getUserReferrerList")
        return Observable.create<ReferenceListResponseValue> { emitter ->
            fetchPromotion(force, "getUserReferrerList", emitter)
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Holds the singleton and the request helpers, which take the emitter and any instance they
     * need as arguments.
     */
    companion object {
        @Volatile
        private var instance: AccountRemoteSource? = null

        fun getSharedInstance(): AccountRemoteSource = instance ?: synchronized(
            AccountRemoteSource::class.java) {
            instance ?: AccountRemoteSource().also {
                instance = it
            }
        }

        @JvmStatic
        private fun uploadDevice(
            source: AccountRemoteSource,
            request: AccountUpdateRequest,
            countryNeedUpdate: Boolean,
            country: String?,
            apiName: String,
            emitter: ObservableEmitter<LoadAccountResponseValue>
        ) {
            // containsKey separates "never stored" (null) from a stored false, so a device whose
            // flag has never been stored always sends it on the first call.
            val storedFlag = if (LetsApplication.kv.containsKey("SourceBatteryUploadApi")) {
                LetsApplication.kv.decodeBool("SourceBatteryUploadApi", false)
            } else {
                null
            }
            val nativeFlag = DeviceInfo.isIgnoringBatteryOptimizations
            // only report the battery flag when it differs from the stored one
            val batteryFlag = if (storedFlag != nativeFlag) {
                // Example: stored false and device now true gives a difference, so true is sent
                // and kept in purchaseFlag for loadAccount. Stored true and device true gives
                // null, and the field is left out of the request.
                source.purchaseFlag = nativeFlag
                nativeFlag
            } else {
                null
            }
            // Marks that an MCC/MNC was sent whenever one is available; when getMccMnc returns
            // null the tag is not written and mccCode is null.
            val mcc = CarrierInfo.getMccMnc()?.also {
                LetsApplication.kv.encode("Tag_Uploaded_Mcc", true)
            }
            // The push token is sent only while notifications are enabled, otherwise an empty
            // string. appCreate repeats the country check from loadAccount.
            val requestBody = AccountRequestBody(
                brand = DeviceInfo.brand,
                model = DeviceInfo.model,
                umengToken = if (NotificationHelper.areNotificationsEnabled()) {
                    LetsApplication.kv.decodeString("UserUmengToken", "").toString()
                } else {
                    ""
                },
                apps = request.checkApps,
                appCreate = if (countryNeedUpdate && country != null) country else null,
                batteryFlag = batteryFlag,
                mccCode = mcc
            )
            // Gson output is a String already; the body is its UTF-8 bytes.
            val body = Gson().toJson(requestBody).toString().toByteArray(Charsets.UTF_8)
            // The header list is serialized by listToJson only when the request asks for it;
            // otherwise the header field is null.
            val headers = if (request.shouldSetSilentHeader()) {
                listOf(HeaderItem("true"))
            } else {
                null
            }
            // PATCH on the device endpoint under the general identifier; the same endpoint is used
            // with POST and the init identifier for login.
            val param = RequestParam(
                method = "PATCH",
                identifier = "general",
                endPoint = "app36/device",
                header = if (headers == null) null else listToJson(headers)
            )
            val requestJson = param.toJsonObject(Gson())
            // The outer Observable completes only through these callbacks, so its lifetime follows
            // this inner subscription.
            ApiClient.requestApi(apiName, requestJson, body).subscribe({ apiResult ->
                val account = Account.parseFromJson(apiResult.body)
                if (account != null) {
                    // A banner inside qrSaveInfo wins; dialogBanner is used only when qrSaveInfo
                    // or its banner is null.
                    val banner = account.qrSaveInfo?.qrBanner ?: account.dialogBanner
                    emitter.onNext(LoadAccountResponseValue(account, banner, true))
                    emitter.onComplete()
                } else {
                    // A body that Account.parseFromJson cannot turn into an Account becomes an
                    // APIResponseException carrying -13 and the endpoint path.
                    emitter.onError(APIResponseException(null, null, -13, null, "app36/device", null, false))
                    emitter.onComplete()
                }
            }, {
                emitter.onError(it)
                emitter.onComplete()
            })
        }

        @JvmStatic
        private fun fetchDialog(
            imageKey: String,
            apiName: String,
            emitter: ObservableEmitter<JsonResponse>
        ) {
            // imageKey is appended without encoding, so a key containing "/" or "?" changes the
            // path.
            val path = "app36/app/dialog/$imageKey"
            val param = RequestParam(
                method = "GET",
                identifier = "general",
                endPoint = path
            )
            val requestJson = param.toJsonObject(Gson())
            // A body that is not a JSON object makes the JSONObject constructor throw inside this
            // callback.
            ApiClient.requestApi(apiName, requestJson, null).subscribe({ apiResult ->
                val json = JSONObject(apiResult.body)
                emitter.onNext(JsonResponse(json))
                emitter.onComplete()
            }, {
                emitter.onError(it)
                emitter.onComplete()
            })
        }

        @JvmStatic
        private fun uploadLog(
            auto: Boolean,
            apps: List<HeaderItem>,
            apiName: String,
            path: String,
            emitter: ObservableEmitter<LogUploadResponse>
        ) {
            // Only the endpoint differs between the automatic and manual upload.
            val endPoint = if (auto) {
                "app36/app/log/auto"
            } else {
                "app36/app/log"
            }
            val param = RequestParam(
                method = "POST",
                identifier = "general",
                endPoint = endPoint,
                mediaType = "octet-stream",
                header = listToJson(apps)
            )
            val requestJson = param.toJsonObject(Gson())
            // The body is the logPath string itself in UTF-8, sent with the octet-stream media
            // type.
            val body = path.toByteArray(Charsets.UTF_8)
            ApiClient.requestApi(apiName, requestJson, body).subscribe({ apiResult ->
                val jsonObject = JSONObject(apiResult.body)
                val status = jsonObject.optInt("status")
                emitter.onNext(LogUploadResponse(status))
                emitter.onComplete()
            }, {
                emitter.onError(it)
                emitter.onComplete()
            })
        }

        @JvmStatic
        private fun loginByAlias(name: String, type: String, emitter: ObservableEmitter<LoginResponseValue>) {
            // The device request is built and sent inside the agent observable's success callback,
            // so it waits for that emission; an agent error goes straight to the emitter.
            ApiAgentManager.getInstance().getAPIAgentObservable().subscribe({
                val emulatorFlag = LetsApplication.kv.decodeBool("DeviceIsEmulator", false)
                val rootFlag = if (LetsApplication.kv.decodeBool("DeviceIsRoot", false)) 1 else 0
                // -1 is the value sent when no install type is stored, which is always true after
                // a successful login has removed the key.
                val regType = LetsApplication.kv.decodeInt("Installation-App-Type", -1)
                // An empty name falls back to the device model, so the alias is never empty when
                // the model is not.
                val alias = if (name.isEmpty()) DeviceInfo.model else name
                val requestBody = RegisterDeviceRequestBody(
                    alias = alias,
                    root = rootFlag,
                    androidId = DeviceInfo.getAndroidId(),
                    brand = DeviceInfo.brand,
                    model = DeviceInfo.model,
                    emulatorFlag = emulatorFlag,
                    mccCode = CarrierInfo.getMccMnc()?.also {
                        LetsApplication.kv.encode("Tag_Uploaded_Mcc", true)
                    },
                    regType = regType
                )
                val body = Gson().toJson(requestBody).toString().toByteArray(Charsets.UTF_8)
                val param = RequestParam(
                    method = "POST",
                    identifier = "init",
                    endPoint = "app36/device"
                )
                val requestJson = param.toJsonObject(Gson())
                // Emits the whole reply JSON; status handling happens in login's doOnNext.
                ApiClient.requestApi(type, requestJson, body).subscribe({ apiResult ->
                    val jsonObject = JSONObject(apiResult.body)
                    emitter.onNext(LoginResponseValue(jsonObject))
                    emitter.onComplete()
                }, {
                    emitter.onError(it)
                    emitter.onComplete()
                })
            }, {
                emitter.onError(it)
                emitter.onComplete()
            })
        }

        @JvmStatic
        private fun queryDevices(
            requestValue: QueryAccountDevicesRequestValue,
            apiName: String,
            emitter: ObservableEmitter<QueryAccountDevicesResponseValue>
        ) {
            // Same rule as uploadDevice: a header is attached only when shouldLoadDevices() is
            // true.
            val headers = if (requestValue.shouldLoadDevices()) {
                listOf(HeaderItem("true"))
            } else {
                null
            }
            val param = RequestParam(
                method = "GET",
                identifier = "general",
                endPoint = "app36/user",
                header = headers?.let { listToJson(it) }
            )
            val requestJson = param.toJsonObject(Gson())
            ApiClient.requestApi(apiName, requestJson, null).subscribe({ apiResult ->
                val devices = DeviceData.parseFromJson(apiResult.body)
                emitter.onNext(QueryAccountDevicesResponseValue(devices))
                emitter.onComplete()
            }, {
                emitter.onError(it)
                emitter.onComplete()
            })
        }

        @JvmStatic
        private fun refreshTrial(
            apiName: String, emitter: ObservableEmitter<UserFreeTrialResponseValue>
        ) {
            // Sends no body; the server's account info is parsed by AccountBaseInfo.parseFromJson.
            val param = RequestParam(
                method = "POST",
                identifier = "general",
                endPoint = "app36/user/trial"
            )
            val requestJson = param.toJsonObject(Gson())
            ApiClient.requestApi(apiName, requestJson, null).subscribe({ apiResult ->
                val data = AccountBaseInfo.parseFromJson(apiResult.body)
                emitter.onNext(UserFreeTrialResponseValue(data))
                emitter.onComplete()
            }, {
                emitter.onError(it)
                emitter.onComplete()
            })
        }

        @JvmStatic
        private fun removeDevice(
            apiName: String,
            deviceId: String,
            emitter: ObservableEmitter<RemoveDesignatedDeviceValue>
        ) {
            val param = RequestParam(
                method = "DELETE",
                identifier = "general",
                endPoint = "app36/user/device"
            )
            val requestJson = param.toJsonObject(Gson())
            // The target device id travels in the body of the DELETE request, as JSON like
            // {"target": id}.
            val jsonObject = JSONObject()
            jsonObject.put("target", deviceId)
            val body = jsonObject.toString().toByteArray(Charsets.UTF_8)
            ApiClient.requestApi(apiName, requestJson, body).subscribe({ apiResult ->
                val devices = DeviceData.parseFromJson(apiResult.body)
                emitter.onNext(RemoveDesignatedDeviceValue(devices))
                emitter.onComplete()
            }, {
                emitter.onError(it)
                emitter.onComplete()
            })
        }

        @JvmStatic
        private fun updatePassword(
            apiName: String,
            pass: String?,
            emitter: ObservableEmitter<UpdatePasswordResponseValue>
        ) {
            val json = JSONObject()
            // org.json removes a key when put is given a null value, so a null pass sends the body
            // {}.
            json.put("password", pass)
            val requestParam = RequestParam(
                method = "PUT",
                identifier = "general",
                endPoint = "app36/user"
            )
            val requestJson = requestParam.toJsonObject(Gson())
            val body = json.toString().toByteArray(Charsets.UTF_8)
            // Emits only accountPass from the parsed info; it is null when parsing fails or data
            // is missing.
            ApiClient.requestApi(apiName, requestJson, body).subscribe({ apiResult ->
                val info = AccountBaseInfo.parseFromJson(apiResult.body)
                emitter.onNext(UpdatePasswordResponseValue(info?.data?.accountPass))
                emitter.onComplete()
            }, {
                emitter.onError(it)
                emitter.onComplete()
            })
        }

        @JvmStatic
        private fun uploadAttr(
            apiName: String, content: DeviceAttrOperate.AttrContent,
            emitter: ObservableEmitter<AttrUploadResponseValue>
        ) {
            val requestParam = RequestParam(
                method = "POST",
                identifier = "general",
                endPoint = "app36/device/attr",
                header = listToJson(listOf(HeaderItem("true")))
            )
            val requestJson = requestParam.toJsonObject(Gson())
            // A nested value is put only when present, so absent parts are left out instead of
            // sent as null. A non-JSON google or af string throws here, and Observable.create
            // turns that into onError.
            val json = JSONObject()
            json.put("c", content.getCategory())
            val google = content.getGoogleJson()
            if (google != null) {
                json.put("google", JSONObject(google))
            }
            val af = content.getAfJson()
            if (af != null) {
                json.put("af", JSONObject(af))
            }
            val self = content.getSelfValue()
            if (self != null) {
                json.put("self", self)
            }
            val body = json.toString().toByteArray(Charsets.UTF_8)
            // The reply is ignored; success means only that requestApi emitted.
            ApiClient.requestApi(apiName, requestJson, body).subscribe({
                emitter.onNext(AttrUploadResponseValue())
                emitter.onComplete()
            }, {
                emitter.onError(it)
                emitter.onComplete()
            })
        }

        @JvmStatic
        private fun verifyReferrer(
            apiName: String, referrerId: String, source: AccountRemoteSource,
            emitter: ObservableEmitter<VerifyReferrerIdResponseValue>
        ) {
            // The referrer id is sent as inviter_gid with the json media type.
            val json = JSONObject()
            json.put("inviter_gid", referrerId)
            val param = RequestParam(
                method = "POST",
                identifier = "general",
                endPoint = "app36/device/promotion",
                mediaType = "json"
            )
            val requestJson = param.toJsonObject(Gson())
            val body = json.toString().toByteArray(Charsets.UTF_8)
            ApiClient.requestApi(apiName, requestJson, body).subscribe({ apiResult ->
                val jsonObject = JSONObject(apiResult.body)
                // opt getters fall back to 0, "" and 0L, so a reply missing level and edate stores
                // an empty level and a zero end date.
                val status = jsonObject.optInt("status")
                val error = jsonObject.optString("error")
                val edate = jsonObject.optLong("edate")
                val userLevel = jsonObject.optString("level")
                val account = Account().apply {
                    userCurrentLevel = userLevel
                }
                // Stores the level and end date before the result is emitted, so subscribers see
                // the updated values.
                source.client.updateUserLevelAndEndDate(userLevel, edate)
                emitter.onNext(VerifyReferrerIdResponseValue(status, error))
                emitter.onComplete()
            }, {
                emitter.onError(it)
                emitter.onComplete()
            })
        }

        @JvmStatic
        private fun bindDevice(
            apiName: String, userName: String, password: String, choose: Boolean,
            emitter: ObservableEmitter<AccountBindingDeviceResponseValue>
        ) {
            // Three fields are sent: username, password and the need_bind choice.
            val json = JSONObject()
            json.put("username", userName)
            json.put("password", password)
            json.put("need_bind", choose)
            val param = RequestParam(
                method = "POST",
                identifier = "general",
                endPoint = "app36/user/device",
                mediaType = "json"
            )
            val requestJson = param.toJsonObject(Gson())
            val body = json.toString().toByteArray(Charsets.UTF_8)
            ApiClient.requestApi(apiName, requestJson, body).subscribe({ apiResult ->
                val info = AccountBaseInfo.parseFromJson(apiResult.body)
                emitter.onNext(AccountBindingDeviceResponseValue(info))
                emitter.onComplete()
            }, {
                emitter.onError(it)
                emitter.onComplete()
            })
        }

        /**
         * Same body as bindDevice without need_bind, posted to the user endpoint.
         */
        @JvmStatic
        private fun registerDevice(
            apiName: String, userName: String, password: String,
            emitter: ObservableEmitter<AccountBindingDeviceResponseValue>
        ) {
            val json = JSONObject()
            json.put("username", userName)
            json.put("password", password)
            val param = RequestParam(
                method = "POST",
                identifier = "general",
                endPoint = "app36/user",
                mediaType = "json"
            )
            val it = param.toJsonObject(Gson())
            val body = json.toString().toByteArray(Charsets.UTF_8)
            ApiClient.requestApi(apiName, it, body).subscribe({ apiResult ->
                val info = AccountBaseInfo.parseFromJson(apiResult.body)
                emitter.onNext(AccountBindingDeviceResponseValue(info))
                emitter.onComplete()
            }, {
                emitter.onError(it)
                emitter.onComplete()
            })
        }

        /**
         * Public unlike the other helpers; it needs an emitter, so it is normally reached through
         * removeAccount.
         */
        fun deleteAccountRequest(
            name: String, userName: String, password: String,
            emitter: ObservableEmitter<DeleteCurrentAccount>
        ) {
            val json = JSONObject()
            json.put("username", userName)
            json.put("password", password)
            val param = RequestParam("DELETE", "general",
                "app36/user", "json")
            val it = param.toJsonObject(Gson())
            val body = json.toString().toByteArray(Charsets.UTF_8)
            ApiClient.requestApi(name, it, body).subscribe({ apiResult ->
                val info = AccountBaseInfo.parseFromJson(apiResult.body)
                emitter.onNext(DeleteCurrentAccount(info))
                emitter.onComplete()
            }, {
                emitter.onError(it)
                emitter.onComplete()
            })
        }

        fun fetchPromotion(force: Boolean, apiName: String, emitter: ObservableEmitter<ReferenceListResponseValue>) {
            val localCountryName = LetsApplication.kv.decodeString("user_current_country", null)
            val httpPath = "app36/device/promotion"
            // Example: a stored country "US" gives app36/device/promotion?region=US; with none
            // stored the path has no query.
            val path = if (localCountryName == null) httpPath else "$httpPath?region=$localCountryName"
            // force adds the single header item; otherwise the header is null and the request is a
            // plain GET.
            val param = RequestParam("GET", "general",
                path, header = if (force) listToJson(listOf(HeaderItem("true")))
                else null)
            val requestJson = param.toJsonObject(Gson())
            ApiClient.requestApi(apiName, requestJson, null).subscribe({ apiResult ->
                val jsonObject = JSONObject(apiResult.body)
                emitter.onNext(ReferenceListResponseValue(jsonObject))
                emitter.onComplete()
            }, {
                emitter.onError(it)
                emitter.onComplete()
            })
        }
    }
}
