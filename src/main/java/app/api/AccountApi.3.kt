package app.api

import io.reactivex.rxjava3.schedulers.Schedulers
import account.repository.AppsRequestValue
import account.repository.LoadAccountResponseValue
import account.repository.RequestValue
import app.repository.AccountRepository
import app.util.CarrierInfo
import app.util.CountryChecker
import app.util.DeviceInfo2
import app.util.NotificationHelper
import app.util.ThreadChecker
import io.reactivex.rxjava3.core.Observable
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import world.letsgo.booster.android.application.LetsApplication

class AccountApi private constructor() {
    companion object {
        private var instance: AccountApi? = null
        fun getInstance(): AccountApi {
            // The instance is built lazily on first request. The second null check inside the lock
            // stops two threads that both passed the outer check from each creating one.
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

    fun verifyReferrerId(referrerId: String): Observable<Any?> {
        ThreadChecker.isNotMainThread("api verifyReferrerId")
        return Observable.create<Any?> { emitter ->
            val body = JSONObject()
            body.put("inviter_gid", referrerId)
            val header = JSONObject()
            header.put("method", "POST")
            header.put("classify", "general")
            header.put("uri", "app30/device/promotion")
            header.put("type", "json")
            ApiRequester.buildRequest("verifyReferrerId", header, body.toString().toByteArray(), true).subscribe({ promotionRaw ->
                ParseAccountCallback(this, emitter, "app30/device/promotion").invoke(promotionRaw)
            }, { t ->
                ErrorPassThroughD(emitter).invoke(t)
            })
        }.subscribeOn(Schedulers.io())
    }

    fun loadRemoteDialogImgResources(imageKey: String): Observable<Any?> {
        ThreadChecker.isNotMainThread("api loadRemoteDialogImgResources")
        return Observable.create<Any?> { emitter ->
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

    fun uploadLog(isAuto: Boolean, logPath: String, headerParam: String): Observable<Any?> {
        // isAuto picks both the request name and the path: "autoUpLog" with "app30/app/log/auto",
        // or "logUpload" with "app30/app/log".
        val apiName = if (isAuto) "autoUpLog" else "logUpload"
        ThreadChecker.isNotMainThread("api $apiName")
        return Observable.create<Any?> { emitter ->
            val uri = if (isAuto) "app30/app/log/auto" else "app30/app/log"
            val header = JSONObject()
            header.put("method", "POST")
            header.put("classify", "general")
            header.put("uri", uri)
            // headerParam is passed through as the "header" field, and the body is sent as
            // octet-stream rather than JSON.
            header.put("header", headerParam)
            header.put("type", "octet-stream")
            ApiRequester.buildRequest(apiName, header, logPath.toByteArray(), true).subscribe({ logUploadRaw ->
                ApiResultHandler(emitter, apiName, uri).invoke(logUploadRaw)
            }, { t ->
                ErrorPropagator(emitter).invoke(t)
            })
        }.subscribeOn(Schedulers.io())
            .doOnSubscribe({ response ->
                BindEventIgnorer.invoke(response)
            }).doOnNext({ response ->
                ProfileEventIgnorer.invoke(response)
            }).doOnError({ err ->
                ErrorIgnorer.invoke(err)
            })
    }
     fun login(alias: String, code: Int): Observable<Any?> {
        ThreadChecker.isNotMainThread("api login")
        return Observable.create<Any?> { emitter ->
            ItemHeaderBinding.getInstance().requestLogin().subscribe({ loginRaw ->
               DeviceUploader("login", alias, code, emitter).invoke(loginRaw)
            }, { t ->
                ErrorPropagatorF(emitter).invoke(t)
            })
        }.subscribeOn(Schedulers.io())
            .doOnSubscribe({ response ->
                SubscriptionEventIgnorer.invoke(response)
            }).doOnNext({ response ->
                LoginEventHandler.invoke(response)
            }).doOnNext({ response ->
                LoginSuccessRecorder.invoke(response)
            }).doOnNext({ response ->
                LoginSuccessHandler.invoke(response)
            }).doOnError({ err ->
                LoginErrorHandler.invoke(err)
            })
    }

     fun queryAccountDeviceList(requestValue: RequestValue): Observable<Any?> {
        ThreadChecker.isNotMainThread("api queryAccountDeviceList")
        return Observable.create<Any?> { emitter ->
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

    fun accountBindingDevice(loginName: String, loginPassword: String, cover: Boolean): Observable<Any?> {
        ThreadChecker.isNotMainThread("api accountBindingDevice")
        return Observable.create<Any?> { emitter ->
            val uri = "app30/user/devices"
            val body = JSONObject()
            body.put("username", loginName)
            body.put("password", loginPassword)
            // cover is sent as "need_bind" alongside the credentials in the same body.
            body.put("need_bind", cover)
            val header = JSONObject()
            header.put("method", "POST")
            header.put("classify", "general")
            header.put("uri", uri)
            header.put("type", "json")
            ApiRequester.buildRequest("accountBindingDevice", header, body.toString().toByteArray(), true).subscribe({ bindRaw ->
                BindResultHandler(this, emitter, loginName, uri).invoke(bindRaw)
            }, { t ->
                CallbackErrorForwarder(emitter).invoke(t)
            })
        }.subscribeOn(Schedulers.io())
    }

    fun refreshFreeTrialDate(): Observable<Any?> {
        return Observable.create<Any?> { emitter ->
            val uri = String.format("app30/users/%s/ensure-trial", LetsApplication.getInstance().getRid())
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

    fun accountRegister(userName: String, password: String): Observable<Any?> {
        ThreadChecker.isNotMainThread("api accountRegister")
        return Observable.create<Any?> { emitter ->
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
                ErrorPropagatorE(emitter).invoke(t)
            })
        }.subscribeOn(Schedulers.io())
    }

    fun removeDesignatedDevice(userName: String, deviceId: String): Observable<Any?> {
        ThreadChecker.isNotMainThread("api removeDesignatedDevice")
        return Observable.create<Any?> { emitter ->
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

    fun getUserReferrerList(refresh: Boolean): Observable<Any?> {
        ThreadChecker.isNotMainThread("api getUserReferrerList")
        return Observable.create<Any?> { emitter ->
            val country = LetsApplication.store.getString("user_current_country", null)
            // The region query is added only when a country is stored. Otherwise the plain
            // promotion path is requested.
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
                ErrorPropagatorG(emitter).invoke(t)
            })
        }.subscribeOn(Schedulers.io())
    }

    fun updateUserPassword(newPwd: String?): Observable<Any?> {
        ThreadChecker.isNotMainThread("api updateUserPassword")
        return Observable.create<Any?> { emitter ->
            val uri = "app30/user"
            val body = JSONObject()
            // With org.json, putting a null value removes the key, so a null newPwd sends "{}".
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



    private val service: AccountRepository = AccountRepository.getInstance()
    var campaignUploaded : Boolean = false
    var batteryUploadState : Boolean? = null
    /**
     * This flips to false on the first loadAccount call and never returns to true for this
     * instance.
     */
    private var firstLoad = true

    /**
     * Sends device details to "app30/device" with PATCH. Some fields (country, campaign, battery)
     * are added only when stored flags say they are pending, and later steps in the chain record
     * that they were sent.
     */
    fun loadAccount(requestValue: AppsRequestValue): Observable<LoadAccountResponseValue> {
        // Only the first loadAccount call on this instance sees autoUpdate as true; every later
        // call sees false. The value is captured before the lambdas below so each call keeps its
        // own flag.
        val autoUpdate = firstLoad
        firstLoad = false
        // This runs when loadAccount is called, not inside the block given to Observable.d, so it checks
        // the caller's thread.
        ThreadChecker.isNotMainThread("api loadAccount")
        // shared by the subscribe, success and error callbacks below
        val interval = Ref.LongRef()
        return Observable.create<LoadAccountResponseValue> { emitter ->
                val body = JSONObject()
                val deviceInfo = DeviceInfo2
                body.put("brand",deviceInfo.getBrand())
                body.put("type",deviceInfo.getModel())
                // The push token is sent as an empty string when notifications are disabled or no
                // "UserUmengToken" is stored.
                body.put("push_token", if(NotificationHelper.areNotificationsEnabled()){
                    LetsApplication.store.getString("UserUmengToken", "") }else ""
                )
                // The "apps" key is left out entirely when getApps returns null.
                val apps = requestValue.getApps()
                if (apps != null)
                    body.put("apps", apps)
                val store = LetsApplication.store
                // The country is sent only when "User_Country_Need_Update" is set and the stored
                // value passes CountryChecker. Otherwise cc stays null and the key is omitted.
                val countryNeedUpdate = store.getBoolean("User_Country_Need_Update", false)
                var cc: String? = null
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
                // A missing "AfCampaignUploadApi" reads as true, so the campaign fields are sent
                // only once that flag has been written false. campaignUploaded lets a later step
                // set it back to true, so they are not sent again.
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

                // batteryRecord stays null when nothing has been stored yet, so the first
                // comparison differs from any non-null current value. In that case source_battery
                // is sent.
                var batteryRecord : Boolean ? = null
                if (store.containsKey("SourceBatteryUploadApi")) {
                    batteryRecord = store.getBoolean("SourceBatteryUploadApi", false)
                }
                val batteryCurrent = deviceInfo.getSourceBattery()
                if (batteryRecord != batteryCurrent) {
                    // The sent value is held here and written to "SourceBatteryUploadApi" only by
                    // the step further down the chain.
                    batteryUploadState = batteryCurrent
                    body.put("source_battery", batteryCurrent)
                }
                val mcc_mnc =  CarrierInfo.getMccMnc()
                // "Tag_Uploaded_Mcc" is written as soon as mcc_mnc goes into the body, before the
                // request result is known.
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
                    ErrorPropagatorI(emitter).invoke(t)
                })
            }.subscribeOn(Schedulers.io())
            .doOnSubscribe({ response ->
                OnOrOffRecorder(interval, autoUpdate).invoke(response)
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
               // This persists the flag only when this instance added campaign fields. Once true,
               // the block that adds them is skipped on later calls.
               if(campaignUploaded) LetsApplication.store.putBoolean("AfCampaignUploadApi", true)
            })
            .doOnNext({ response ->
                val state = batteryUploadState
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
}
