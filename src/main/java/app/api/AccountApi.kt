package app.api

import analytics2.AnalyticsTracker
import app.repository.AccountRepository
import account.repository.AccountNameValue
import account.repository.BindSucceeded
import account.repository.JsonObjectResponse
import account.repository.LoadAccountResponseValue
import account.repository.LoginResponseValue
import app.util.CarrierInfo
import app.util.DeviceInfo2
import app.util.EnvChecks
import falconapi.ApiAgent
import io.reactivex.rxjava3.core.Observable
import org.json.JSONObject
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.Account
import world.letsgo.booster.android.exception.APIResponseException

class AccountApi {
    private val accountRepository: AccountRepository = AccountRepository.instance

    fun uploadDeviceInfo(service: String, alias: String, root: Int): Observable<LoginResponseValue> {
        // Observable.create is cold, so every subscription reruns the agent lookup and the upload.
        return Observable.create<LoginResponseValue> { emitter ->
            ApiRequester.instance.agent()
                .subscribe({ _: ApiAgent ->
                    val isEmulator = (EnvChecks.instance.isEmulatorResultLogged(LetsApplication.instance.applicationContext)) ||
                        (EnvChecks.instance.isDualAppResultLogged(LetsApplication.instance.applicationContext))
                    // The emulator or dual-app flag is stored before the upload, so it persists
                    // even if the request later fails.
                    LetsApplication.preferences.putBoolean("DeviceIsEmulator", isEmulator)
                    val data = JSONObject().apply {
                        // An empty alias falls back to the device model, so the server always
                        // receives a non-empty name when the model is known.
                        put("alias", alias.ifEmpty { DeviceInfo2.instance.model })
                        put("root", root)
                        put("client_id", DeviceInfo2.instance.androidId)
                        put("brand", DeviceInfo2.instance.brand)
                        put("type", DeviceInfo2.instance.model)
                        put("virtual", isEmulator)

                        val mccMnc = CarrierInfo.instance.mccMnc
                        // The carrier code is sent only when available. The uploaded flag is set
                        // only in that case, so a missing code leaves the flag untouched.
                        if (mccMnc != null) {
                            put("mcc_mnc", mccMnc)
                            LetsApplication.preferences.putBoolean("Tag_Uploaded_Mcc", true)
                        }
                    }
                    val path = "app30/device"
                    val form =
                        JSONObject()
                            .put("method", "POST")
                            .put("classify", "init")
                            .put("uri", path)
                            .put("type", "json")

                    ApiRequester.instance.post(service, form, data.toString().toByteArray(Charsets.UTF_8), false)
                        .subscribe({ value ->
                            val body = value.body
                            // A body that is not valid JSON throws here. RxJava's lambda observer
                            // routes that throw to the error handler below, so the caller gets it
                            // through onError.
                            val bodyObj = JSONObject(body)
                            val code = bodyObj.optInt("status")
                            val error = bodyObj.optString("error")
                            // Statuses 0, 1 and 2 all count as success and carry a parsed profile.
                            // Any other status becomes an APIResponseException that carries the
                            // status, the error text, the path and the body.
                            if (code in listOf(0, 1, 2)) {
                                val profile = Account.parseFromJson(body)
                                emitter.onNext(LoginResponseValue(bodyObj, code, profile, error))
                                emitter.onComplete()
                            } else {
                                val exception =
                                    APIResponseException(null, code, code, error, path, bodyObj, false)
                                emitter.onError(exception)
                                // The emitter ignores onComplete after onError because the stream
                                // has already terminated. Only the error reaches subscribers.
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
     * The side effects below run only for success statuses (0, 1, 2), because errors skip
     * doOnNext.
     */
    fun login(service: String, alias: String, root: Int): Observable<LoginResponseValue> {
        return uploadDeviceInfo(service, alias, root)
            .doOnNext { CarrierInfo.instance.refresh() }
            .doOnNext { value ->
                LetsApplication.preferences.putBoolean("Login_Success", true)
                // A success response can still carry error text. When that text is non-empty it is
                // kept as the first-login tip.
                if (value.error.isNotEmpty()) {
                    LetsApplication.preferences.putString("new_user_first_login_tip", value.error)
                }
            }
    }

    fun unbind(name: String): Observable<AccountNameValue> {
        return Observable.create<AccountNameValue> { emitter ->
            val path = "app30/push"
            val form =
                JSONObject()
                    .put("method", "DELETE")
                    .put("classify", "oauth")
                    .put("uri", path)
                    .put("type", "json")

            val data =
                JSONObject()
                    .put("name", name)

            // Bind and unbind use the same uri, "app30/push", and differ only in the method, PUT
            // versus DELETE.
            ApiRequester.instance.post(Const.SERVICE_1, form, data.toString().toByteArray(Charsets.UTF_8))
                .subscribe(/* onNext = */ { value ->
                    val body = value.body
                    val bodyObj = JSONObject(body)
                    val code = bodyObj.optInt("status")
                    val error = bodyObj.optString("error")
                    if (code == 0) {
                        // optString returns an empty string for a missing key, so absent gid or
                        // rid values are stored as empty strings.
                        accountRepository.updateGearAndRegId(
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
                }, /* onError = */
                    { e ->
                        emitter.onError(e)
                        emitter.onComplete()
                    })
        }
    }

    fun bind(name: String): Observable<BindSucceeded> {
        return Observable.create<BindSucceeded> { emitter ->
            val data =
                JSONObject()
                    .put(ExtrasKeys.InviteCode.str, LetsApplication.instance.inviteCode)
                    .put(ExtrasKeys.InviteBy.str, LetsApplication.instance.inviteCodeFrom)
                    .put(ExtrasKeys.Rid.str, getString(ExtrasKeys.AndroidSystemRegistrationToken.str, ""))
                    .put(ExtrasKeys.Gid.str, LetsApplication.instance.googleAdId)
                    .put(ExtrasKeys.Name.str, name)
            val path = "app30/push"
            val form =
                JSONObject()
                    .put("method", "PUT")
                    .put("classify", "oauth")
                    .put("uri", path)
                    .put("type", "json")
            ApiRequester.instance.post(Const.SERVICE_1, form, data.toString().toByteArray(Charsets.UTF_8))
                .subscribe(/* onNext = */ {
                    val body = it.body
                    val bodyObj = JSONObject(body)
                    val code = bodyObj.optInt("status")
                    val error = bodyObj.optString("error")
                    if (code == 0) {
                        accountRepository.updateGearAndRegId(
                            bodyObj.optString("gid"),
                            bodyObj.optString("rid")
                        )
                        emitter.onNext(BindSucceeded(name))
                        emitter.onComplete()
                    } else {
                        val exception =
                            APIResponseException(null, code, code, error, path, bodyObj, false)
                        emitter.onError(exception)
                        emitter.onComplete()
                    }
                }, /* onError = */ { e ->
                    emitter.onError(e)
                    emitter.onComplete()
                })
        }
    }

    fun addCar(name: String, serialNum: String): Observable<JsonObjectResponse> {
        return Observable.create<JsonObjectResponse> { emitter ->
            val data =
                JSONObject()
                    .put(ExtrasKeys.Alias.str, name)
                    .put(ExtrasKeys.DongleSN.str, serialNum)
            val path = "app30/v1/car"
            val form =
                JSONObject()
                    .put("method", "POST")
                    .put("classify", "oauth")
                    .put("uri", path)
                    .put("type", "json")

            ApiRequester.instance.post(Const.SERVICE_1, form, data.toString().toByteArray(Charsets.UTF_8))
                .subscribe(/* onNext = */ {
                    val body = it.body
                    val bodyObj = JSONObject(body)
                    val code = bodyObj.optInt("status")
                    val error = bodyObj.optString("error")
                    if (code == 0) {
                        emitter.onNext(JsonObjectResponse(bodyObj))
                        emitter.onComplete()
                    } else {
                        val exception =
                            APIResponseException(null, code, code, error, path, bodyObj, false)
                        emitter.onError(exception)
                        emitter.onComplete()
                    }
                }, /* onError = */ { e ->
                    emitter.onError(e)
                    emitter.onComplete()
                })
        }
    }

    fun loadAccount(): Observable<LoadAccountResponseValue> {
        return Observable.create<LoadAccountResponseValue> { emitter ->
            val path = "app30/account"
            ApiRequester.instance.getAccount()
                .subscribe(/* onNext = */ {
                    val account = Account.parseFromJson(it.body)
                    // A body that does not parse into an account ends as a plain Throwable, not an
                    // APIResponseException.
                    if (account != null) {
                        // Here the status comes from the parsed account, not from a raw JSON read
                        // as in the other calls.
                        if (account.status == 0) {
                            // The QR save banner wins over the dialog banner when present
                            val banner = account.qrSaveInfo?.qrBanner ?: account.dialogBanner
                            emitter.onNext(LoadAccountResponseValue(it.body, account, banner, true))
                            emitter.onComplete()
                        } else {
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
                }, /* onError = */ { e ->
                    emitter.onError(e)
                    emitter.onComplete()
                })
        }
    }

    fun refreshAccount(): Observable<LoadAccountResponseValue> {
        return loadAccount()
            .doOnNext { value ->
                val purchased = value.account.purchased
                // A null purchased value counts as not purchased. A false value does not reset the
                // stored purchase flags.
                if (purchased != null && purchased) {
                    AnalyticsTracker.instance.setUserProperty("Purchase", "clientpay")
                    LetsApplication.preferences.putBoolean("hadPurchase", true)
                    LetsApplication.preferences.putBoolean("userIsFirstPurchased", false)
                }
                val userLevel = value.account.userLevel
                if (userLevel != null) {
                    AnalyticsTracker.instance.setUserProperty("Services", userLevel)
                    Account().setUserCurrentLevel(userLevel)
                }
                val inviterInfo = value.account.inviterInfo
                if (inviterInfo != null) {
                    // Missing inviter fields default to false or an empty string, so a partial
                    // inviterInfo still yields a classification.
                    val official = inviterInfo.official ?: false
                    val extended = inviterInfo.extended ?: false
                    val earning = inviterInfo.earning ?: false
                    val inviter = inviterInfo.inviter ?: ""
                    LetsApplication.preferences.putBoolean("UserHadInviter", inviter.isNotEmpty())
                    // Classifies how the user came in, for the "Invitee" analytics property
                    var invitee = "none"
                    // When official, inviter and extended are all unset, the result stays "none"
                    // even if earning is true.
                    if (official || inviter != "" || extended) {
                        // Branch order matters. Official without extended gives "official"
                        // whatever earning is. Official with extended gives "official_extend", or
                        // "official_earning" when earning is set.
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
                    AnalyticsTracker.instance.setUserProperty("Invitee", invitee)
                }
            }
    }
}
