/*
 * Persists account, device, reference-list, check-app and image data as strings in the key-value
 * store LetsApplication.kv, with one shared instance from getInstance. The account is kept as Gson
 * JSON under one key. Each account update method reads it through getCachedAccount, changes fields
 * and writes it back through cacheAccount, which also posts an account-changed event on the
 * default EventBus. The Observable methods do their storage work only when subscribed, on the io
 * scheduler. Image entries use a composite key made from the image key plus a string resource, and
 * the bare keys are also tracked in a separate string set.
 */
package app.session

import io.reactivex.rxjava3.core.Observable
import app.account.AccountUpdateRequest
import app.account.LoadAccountResponseValue
import app.account.QueryAccountDevicesRequestValue
import app.account.QueryAccountDevicesResponseValue
import app.account.ReferenceListResponseValue
import app.account.UpdatePasswordResponseValue
import io.reactivex.rxjava3.schedulers.Schedulers
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import message.model.EventMessage
import message.model.EventType
import java.time.Instant
import org.json.JSONObject
import org.greenrobot.eventbus.EventBus
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.Account
import world.letsgo.booster.android.data.bean.CheckApps
import world.letsgo.booster.android.data.bean.DataInfo
import world.letsgo.booster.android.data.bean.DeviceData
import world.letsgo.booster.android.exception.UseCaseException
import app.core.MainThreadChecker

class AppDataStore
{
    // Null or empty ids leave the stored values as they are, so a caller can update just one of
    // the two. With no cached account nothing is written and no event is posted.
    fun updateGearAndRegId(gearId: String?, regId: String?)
    {
        val account = this.getCachedAccount()
        if (account != null)
        {
            if (gearId != null && gearId.isNotEmpty()) account.gearId = gearId
            if (regId != null && regId.isNotEmpty()) account.regId = regId
            this.cacheAccount(account)
        }
    }

    // Only non-null arguments overwrite fields; for example, a null level with a non-null end date
    // changes only endDate. Without a cached account nothing is written.
    fun updateUserLevelAndEndDate(userLevel: String?, endDate: Long?)
    {
        val account = this.getCachedAccount()
        if (account != null)
        {
            if (userLevel != null) account.userLevel = userLevel
            if (endDate != null) account.endDate = endDate
            this.cacheAccount(account)
        }
    }

    // A null name leaves the name unchanged, but the account is still re-saved, so the
    // account-changed event is posted anyway.
    fun updateName(name: String?)
    {
        val account = this.getCachedAccount()
        if (account != null)
        {
            if (name != null) account.name = name
            this.cacheAccount(account)
        }
    }

    // Merges credentials into the stored device data when subscribed. If nothing is stored or it
    // has no data section, a new DeviceData is built from both arguments as given, nulls included.
    // Otherwise only non-null arguments overwrite the stored name and password. The emitted
    // response carries the password argument as passed.
    fun saveDeviceAccount(accountID: String?, password: String?): Observable<Any>
    {
        return Observable
                .create<Any> { emitter ->
                    val dataString = LetsApplication.kv.decodeString("DeviceListData")
                    var deviceData = DeviceData.parseFromJson(dataString)
                    if (deviceData?.data == null)
                    {
                        deviceData = DeviceData(data = DataInfo(accountID, password))
                    } else {
                        if(accountID != null) deviceData?.data?.accountName = accountID
                        if(password != null) {deviceData?.data?.accountPass = password}
                    }
                    // cacheDeviceData catches its own exceptions, so the response below is emitted
                    // whether or not the write succeeded.
                    this.cacheDeviceData(deviceData)
                    emitter.onNext(UpdatePasswordResponseValue(password))
                    emitter.onComplete()
                }
                .subscribeOn(Schedulers.io())
    }

    // Null accounts are ignored. The event is posted only after the encode call returns. Any
    // exception from Gson, the store or the post is caught here, so callers are not told when a
    // save fails.
    fun cacheAccount(account: Account?)
    {
        if (account == null) return

        try
        {
            val gson = GsonBuilder().create()
            gson.toJson(account)
                    .let {
                        LetsApplication.kv.encode("AccountData", it)

                        EventBus.getDefault().post(EventMessage(EventType.ON_ACCOUNT_CHANGED, ""))
                    }
        }
        catch (e: Throwable)
        {
            // a failed save is ignored
        }
    }

    // Does not delete the account. It is marked expired, its end date is set to the current epoch
    // second, its name is cleared and it is re-saved. The device data is removed whether or not an
    // account existed.
    fun clearAccount()
    {
        this.getCachedAccount().let {
            if (it != null)
            {
                it.userLevel = "expired"
                it.endDate = Instant.now().epochSecond

                it.name = null

                this.cacheAccount(it)
            }

            // Passing null makes cacheDeviceData remove the device-list key.
            this.cacheDeviceData(null)
        }
    }

    // Builds the same key as storeImgResource and getImgResource (prefix, image key, then the
    // string resource) and removes the entry only when a value is present. The key set and the
    // timestamp entry written by storeImgResource are left in place.
    fun removeImgResource(key: String?)
    {
        if (key != null)
        {
            val nativeResName = LetsApplication.instance.getString(R.string.p)
            LetsApplication.kv.decodeString("ImgResourceKey_${key}${nativeResName}").let {
                if(it!=null) LetsApplication.kv.remove("ImgResourceKey_${key}${nativeResName}")
            }
        }
    }

    // Emits the stored reference-list text parsed as a JSONObject, or a UseCaseException with code
    // -10 when nothing or an empty string is stored. Stored text that is not a JSON object makes
    // the constructor throw inside create, and the Observable delivers that as an error.
    fun getReferenceList(isRefresh: Boolean, isSilent: Boolean): Observable<ReferenceListResponseValue>
    {
        return Observable
                .create<ReferenceListResponseValue> { emitter ->
                    LetsApplication.kv.decodeString("ReferenceListData").let {
                        if (it == null || it.isEmpty())
                        {
                            emitter.onError(UseCaseException(-10, null, null))
                            emitter.onComplete()
                        }
                        else
                        {
                            emitter.onNext(ReferenceListResponseValue(JSONObject(it)))
                            emitter.onComplete()
                        }
                    }
                }
                .subscribeOn(Schedulers.io())
    }

    // Emits the cached account wrapped in a LoadAccountResponseValue with null and false extras,
    // or fails with code -50 when no account is stored.
    fun getAccount(requestValue: AccountUpdateRequest): Observable<Any>
    {
        return Observable
                .create<Any> { emitter ->
                    this.getCachedAccount().let {
                        if (it != null)
                        {
                            emitter.onNext(LoadAccountResponseValue(it, null, false))
                            emitter.onComplete()
                        }
                        else
                        {
                            emitter.onError(UseCaseException(-50, "Not Found from Database", null))
                        }
                    }
                }
                .subscribeOn(Schedulers.io())
    }

    // Looks up the content under the same composite key that storeImgResource writes and returns
    // null when nothing is found.
    fun getImgResource(imgKey: String): String?
    {
        LetsApplication.kv.decodeString("ImgResourceKey_${imgKey}${LetsApplication.instance.getString(R.string.p)}")?.let {
            return it
        }
        return null
    }

    // Decodes the stored device-list JSON into DeviceData with Gson and emits it, or fails with
    // code -50 when nothing or an empty string is stored. Malformed JSON throws inside create and
    // arrives as an Observable error.
    fun getDeviceList(requestValue: QueryAccountDevicesRequestValue): Observable<QueryAccountDevicesResponseValue>
    {
        return Observable
                .create<QueryAccountDevicesResponseValue> { emitter ->
                    LetsApplication.kv.decodeString("DeviceListData").let {
                        if (it == null || it.isEmpty())
                        {
                            emitter.onError(UseCaseException(-50, null, null))
                        }
                        else
                        {
                            val gson = GsonBuilder().create()

                            gson.fromJson(it, DeviceData::class.java).let {
                                emitter.onNext(QueryAccountDevicesResponseValue(it))
                                emitter.onComplete()
                            }
                        }
                    }
                }
                .subscribeOn(Schedulers.io())
    }

    // Parses the stored text with the CheckAppsListType token, which has the same element type
    // that storeCheckAppsList writes with. Any exception during parsing is caught and null is
    // returned instead.
    fun getCheckAppsList(): List<CheckApps>?
    {
        val checkListStr = LetsApplication.kv.decodeString("CheckAppsListData")
        try
        {
            val listType = CheckAppsListType().type
            return Gson().fromJson<List<CheckApps>>(checkListStr, listType)
        }
        catch (e: Throwable)
        {
            // unreadable data is treated as missing
        }

        return null
    }

    // Reads the JSON written by cacheAccount. Every update method and clearAccount start from this
    // value, and their changes persist only once the account is passed back to cacheAccount.
    fun getCachedAccount(): Account?
    {
        return LetsApplication.kv.decodeString("AccountData", null).let {
            Account.parseFromJson(it)
        }
    }

    // Saves the account when subscribed and emits its string form. cacheAccount catches its own
    // exceptions, so the AccountUpdateErrorLogger sees only errors raised elsewhere in this chain.
    fun updateAccount(account: Account?): Observable<Any>
    {
        return Observable
                .create<Any> {
                    this.cacheAccount(account)
                    it.onNext(account.toString())
                    it.onComplete()
                }
                .subscribeOn(Schedulers.io()).doOnError(AccountUpdateErrorLogger())
    }

    // Writes the content under the composite key. If the bare image key is new, it is added to the
    // set under localImgResKeySet, and the set is created on first use. The current time in
    // milliseconds is then stored under the bare image key. For example, storing key a twice
    // writes the content twice but the set still holds one entry, a.
    fun storeImgResource(imgKey: String, content: String)
    {
        val nativeResName = LetsApplication.instance.getString(R.string.p)
        LetsApplication.kv.encode("ImgResourceKey_${imgKey}${nativeResName}", content)
        LetsApplication.kv.decodeStringSet("localImgResKeySet", null).let {
            var current: MutableSet<String>? = it
            if (current == null) current = linkedSetOf<String>()
            if (!current.contains(imgKey))
            {
                current.add(imgKey)
                LetsApplication.kv.encode("localImgResKeySet", current)
            }
        }
        // remember when this image key was stored
        if (imgKey.isNotEmpty()) LetsApplication.kv.encode(imgKey, System.currentTimeMillis())
    }

    // Writes the raw string under the key that getReferenceList reads. That method parses the
    // string as a JSON object, so the text must be a JSON object for a later read to succeed.
    fun saveReferrerList(referrerList: String): Observable<Any>
    {
        return Observable
                .create<Any> { emitter ->
                    LetsApplication.kv.encode("ReferenceListData", referrerList)
                    emitter.onNext(true)
                    emitter.onComplete()
                }
                .subscribeOn(Schedulers.io())
                .doOnError(ReferrerErrorLogger())
    }
    
    // Null lists are ignored. The list is serialised with CheckAppsListSaveType, and any
    // serialisation or storage exception is caught and dropped.
    fun storeCheckAppsList(apps: List<CheckApps>?)
    {
        if (apps == null) return

        MainThreadChecker.shouldRunInBackground(message = "db storeNeedCheckApps")
        try
        {
            Gson().toJson(apps, CheckAppsListSaveType().type).let {
                LetsApplication.kv.encode("CheckAppsListData", it)
            }
        }
        catch (e: Throwable)
        {
            // a failed save is ignored
        }
    }

    // Null removes the device-list key entirely, and getDeviceList then fails with code -50. Any
    // exception during serialisation or storage is caught and dropped.
    fun cacheDeviceData(data: DeviceData?)
    {
        try
        {
            if (data == null)
            {
                LetsApplication.kv.remove("DeviceListData")
            }
            else
            {
                val gson = GsonBuilder().create()
                gson.toJson(data).let {
                    LetsApplication.kv.encode("DeviceListData", it)
                }
            }
        }
        catch (e: Throwable)
        {
            // a failed save is ignored
        }
    }

    companion object
    {
        private var instance: AppDataStore? = null
        // Creates the store on the first call. The field is checked again inside the class lock
        // before the store is constructed.
        fun getInstance(): AppDataStore
        {
            if (this.instance == null)
            {
                synchronized(AppDataStore::class.java) {
                    if (this.instance == null)
                    {
                        this.instance = AppDataStore()
                    }
                }
            }

            return instance!!
        }
    }

}
