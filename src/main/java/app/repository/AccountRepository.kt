/*
 * Persists account, device-list, image, referrer and app-check data in the application's key-value
 * store and reads it back. Some reads and writes happen directly; others are wrapped in
 * single-item RxJava Observables that run on the io scheduler. The account is kept as JSON under
 * AccountData. readAccount parses it, and updateUserLevel and updateGearAndRegId read, modify and
 * write it back. Every account write goes through saveAccount, which also posts ON_ACCOUNT_CHANGED
 * on the default EventBus. Device-list, referrer and check-apps entries are plain strings that are
 * turned into org.json objects only when read.
 */
package app.repository

import message.model.EventType
import message.model.EventMessage
import app.log.Logger2
import app.logging.AppLogger
import account.repository.AppsRequestValue
import account.repository.DeviceListResponse
import account.repository.JsonResponseValue
import account.repository.LoadAccountResponseValue
import account.repository.RequestValue
import account.repository.UpdatePasswordResponseValue
import io.reactivex.rxjava3.core.Observable
import com.google.gson.GsonBuilder
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.Account
import world.letsgo.booster.android.exception.UseCaseException

class AccountRepository {
    companion object {
        /**
         * Created lazily by its own getter. A double-checked lock on the class means the first
         * read builds the single instance and later reads return it without entering the lock.
         */
        private var instance: AccountRepository? = null
            @JvmName("instanceValue") get() {
                if(field == null){
                    synchronized(AccountRepository::class.java){
                        if (field == null){
                            field = AccountRepository()
                        }
                    }
                }
                return field
            }

        /**
         * Reads instance through the lazy getter, which assigns the field before returning it, so
         * the !! only unwraps the nullable type.
         */
        fun getInstance(): AccountRepository {
            return instance!!
        }
    }

    /**
     * Emits one LoadAccountResponseValue holding the cached account, or fails with
     * UseCaseException code -50 when readAccount returns null; requestValue is not read.
     */
    fun getAccount(requestValue: AppsRequestValue): Observable<LoadAccountResponseValue> {
        return Observable.create<LoadAccountResponseValue> { emitter ->
            val account = readAccount()
            if (account != null) {
                emitter.onNext(LoadAccountResponseValue(null, account, null, false))
                emitter.onComplete()
            } else {
                emitter.onError(UseCaseException(-50, "Not Found from Database", null))
                emitter.onComplete()
            }
        }.subscribeOn(Schedulers.io())

    }

    /**
     * Decodes the string under AccountData, with null as the default for a missing key, and hands
     * it to Account.parseFromJson.
     */
    fun readAccount(): Account? {
        val cache = LetsApplication.getStore().decodeString("AccountData", null)
        return Account.parseFromJson(cache)
    }


    /**
     * Stores the given string as the account, then emits that same string. The store write and
     * event post run on the io scheduler when subscribed, and any error is logged through Logger2
     * before it reaches the subscriber.
     */
    fun updateAccount(account: String?): Observable<String> {
        return Observable.create<String> { emitter ->

            saveAccount(account)
            emitter.onNext(account!!)
            emitter.onComplete()

        }.subscribeOn(Schedulers.io()).doOnError { error ->
            val log = AppLogger.formatAppError("update accountData " + error.message)
            Logger2.log(log)
        }
    }

    /**
     * A null account leaves the stored value untouched, but the change event is still posted, so
     * listeners are notified on every call.
     */
    fun saveAccount(account: String?) {

        if (account != null) {
            LetsApplication.getStore().encode("AccountData", account)
        }

        EventBus.getDefault().post(EventMessage(EventType.ON_ACCOUNT_CHANGED, ""))

    }


    /**
     * Loads the account, overwrites userLevel only when a type is given, always sets endDate, then
     * serialises the account back with Gson. Example: with no stored account, Gson serialises null
     * to the text null and that string is passed to saveAccount. runCatching discards any
     * exception from the save.
     */
    fun updateUserLevel(userAccountType: String?, endDate: Long) {

        val account = readAccount()
        if (account != null) {
            if (userAccountType != null) {
                account.userLevel = userAccountType
            }
            account.endDate = endDate
        }
        runCatching {
            saveAccount(GsonBuilder().create().toJson(account))
        }
    }

    /**
     * Same read-modify-write as updateUserLevel, setting gearId and regId; any exception from
     * serialising or saving is caught and ignored.
     */
    fun updateGearAndRegId(gid: String, rid: String) {

        val account = readAccount()
        if (account != null) {
            account.gearId = gid
            account.regId = rid
        }
        try {
            saveAccount(GsonBuilder().create().toJson(account))
        } catch (e: Exception) {

        }
    }


    /**
     * Emits the stored device list parsed into a JSONObject, or fails with code -50 when the key
     * holds nothing. A malformed string makes the JSONObject constructor throw inside create, and
     * RxJava delivers that as an error.
     */
    fun getDeviceList(requestValue: RequestValue): Observable<DeviceListResponse> {

        return Observable.create<DeviceListResponse> { emitter ->

            val deviceListInfo =
                LetsApplication.getStore().decodeString("DeviceListData")
            if (deviceListInfo != null) {

                emitter.onNext(DeviceListResponse(JSONObject(deviceListInfo)))
                emitter.onComplete()
            } else {
                emitter.onError(UseCaseException(-50, null, null))
                emitter.onComplete()
            }

        }.subscribeOn(Schedulers.io())
    }


    fun saveDeviceList(deviceListInfo: String) {
        LetsApplication.getStore().encode("DeviceListData", deviceListInfo)
    }

    /**
     * Writes newStr into the password field of the stored device-list JSON and emits it back. With
     * no stored list it still emits newStr but saves nothing. A null newStr emits a response
     * holding null and changes nothing.
     */
    fun setDevicePassword(newStr: String?): Observable<UpdatePasswordResponseValue> {

        return Observable.create<UpdatePasswordResponseValue> { emitter ->

            val deviceListInfo =
                LetsApplication.getStore().decodeString("DeviceListData")

            if (newStr != null) {
                if (deviceListInfo != null) {
                    val jsonObject = JSONObject(deviceListInfo)
                    jsonObject.put("password", newStr)
                    saveDeviceList(jsonObject.toString())
                }

                emitter.onNext(UpdatePasswordResponseValue(newStr))
                emitter.onComplete()
            } else {
                emitter.onNext(UpdatePasswordResponseValue(null))
                emitter.onComplete()
            }


        }.subscribeOn(Schedulers.io())

    }


    /**
     * Stores content under ImgResourceKey_ followed by imgKey and the string resource p. It also
     * records imgKey in the localImgResKeySet set, and saves the current time in milliseconds
     * under imgKey itself when imgKey is not empty.
     */
    fun saveImgResource(imgKey: String, content: String) {
        LetsApplication.getStore()
            .encode("ImgResourceKey_" + imgKey + LetsApplication.getInstance().getString(R.string.p) , content)

        val keySet: MutableSet<String> =
            LetsApplication.getStore().decodeStringSet("localImgResKeySet", null) ?: mutableSetOf()
        // The set is re-encoded only when the key is new, so saving the same image again does not
        // rewrite it.
        if (!keySet.contains(imgKey)) {
            keySet.add(imgKey)
            LetsApplication.getStore().encode("localImgResKeySet", keySet)
        }

        if (imgKey.isNotEmpty()) {
            LetsApplication.getStore().encode(imgKey, System.currentTimeMillis())
        }

    }


    /**
     * Must build the key exactly as saveImgResource does, or stored content will not be found.
     */
    fun getImgResource(imgKey: String): String? {
        return LetsApplication.getStore()
            .decodeString("ImgResourceKey_" + imgKey + LetsApplication.getInstance().getString(R.string.p))
    }

    /**
     * Removes only the content entry; the key-set member and timestamp written by saveImgResource
     * stay in place. Null or unknown keys are ignored.
     */
    fun removeImgResource(removeKey: String?) {
        if (removeKey != null && LetsApplication.getStore().decodeString(
                "ImgResourceKey_" + removeKey + LetsApplication.getInstance()
                    .getString(R.string.p)) != null) {
            LetsApplication.getStore().remove("ImgResourceKey_" + removeKey + LetsApplication.getInstance()
                .getString(R.string.p))
        }
    }

    /**
     * Emits the stored referrer JSON, or fails with code -10 when it is null or empty;
     * forceRefresh is not read.
     */
    fun loadReferrers(forceRefresh: Boolean): Observable<JsonResponseValue> {
        return Observable.create<JsonResponseValue> { emitter ->

            val jsonString = LetsApplication.getStore().decodeString("ReferenceListData")
            if (!jsonString.isNullOrEmpty()) {
                val jsonObject = JSONObject(jsonString)
                emitter.onNext(JsonResponseValue(jsonObject))
                emitter.onComplete()
            } else {
                emitter.onError(UseCaseException(-10, null, null))
                emitter.onComplete()
            }

        }.subscribeOn(Schedulers.io())
    }


    /**
     * Writes the referrer string on the io scheduler and emits true; errors are logged before they
     * reach the subscriber.
     */
    fun saveReferrerList(referrerList: String): Observable<Boolean> {
        return Observable.create<Boolean> { emitter ->
            LetsApplication.getStore().encode("ReferenceListData", referrerList)
            emitter.onNext(true)
            emitter.onComplete()
        }.subscribeOn(Schedulers.io()).doOnError { error ->
            val log = AppLogger.formatAppError("deal user referrers " + error.message)
            Logger2.log(log)
        }
    }

    /**
     * Parses the stored check-apps string as a JSON array, returning null when nothing is stored.
     */
    fun getCheckAppsList(): JSONArray? {

        val apps =
            LetsApplication.getStore().decodeString("CheckAppsListData")
        if (apps != null) {
            return JSONArray(apps)
        }
        return null
    }


    /**
     * Overwrites the whole check-apps entry with appId, so the value must be JSON array text for
     * getCheckAppsList to parse it.
     */
    fun storeNeedCheckApps(appId: String?) {
        Logger2.log(AppLogger.formatGeneralOperate("db storeNeedCheckApps"))
        LetsApplication.getStore().encode("CheckAppsListData", appId)
    }
}
