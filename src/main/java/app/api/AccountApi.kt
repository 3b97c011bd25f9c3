/*
 * Wraps each account-related server call in an RxJava Observable that does its work on the io
 * scheduler. Each method builds a request description (method, classify, uri, type) and an
 * optional JSON body, and passes them to ApiRequester.buildRequest under a call name. A nested
 * handler then reads the reply's "status" and either emits a typed value or an
 * APIResponseException, while transport errors pass through forwarder classes unchanged.
 * loadAccount adds ordered success steps that write LetsApplication.store flags, set analytics
 * properties and post an EventBus message. Those steps share state held on the singleton:
 * firstLoad, campaignUploaded and batteryUploadState.
 */
package app.api

import account.repository.AccountNameValue
import account.repository.AppsRequestValue
import account.repository.DeviceListResponse
import account.repository.EmptyEvent
import account.repository.JsonResponseValue
import account.repository.LoadAccountResponseValue
import account.repository.LoginResponseValue
import account.repository.RequestValue
import account.repository.UpdatePasswordResponseValue
import account.repository.UserFreeTrialResponse
import account.repository.VerifyReferrerIdResponseValue
import analytics2.AnalyticsTracker
import analytics2.EventParams
import analytics2.EventTracker
import app.account.api.ApiAgentManager
import app.repository.AccountRepository
import app.util.CarrierInfo
import app.util.CountryChecker
import app.util.DeviceUtils
import app.util.EnvChecks
import app.util.NotificationHelper
import app.util.ThreadChecker
import errors.ErrorFormatter
import falconapi.ApiAgent
import falconapi.ApiResult
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Locale
import kotlin.jvm.internal.Ref
import message.model.UpdateSniHostMessage
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.Account
import world.letsgo.booster.android.exception.APIResponseException

/**
 * Reachable only through getInstance, so the mutable fields below are shared by every caller;
 * loadAccount's first-call flag and its pending upload markers are therefore process-wide.
 */
class AccountApi private constructor() {
    companion object {
        private var instance: AccountApi? = null
        /**
         * Creates the instance lazily: the outer null check skips the lock once it exists, and the
         * inner check, under the lock on the class object, stops a second thread that also saw
         * null from building another one.
         */
        fun getInstance(): AccountApi {
            if (instance == null) {
                synchronized(AccountApi::class.java) {
                    if (instance == null) {
                        instance = AccountApi()
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * POSTs the referrer id as "inviter_gid" to the promotion endpoint; ParseAccountCallback saves
     * the returned level and expiry through the repository before it emits, so a subscriber sees
     * them already stored.
     */
    fun verifyReferrerId(referrerId: String): Observable<VerifyReferrerIdResponseValue> {
        ThreadChecker.isNotMainThread("api verifyReferrerId")
        // The block runs only when the returned Observable is subscribed, and each subscription
        // sends a new request; subscribeOn moves that work to the io scheduler.
        return Observable.create<VerifyReferrerIdResponseValue> { emitter ->
            val body = JSONObject()
            body.put("inviter_gid", referrerId)
            val header = JSONObject()
            header.put("method", "POST")
            header.put("classify", "general")
            header.put("uri", "app30/device/promotion")
            header.put("type", "json")
            // The endpoint path goes both into the request description and to the callback, which
            // puts it in any APIResponseException it raises.
            ApiRequester.buildRequest("verifyReferrerId", header, body.toString().toByteArray(), true).subscribe({ promotionRaw ->
                ParseAccountCallback(this, emitter, "app30/device/promotion").invoke(promotionRaw)
            }, { t ->
                ErrorPassThroughD(emitter).invoke(t)
            })
        }.subscribeOn(Schedulers.io())
    }

    /**
     * imageKey is inserted as given into the path, e.g. key "promo" gives app30/app/dialog/promo;
     * a status-0 body is emitted whole as a JsonResponseValue.
     */
    fun loadRemoteDialogImgResources(imageKey: String): Observable<JsonResponseValue> {
        ThreadChecker.isNotMainThread("api loadRemoteDialogImgResources")
        return Observable.create<JsonResponseValue> { emitter ->
            val uri = "app30/app/dialog/${imageKey}"
            val header = JSONObject()
            header.put("method", "GET")
            header.put("classify", "general")
            header.put("uri", uri)
            header.put("type", "json")
            ApiRequester.buildRequest("loadRemoteDialogImgResources", header, null, true).subscribe({ configRaw ->
                ParseConfigCallback(emitter, uri).invoke(configRaw)
            }, { t ->
                ErrorPassThroughE(emitter).invoke(t)
            })
        }.subscribeOn(Schedulers.io())
    }

    /**
     * isAuto selects both the call name and the endpoint: true gives autoUpLog with
     * app30/app/log/auto, false gives logUpload with app30/app/log. headerParam is sent as the
     * "header" entry of the request description, and the bytes of logPath form the octet-stream
     * body.
     */
    fun uploadLog(isAuto: Boolean, logPath: String, headerParam: String): Observable<EmptyEvent> {
        val apiName = if (isAuto) "autoUpLog" else "logUpload"
        ThreadChecker.isNotMainThread("api $apiName")
        return Observable.create<EmptyEvent> { emitter ->
            val uri = if (isAuto) "app30/app/log/auto" else "app30/app/log"
            val header = JSONObject()
            header.put("method", "POST")
            header.put("classify", "general")
            header.put("uri", uri)
            header.put("header", headerParam)
            header.put("type", "octet-stream")
            ApiRequester.buildRequest(apiName, header, logPath.toByteArray(), true).subscribe({ logUploadRaw ->
                ApiResultHandler(emitter, apiName, uri).invoke(logUploadRaw)
            }, { t ->
                ErrorForwarder(emitter).invoke(t)
            })
        }.subscribeOn(Schedulers.io())
    }
     /**
      * Public login entry: the call name is fixed to "login" and code is sent as the "root" field
      * of the device upload. On success the inner overload's carrier refresh and store writes run
      * first, then LoginSuccessHandler sets the level and analytics; LoginErrorHandler only
      * reports the failure.
      */
     fun login(alias: String, code: Int): Observable<LoginResponseValue> {
        ThreadChecker.isNotMainThread("api login")
        return login("login", alias, code)
            .subscribeOn(Schedulers.io())
            .doOnNext({ response ->
                LoginSuccessHandler.invoke(response)
            }).doOnError({ err ->
                LoginErrorHandler.invoke(err)
            })
    }

     /**
      * Reads the account's device list with a GET on app30/user; ParseUserCallback wraps the whole
      * status-0 body in a DeviceListResponse.
      */
     fun queryAccountDeviceList(requestValue: RequestValue): Observable<DeviceListResponse> {
        ThreadChecker.isNotMainThread("api queryAccountDeviceList")
        return Observable.create<DeviceListResponse> { emitter ->
            val uri = "app30/user"
            val header = JSONObject()
            header.put("method", "GET")
            header.put("classify", "general")
            header.put("uri", uri)
            header.put("type", "json")
            ApiRequester.buildRequest("queryAccountDeviceList", header, null, true).subscribe({ userRaw ->
                ParseUserCallback(emitter, uri).invoke(userRaw)
            }, { t ->
                ErrorForwarder(emitter).invoke(t)
            })
        }.subscribeOn(Schedulers.io())

    }

    /**
     * Binds this device to an existing account, sending cover as "need_bind"; on status 0
     * BindResultHandler saves the returned gid and rid before it emits the login name.
     */
    fun accountBindingDevice(loginName: String, loginPassword: String, cover: Boolean): Observable<AccountNameValue> {
        ThreadChecker.isNotMainThread("api accountBindingDevice")
        return Observable.create<AccountNameValue> { emitter ->
            val uri = "app30/user/devices"
            val body = JSONObject()
            body.put("username", loginName)
            body.put("password", loginPassword)
            body.put("need_bind", cover)
            val header = JSONObject()
            header.put("method", "POST")
            header.put("classify", "general")
            header.put("uri", uri)
            header.put("type", "json")
            ApiRequester.buildRequest("accountBindingDevice", header, body.toString().toByteArray(), true).subscribe({ bindRaw ->
                BindResultHandler(this, emitter, loginName, uri).invoke(bindRaw)
            }, { t ->
                ErrorForwarder(emitter).invoke(t)
            })
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Asks the server to ensure a trial for the current rid, which is read from LetsApplication at
     * subscription time; only the "data" object of the response reaches the subscriber.
     */
    fun refreshFreeTrialDate(): Observable<UserFreeTrialResponse> {
        return Observable.create<UserFreeTrialResponse> { emitter ->
            val uri = String.format("app30/users/%s/ensure-trial", LetsApplication.getInstance().rid)
            val header = JSONObject()
            header.put("method", "POST")
            header.put("classify", "general")
            header.put("uri", uri)
            header.put("type", "json")
            ApiRequester.buildRequest("refreshFreeTrialDate", header, null, true).subscribe({ trialRaw ->
                ParseDataCallback(emitter, uri).invoke(trialRaw)
            }, { t ->
                ErrorPassThrough(emitter).invoke(t)
            })
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Registers with a POST on the same app30/user path that queryAccountDeviceList reads with GET
     * and updateUserPassword changes with PUT; its result is handled as in accountBindingDevice,
     * saving gid and rid on success.
     */
    fun accountRegister(userName: String, password: String): Observable<AccountNameValue> {
        ThreadChecker.isNotMainThread("api accountRegister")
        return Observable.create<AccountNameValue> { emitter ->
            val uri = "app30/user"
            val body = JSONObject()
            body.put("username", userName)
            body.put("password", password)
            val header = JSONObject()
            header.put("method", "POST")
            header.put("classify", "general")
            header.put("uri", uri)
            header.put("type", "json")
            ApiRequester.buildRequest("accountRegister", header, body.toString().toByteArray(), true).subscribe({ registerRaw ->
                UnbindResultHandler(this, emitter, userName, uri).invoke(registerRaw)
            }, { t ->
                ErrorForwarder(emitter).invoke(t)
            })
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Deletes one device with DELETE on app30/user/devices/{deviceId}; ParseStatusCallback emits
     * the whole response body as a DeviceListResponse.
     */
    fun removeDesignatedDevice(userName: String, deviceId: String): Observable<DeviceListResponse> {
        ThreadChecker.isNotMainThread("api removeDesignatedDevice")
        return Observable.create<DeviceListResponse> { emitter ->
            val uri = "app30/user/devices/${deviceId}"
            val header = JSONObject()
            header.put("method", "DELETE")
            header.put("classify", "general")
            header.put("uri", uri)
            header.put("type", "json")
            ApiRequester.buildRequest("removeDesignatedDevice", header, null, true).subscribe({ deleteRaw ->
                ParseStatusCallback(emitter, uri).invoke(deleteRaw)
            }, { t ->
                ErrorPassThroughB(emitter).invoke(t)
            })
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Adds the stored user_current_country as a region query when one is stored, e.g. "US" gives
     * app30/device/promotion?region=US; with no stored country the plain path is used.
     */
    fun getUserReferrerList(refresh: Boolean): Observable<JsonResponseValue> {
        ThreadChecker.isNotMainThread("api getUserReferrerList")
        return Observable.create<JsonResponseValue> { emitter ->
            val country = LetsApplication.store.getString("user_current_country", null)
            val uri = if (country != null) {
                "app30/device/promotion?region=${country}"
            } else {
                "app30/device/promotion"
            }
            val header = JSONObject()
            header.put("method", "GET")
            header.put("classify", "general")
            header.put("uri", uri)
            header.put("type", "json")
            ApiRequester.buildRequest("getUserReferrerList", header, null, true).subscribe({ referralRaw ->
                ObjectResultHandler(emitter, uri).invoke(referralRaw)
            }, { t ->
                ErrorForwarder(emitter).invoke(t)
            })
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Changes the password with PUT on app30/user. org.json's put drops the key when the value is
     * null, so a null newPwd sends {}.
     */
    fun updateUserPassword(newPwd: String?): Observable<UpdatePasswordResponseValue> {
        ThreadChecker.isNotMainThread("api updateUserPassword")
        return Observable.create<UpdatePasswordResponseValue> { emitter ->
            val uri = "app30/user"
            val body = JSONObject()
            body.put("password", newPwd)
            val header = JSONObject()
            header.put("method", "PUT")
            header.put("classify", "general")
            header.put("uri", uri)
            header.put("type", "json")
            ApiRequester.buildRequest("updateUserPassword", header, body.toString().toByteArray(), true).subscribe({ passwordRaw ->
                ParsePasswordCallback(emitter, uri).invoke(passwordRaw)
            }, { t ->
                ErrorPassThroughC(emitter).invoke(t)
            })
        }.subscribeOn(Schedulers.io())
    }



    /**
     * Repository that ParseAccountCallback reaches through this instance to save the level and
     * expiry.
     */
    private val service: AccountRepository = AccountRepository.getInstance()
    /**
     * Set while building a loadAccount body that includes campaign data; a later successful
     * response then writes AfCampaignUploadApi as true.
     */
    var campaignUploaded : Boolean = false
    /**
     * Holds the battery value sent in the pending loadAccount request, or null when none is
     * pending. It is written to the store on success and cleared on success or error.
     */
    var batteryUploadState : Boolean? = null
    /**
     * True until the first loadAccount call. Only that call gets autoUpdate true and so sends the
     * call, success and error analytics events.
     */
    private var firstLoad = true

    /**
     * PATCHes app30/device with device details plus optional fields that go out only when pending
     * or changed. On success the doOnNext steps persist server settings and confirm what was
     * uploaded. autoUpdate is read and firstLoad cleared when loadAccount is called, not at
     * subscription, so resubscribing the same Observable keeps the captured value.
     */
    fun loadAccount(requestValue: AppsRequestValue): Observable<LoadAccountResponseValue> {
        val autoUpdate = firstLoad
        firstLoad = false
        // This runs when loadAccount is called, not inside the block given to Observable.d, so it checks
        // the caller's thread.
        ThreadChecker.isNotMainThread("api loadAccount")
        // shared by the subscribe, success and error callbacks below
        val interval = Ref.LongRef()
        // For each response the doOnNext steps run one after another in the order written. If one
        // throws, the later ones are skipped and the error flows into the doOnError steps below,
        // which log the error (first call only) and reset batteryUploadState.
        return Observable.create<LoadAccountResponseValue> { emitter ->
                val body = JSONObject()
                val deviceInfo = DeviceUtils
                body.put("brand",deviceInfo.getBrand())
                body.put("type",deviceInfo.getModel())
                // The stored UserUmengToken is sent only while notifications are enabled;
                // otherwise push_token is sent with an empty value.
                body.put("push_token", if(NotificationHelper.areNotificationsEnabled()){
                    LetsApplication.store.getString("UserUmengToken", "") }else ""
                )
                val apps = requestValue.getApps()
                // apps is added only when present, so a null list leaves the key out of the body.
                if (apps != null)
                    body.put("apps", apps)
                val store = LetsApplication.store
                val countryNeedUpdate = store.getBoolean("User_Country_Need_Update", false)
                var cc: String? = null
                // The country is sent only when the update flag is set and the stored value passes
                // CountryChecker, so a missing or invalid value is dropped. CountryFlagClearer
                // clears the flag after any successful response, whether or not a country was
                // sent.
                if (countryNeedUpdate) {
                    cc = store.getString("user_current_country", null)
                    if (!CountryChecker().isValid(cc)) {
                        cc = null
                    }
                }
                if (countryNeedUpdate && cc != null) {
                    body.put("country", cc)
                }
                val campaign = store.getString("AppsFlyerCampaign", null)
                // Campaign fields are added only when AfCampaignUploadApi is stored as false; a
                // missing key reads as true and skips them. Campaign and media source are each
                // added only if stored, but campaignUploaded is set either way.
                if (!store.getBoolean("AfCampaignUploadApi", true)) {
                    campaignUploaded = true
                    if (campaign != null) {
                        body.put("source_campaign", campaign)
                    }
                    val mediaSource = store.getString("AppsFlyerMediaSource", null)
                    if (mediaSource != null) {
                        body.put("source_platform", mediaSource)
                    }
                }

                // batteryRecord stays null when nothing was ever stored, so the first comparison
                // always differs and the current value is sent. Example: stored true and current
                // true, nothing is sent; stored true and current false, source_battery false is
                // sent and batteryUploadState holds false until the response arrives.
                var batteryRecord : Boolean ? = null
                if (store.containsKey("SourceBatteryUploadApi")) {
                    batteryRecord = store.getBoolean("SourceBatteryUploadApi", false)
                }
                val batteryCurrent = deviceInfo.isBatteryOptimizationIgnored()
                if (batteryRecord != batteryCurrent) {
                    batteryUploadState = batteryCurrent
                    body.put("source_battery", batteryCurrent)
                }
                // mcc_mnc is added whenever CarrierInfo returns a value. Tag_Uploaded_Mcc is
                // written here while the body is built, before the server has answered.
                val mcc_mnc =  CarrierInfo.getMccMnc()
                if(mcc_mnc != null){
                    body.put("mcc_mnc", mcc_mnc)
                    store.putBoolean("Tag_Uploaded_Mcc", true)
                }

                val header = JSONObject()
                header.put("method", "PATCH")
                header.put("classify", "general")
                header.put("uri", "app30/device")
                header.put("type", "json")
                ApiRequester.buildRequest("loadAccount", header, body.toString().toByteArray(), true).subscribe({ accountRaw ->
                    AccountResultHandler(emitter, "app30/device").invoke(accountRaw)
                }, { t ->
                    ErrorForwarder(emitter).invoke(t)
                })
            }.subscribeOn(Schedulers.io())
            .doOnSubscribe({ response ->
                CallTimeMarker(interval, autoUpdate).invoke(response)
            })
            .doOnNext({ response ->
                CountryFlagClearer.invoke(response)
            })
            .doOnNext({ response ->
                FrequentCallUpdater.invoke(response)
            })
            .doOnNext({ response ->
                ServiceRefresher.invoke(response)
            })
            .doOnNext({
               // Confirms the campaign upload only after a successful response; after a failed
               // request AfCampaignUploadApi stays false, so the data is sent again on the next
               // call.
               if(campaignUploaded) LetsApplication.store.putBoolean("AfCampaignUploadApi", true)
            })
            .doOnNext({ response ->
                val state = batteryUploadState
                // Stores the battery value the server just accepted, so the next call compares
                // against it; clearing the field then marks nothing as pending.
                if (state != null) {
                    LetsApplication.store.putBoolean("SourceBatteryUploadApi", state)
                    batteryUploadState = null
                }
            })
            .doOnNext({ response ->
                ReviewStateUpdater.invoke(response)
            })
            .doOnNext({ response ->
                SuccessInfoLogger(autoUpdate, interval).invoke(response)
            })
            .doOnNext({ response ->
                PurchaseTagReporter.invoke(response)
            })
            .doOnNext({ response ->
                DomainConfigHandler.invoke(response)
            })
            .doOnNext({ response ->
                LoginNameHandler.invoke(response)
            })
            .doOnNext({ response ->
                SniHostHandler.invoke(response)
            })
            .doOnError({r ->
                ErrorInfoLogger(autoUpdate, interval).invoke(r)
            })
            .doOnError({r ->
                batteryUploadState = null
            })
    }

    /**
     * Used by the bind and register handlers to save the returned gid and rid.
     */
    private val accountRepository: AccountRepository = AccountRepository.getInstance()

    /**
     * Waits for ApiAgentManager's agent Observable to emit, then builds and sends the device
     * registration. The agent value itself is not read, and each emission sends one POST to
     * app30/device. There is no subscribeOn here: the work runs on the thread the subscriber
     * chooses, and login(alias, code) adds io.
     */
    fun uploadDeviceInfo(service: String, alias: String, root: Int): Observable<LoginResponseValue> {
        return Observable.create<LoginResponseValue> { emitter ->
            ApiAgentManager.getInstance().getAPIAgentObservable()
                .subscribe({ _: ApiAgent ->
                    val isEmulator = (EnvChecks.isEmulatorResultLogged(LetsApplication.getInstance())) ||
                        (EnvChecks.isDualAppResultLogged(LetsApplication.getInstance()))
                    LetsApplication.store.putBoolean("DeviceIsEmulator", isEmulator)
                    val data = JSONObject().apply {
                        // An empty alias falls back to the device model, e.g. alias "" on a device
                        // whose model is "X1" sends "X1".
                        put("alias", alias.ifEmpty { DeviceUtils.getModel() })
                        put("root", root)
                        put("client_id", DeviceUtils.getAndroidId())
                        put("brand", DeviceUtils.getBrand())
                        put("type", DeviceUtils.getModel())
                        put("virtual", isEmulator)

                        val mccMnc = CarrierInfo.getMccMnc()
                        if (mccMnc != null) {
                            put("mcc_mnc", mccMnc)
                            LetsApplication.store.putBoolean("Tag_Uploaded_Mcc", true)
                        }
                    }
                    val path = "app30/device"
                    // classify is "init" here instead of "general", and buildRequest gets false as
                    // its last argument where every other call in this class passes true.
                    val form =
                        JSONObject()
                            .put("method", "POST")
                            .put("classify", "init")
                            .put("uri", path)
                            .put("type", "json")

                    ApiRequester.buildRequest(service, form, data.toString().toByteArray(Charsets.UTF_8), false)
                        .subscribe({ value ->
                            val body = value.body
                            val bodyObj = JSONObject(body)
                            val code = bodyObj.optInt("status")
                            val error = bodyObj.optString("error")
                            // Status 0, 1 and 2 all count as success and are kept as statusCode.
                            // LoginSuccessHandler later reports 1 as a returning user and sends
                            // its extra event only for 0.
                            if (code in listOf(0, 1, 2)) {
                                // parseFromJson may give a null account; LoginSuccessHandler
                                // checks for null before it reads the level.
                                val profile = Account.parseFromJson(body)
                                emitter.onNext(LoginResponseValue(bodyObj, code, profile, error))
                                emitter.onComplete()
                            } else {
                                val exception =
                                    APIResponseException(null, code, code, error, path, bodyObj, false)
                                emitter.onError(exception)
                                emitter.onComplete()
                            }
                        }, { e ->
                            emitter.onError(e)
                            emitter.onComplete()
                        })
                }, { e ->
                    emitter.onError(e)
                    emitter.onComplete()
                })
        }
    }

    /**
     * Adds the store side effects of a successful device upload, in order: refresh CarrierInfo,
     * set Login_Success, and save a non-empty loginTip as new_user_first_login_tip.
     */
    fun login(service: String, alias: String, root: Int): Observable<LoginResponseValue> {
        return uploadDeviceInfo(service, alias, root)
            .doOnNext { CarrierInfo.refresh() }
            .doOnNext { value ->
                LetsApplication.store.putBoolean("Login_Success", true)
                if (value.loginTip.isNotEmpty()) {
                    LetsApplication.store.putString("new_user_first_login_tip", value.loginTip)
                }
            }
    }

    /**
     * Handles the register response. On status 0 it saves the gid and rid fields through
     * accountRepository and emits the name used in the request; any other status becomes an
     * APIResponseException holding the whole body. optInt gives 0 for a missing or non-numeric
     * status, so a body without one counts as success here and in the other parsers.
     */
    class UnbindResultHandler(private val api: AccountApi, private val emitter: ObservableEmitter<AccountNameValue>, private val name: String, private val path: String) : (ApiResult) -> Unit {
        override fun invoke(value: ApiResult) {
            val body = value.body
            val bodyObj = JSONObject(body)
            val code = bodyObj.optInt("status")
            val error = bodyObj.optString("error")
            if (code == 0) {
                api.accountRepository.updateGearAndRegId(
                    bodyObj.optString("gid"),
                    bodyObj.optString("rid")
                )
                emitter.onNext(AccountNameValue(name))
                emitter.onComplete()
            } else {
                val exception =
                    APIResponseException(null, code, code, error, path, bodyObj, false)
                emitter.onError(exception)
                emitter.onComplete()
            }
        }
    }

    /**
     * Same handling as UnbindResultHandler, used for the bind call; a missing gid or rid reaches
     * updateGearAndRegId as optString's default.
     */
    class BindResultHandler(private val api: AccountApi, private val emitter: ObservableEmitter<AccountNameValue>, private val name: String, private val path: String) : (ApiResult) -> Unit {
        override fun invoke(it: ApiResult) {
            val body = it.body
            val bodyObj = JSONObject(body)
            val code = bodyObj.optInt("status")
            val error = bodyObj.optString("error")
            if (code == 0) {
                api.accountRepository.updateGearAndRegId(
                    bodyObj.optString("gid"),
                    bodyObj.optString("rid")
                )
                emitter.onNext(AccountNameValue(name))
                emitter.onComplete()
            } else {
                val exception =
                    APIResponseException(null, code, code, error, path, bodyObj, false)
                emitter.onError(exception)
                emitter.onComplete()
            }
        }
    }

    /**
     * Emits the whole parsed body for status 0; used by getUserReferrerList.
     */
    class ObjectResultHandler(private val emitter: ObservableEmitter<JsonResponseValue>, private val path: String) : (ApiResult) -> Unit {
        override fun invoke(it: ApiResult) {
            val body = it.body
            val bodyObj = JSONObject(body)
            val code = bodyObj.optInt("status")
            val error = bodyObj.optString("error")
            if (code == 0) {
                emitter.onNext(JsonResponseValue(bodyObj))
                emitter.onComplete()
            } else {
                val exception =
                    APIResponseException(null, code, code, error, path, bodyObj, false)
                emitter.onError(exception)
                emitter.onComplete()
            }
        }
    }

    /**
     * Parses the body into an Account once and decides on its status rather than on the raw JSON.
     * A body that gives no Account ends in a plain Throwable, not an APIResponseException, so code
     * that checks for the latter sees a different type.
     */
    class AccountResultHandler(private val emitter: ObservableEmitter<LoadAccountResponseValue>, private val path: String) : (ApiResult) -> Unit {
        override fun invoke(it: ApiResult) {
            val account = Account.parseFromJson(it.body)
            if (account != null) {
                if (account.status == 0) {
                    // The QR save banner wins over the dialog banner when present
                    val banner = account.qrSaveInfo?.qrBanner ?: account.dialogBanner
                    emitter.onNext(LoadAccountResponseValue(it.body, account, banner, true))
                    emitter.onComplete()
                } else {
                    // The body is parsed again into a JSONObject for the exception, next to the
                    // status and error taken from the Account.
                    val exception =
                        APIResponseException(
                            null, account.status, account.status, account.error,
                            path, JSONObject(it.body), false
                        )
                    emitter.onError(exception)
                    emitter.onComplete()
                }
            } else {
                emitter.onError(Throwable("account is null"))
                emitter.onComplete()
            }
        }
    }

    /**
     * Copies purchase, level and inviter details from the loadAccount response into analytics user
     * properties and store flags. Each block is skipped when its field is null, which leaves
     * earlier values in place.
     */
    object PurchaseTagReporter : (LoadAccountResponseValue) -> Unit {
        override fun invoke(value: LoadAccountResponseValue) {
            val purchased = value.userInfo.purchased
            // Only a true purchased value sets these flags; false or null leaves hadPurchase
            // unchanged.
            if (purchased != null && purchased) {
                AnalyticsTracker.setUserProperty("Purchase", "clientpay")
                LetsApplication.store.putBoolean("hadPurchase", true)
                LetsApplication.store.putBoolean("userIsFirstPurchased", false)
            }
            val userLevel = value.userInfo.userLevel
            if (userLevel != null) {
                AnalyticsTracker.setUserProperty("Services", userLevel)
                Account().userCurrentLevel = userLevel
            }
            val inviterInfo = value.userInfo.inviterInfo
            // Missing inviter fields default to false or empty. UserHadInviter reflects only
            // whether the inviter string is non-empty.
            if (inviterInfo != null) {
                val official = inviterInfo.official ?: false
                val extended = inviterInfo.extended ?: false
                val earning = inviterInfo.earning ?: false
                val inviter = inviterInfo.inviter ?: ""
                LetsApplication.store.putBoolean("UserHadInviter", inviter.isNotEmpty())
                // Classifies how the user came in, for the "Invitee" analytics property
                var invitee = "none"
                // Branches are tried in order and the first match wins. Every combination with
                // official, a non-empty inviter or extended gets exactly one label, and "none"
                // stays only when all three are unset. Example: official true, extended false,
                // earning true gives "official", because the first branch ignores earning. Inviter
                // set, extended true, earning true reaches "invited_earning". Inviter set,
                // extended false, earning true gives "invited".
                if (official || inviter != "" || extended) {
                    if (official && !extended) {
                        invitee = "official"
                    } else if (!official && inviter != "" && !extended) {
                        invitee = "invited"
                    } else if (!official && inviter == "" && extended && !earning) {
                        invitee = "extend"
                    } else if (official && extended && !earning) {
                        invitee = "official_extend"
                    } else if (official && earning) {
                        invitee = "official_earning"
                    } else if (!official && inviter != "" && extended && !earning) {
                        invitee = "invited_extend"
                    } else if (!official && inviter != "" && earning) {
                        invitee = "invited_earning"
                    } else if (!official && inviter == "" && earning) {
                        invitee = "extend_earning"
                    }
                }
                AnalyticsTracker.setUserProperty("Invitee", invitee)
            }
        }
    }


    /**
     * Runs after each successful login. It sets the lowercased level as the Services property,
     * then reports API_Success_Login with Returner true for status 1 and Time as milliseconds
     * since the stored first install time.
     */
    public object LoginSuccessHandler : (LoginResponseValue) -> Unit {
        public override fun invoke(response: LoginResponseValue) {
            val account = response.account
            if (account != null) {
                val userLevel = account.userLevel
                if (userLevel != null) {
                    AnalyticsTracker.setUserProperty("Services", userLevel.lowercase(Locale.ROOT))
                    val levelAccount: Account = Account()
                    levelAccount.userCurrentLevel = userLevel
                }
            }

            val params: EventParams = EventParams()
            params.put("Returner", response.statusCode == 1)
            val installTime: Long = LetsApplication.Companion.getStore().getLong("first_install_app_time", 0L)
            // With no stored install time, the default 0 makes Time the current epoch
            // milliseconds. Example: installed at 1,000,000 and now 1,060,000 gives 60,000.
            params.put("Time", System.currentTimeMillis() - installTime)
            params.put("UserCountry", "-")
            EventTracker.trackEvent(params, 3, "API_Success_Login")
            // Status 0 sends a second API_Success_Login with empty params and 2; status 1 and 2 do
            // not.
            if (response.statusCode == 0) {
                EventTracker.trackEvent(EventParams(), 2, "API_Success_Login")
            }
        }
    }

    /**
     * Persists optional server settings from loadAccount. Each key is written only when its field
     * is present, so an absent field keeps the value from an earlier response; autoLog is stored
     * as its toString text.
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

            // Unlike PurchaseTagReporter, false is written here too, so had_purchased follows the
            // server both ways.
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

    /**
     * Reports API_Error_Login with the formatted error and the time since install. The result of
     * the inner trackEvent call with 3 becomes the params of the outer call with 2.
     */
    public object LoginErrorHandler : (Throwable) -> Unit {
        public override fun invoke(error: Throwable) {
            val params: EventParams = EventParams()
            params.put("Result", "Error: " + ErrorFormatter.format(error))
            val installTime: Long = LetsApplication.Companion.getStore().getLong("first_install_app_time", 0L)
            params.put("Time", System.currentTimeMillis() - installTime)
            EventTracker.trackEvent(EventTracker.trackEvent(params, 3, "API_Error_Login"), 2, "API_Error_Login")
        }
    }

    /**
     * Sets user_login_success when the response carries a real name. A null, empty or "-" name
     * leaves the flag as it is; it is never cleared here.
     */
    public object LoginNameHandler : (LoadAccountResponseValue) -> Unit {
        public override fun invoke(response: LoadAccountResponseValue) {
            val name = response.userInfo.name
            if (name != null && name.length != 0 && !name.equals("-", true)) {
                LetsApplication.Companion.getStore().putBoolean("user_login_success", true)
            }
        }
    }

    /**
     * Same status rule as the other parsers: status 0 emits a DeviceListResponse over the whole
     * body. The value passed in as apiName is the request uri, so the exception names the
     * endpoint.
     */
    public class ParseUserCallback(emitter: ObservableEmitter<DeviceListResponse>, apiName: String) : (ApiResult) -> Unit {
        private val apiName: String

        private val emitter: ObservableEmitter<DeviceListResponse>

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
                this.emitter.onNext(DeviceListResponse(json))
                this.emitter.onComplete()
            } else {
                this.emitter.onError(
                    APIResponseException(null, status, status, error, this.apiName, json, false)
                )
                this.emitter.onComplete()
            }
        }
    }

    /**
     * Posts an UpdateSniHostMessage on the default EventBus for a non-empty sniHost. It is the
     * last step of the loadAccount chain, so all store writes for the response are done before it
     * posts.
     */
    public object SniHostHandler : (LoadAccountResponseValue) -> Unit {
        public override fun invoke(response: LoadAccountResponseValue) {
            val domainInfo = response.userInfo.domainInfo
            if (domainInfo != null) {
                val sniHost = domainInfo.sniHost
                if (sniHost != null && !sniHost.isEmpty()) {
                    EventBus.getDefault().post(UpdateSniHostMessage(sniHost.toString()))
                }
            }
        }
    }

    /**
     * Passes an error from ApiRequester straight to the caller's emitter without wrapping it. Its
     * wildcard emitter type lets several calls with different result types share it.
     */
    public class ErrorForwarder(emitter: ObservableEmitter<*>) : (Throwable) -> Unit {
        private val emitter: ObservableEmitter<*>

        init {
            this.emitter = emitter
        }

        public override fun invoke(error: Throwable) {
            this.emitter.onError(error)
            this.emitter.onComplete()
        }
    }

    /**
     * For the first loadAccount call only, reports API_Error_Info with origin main, the formatted
     * error and the time since subscription, read from the shared Ref.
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
                // Example: CallTimeMarker stored 5,000 and the error arrives at 5,800, so Time is
                // 800.
                val elapsed: Long = System.currentTimeMillis() - callTime
                params.put("Time", elapsed)
                params.put("Result", "Error: " + ErrorFormatter.format(error))
                EventTracker.trackEvent(EventTracker.trackEvent(params, 3, "API_Error_Info"), 2, "API_Error_Info")
            }
        }
    }

    /**
     * Emits only the "data" object of the trial response. optJSONObject gives null when that key
     * is missing or not an object, and that null goes into both the success value and the
     * exception, which carries data rather than the whole body.
     */
    public class ParseDataCallback(emitter: ObservableEmitter<UserFreeTrialResponse>, apiName: String) : (ApiResult) -> Unit {
        private val apiName: String

        private val emitter: ObservableEmitter<UserFreeTrialResponse>

        init {
            this.emitter = emitter
            this.apiName = apiName
        }

        public override fun invoke(result: ApiResult) {
            val body: String = result.getBody()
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

    /**
     * Forwards the trial call's error to its emitter unchanged, as ErrorForwarder does.
     */
    public class ErrorPassThrough(emitter: ObservableEmitter<*>) : (Throwable) -> Unit {
        private val emitter: ObservableEmitter<*>

        init {
            this.emitter = emitter
        }

        public override fun invoke(error: Throwable) {
            this.emitter.onError(error)
            this.emitter.onComplete()
        }
    }

    /**
     * Runs at subscription. It always stamps the start time into the shared Ref, and reports
     * API_Call_Info only for the first loadAccount call. Because the stamp is taken at subscribe,
     * the measured time includes the switch to the io thread as well as the request.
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

    /**
     * Handles the device delete response, wrapping the whole body in a DeviceListResponse.
     */
    public class ParseStatusCallback(emitter: ObservableEmitter<DeviceListResponse>, apiName: String) : (ApiResult) -> Unit {
        private val apiName: String

        private val emitter: ObservableEmitter<DeviceListResponse>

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
                this.emitter.onNext(DeviceListResponse(json))
                this.emitter.onComplete()
            } else {
                this.emitter.onError(APIResponseException(null, status, status, error, this.apiName, json, false))
                this.emitter.onComplete()
            }
        }
    }

    /**
     * Clears User_Country_Need_Update after any successful loadAccount; reading it first skips the
     * write when it is already false.
     */
    public object CountryFlagClearer : (LoadAccountResponseValue) -> Unit {
        public override fun invoke(response: LoadAccountResponseValue) {
            if (LetsApplication.Companion.getStore().getBoolean("User_Country_Need_Update", false)) {
                LetsApplication.Companion.getStore().putBoolean("User_Country_Need_Update", false)
            }
        }
    }

    /**
     * Forwards the device delete error unchanged.
     */
    public class ErrorPassThroughB(emitter: ObservableEmitter<*>) : (Throwable) -> Unit {
        private val emitter: ObservableEmitter<*>

        init {
            this.emitter = emitter
        }

        public override fun invoke(error: Throwable) {
            this.emitter.onError(error)
            this.emitter.onComplete()
        }
    }

    /**
     * Written on every success: serviceNeedRefresh is true only when frequentCall is exactly 1, so
     * 0, 2 or any other value resets it to false.
     */
    public object FrequentCallUpdater : (LoadAccountResponseValue) -> Unit {
        public override fun invoke(response: LoadAccountResponseValue) {
            LetsApplication.Companion.getStore().putBoolean("serviceNeedRefresh", response.userInfo.frequentCall == 1)
        }
    }

    /**
     * On status 0, emits the "password" string from the response, or optString's default when the
     * key is absent.
     */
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

    /**
     * Refreshes CarrierInfo after each successful loadAccount, once that request's mcc_mnc has
     * already been read into the body.
     */
    public object ServiceRefresher : (LoadAccountResponseValue) -> Unit {
        public override fun invoke(response: LoadAccountResponseValue) {
            CarrierInfo.refresh()
        }
    }

    /**
     * Forwards the password update error unchanged.
     */
    public class ErrorPassThroughC(emitter: ObservableEmitter<*>) : (Throwable) -> Unit {
        private val emitter: ObservableEmitter<*>

        init {
            this.emitter = emitter
        }

        public override fun invoke(error: Throwable) {
            this.emitter.onError(error)
            this.emitter.onComplete()
        }
    }

    /**
     * On status 0, reads "edate" as a long (optLong gives 0 when missing) and "level" as a string.
     * It sets the level on a new Account, saves both through api.service, then emits the status
     * and error.
     */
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
                val expireDate: Long = json.optLong("edate")
                val level: String = json.optString("level")
                val account: Account = Account()
                account.userCurrentLevel = level
                this.api.service.updateUserLevel(level, expireDate)
                this.emitter.onNext(VerifyReferrerIdResponseValue(status, error))
                this.emitter.onComplete()
            } else {
                this.emitter.onError(APIResponseException(null, status, status, error, this.apiName, json, false))
                this.emitter.onComplete()
            }
        }
    }

    /**
     * Forwards the referrer verification error unchanged.
     */
    public class ErrorPassThroughD(emitter: ObservableEmitter<*>) : (Throwable) -> Unit {
        private val emitter: ObservableEmitter<*>

        init {
            this.emitter = emitter
        }

        public override fun invoke(error: Throwable) {
            this.emitter.onError(error)
            this.emitter.onComplete()
        }
    }

    /**
     * Stores CurrentReviewState on every success, true only when underReview is exactly 1.
     */
    public object ReviewStateUpdater : (LoadAccountResponseValue) -> Unit {
        public override fun invoke(response: LoadAccountResponseValue) {
            val underReview: Boolean = response.userInfo.underReview == 1
            LetsApplication.Companion.getStore().putBoolean("CurrentReviewState", underReview)
        }
    }

    /**
     * Success counterpart of ErrorInfoLogger: for the first loadAccount call only, reports
     * API_Success_Info with the time since CallTimeMarker's stamp and Result success.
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

    /**
     * Emits the whole status-0 body of the dialog config call; on failure the exception names the
     * dialog uri it was given.
     */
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

    /**
     * Forwards the dialog config error unchanged.
     */
    public class ErrorPassThroughE(emitter: ObservableEmitter<*>) : (Throwable) -> Unit {
        private val emitter: ObservableEmitter<*>

        init {
            this.emitter = emitter
        }

        public override fun invoke(error: Throwable) {
            this.emitter.onError(error)
            this.emitter.onComplete()
        }
    }
}
