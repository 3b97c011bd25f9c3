/*
 * Stores the service list as JSON text in LetsApplication.kv and edits the stored notification
 * message list. cacheService and getServiceList write and read the service JSON through
 * Observables run on the io scheduler, and ServiceUpdateErrorLogger logs errors from cacheService.
 * removeNotifications reads the NotifyDataMessage array, drops entries whose id is listed and
 * writes the rest back. NotifyDataStore also writes that same key. One shared instance comes from
 * getInstance.
 */
package app.session

import io.reactivex.rxjava3.core.Observable
import app.account.PurchaseServiceDataRequestValue
import app.account.ServiceDataResponse
import app.core.MainThreadChecker
import app.util.jsonObjectIterator
import app.util.jsonStringIterator
import io.reactivex.rxjava3.schedulers.Schedulers
import org.json.JSONArray
import org.json.JSONObject
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.exception.UseCaseException

class ServiceDataStore
{
    // The object is turned into text only when the Observable is subscribed, so any changes made
    // to it before subscription are included in what is saved.
    fun cacheService(jsonObject: JSONObject): Observable<Boolean>
    {
        MainThreadChecker.shouldRunInBackground(message = "db cacheService")
        return Observable
                .create<Boolean> { emitter ->
                    val jsonString = jsonObject.toString()
                    LetsApplication.kv.encode("ServiceListData", jsonString)
                    emitter.onNext(true)
                    emitter.onComplete()
                }
                .subscribeOn(Schedulers.io()).doOnError(ServiceUpdateErrorLogger())
    }

    // Fails with code -50 when nothing or an empty string is stored. Otherwise the text is parsed
    // into a JSONObject, and a parse failure arrives as an Observable error.
    fun getServiceList(requestValue: PurchaseServiceDataRequestValue): Observable<ServiceDataResponse>
    {
        return Observable
                .create<ServiceDataResponse> { emitter ->
                    LetsApplication.kv.decodeString("ServiceListData").let {
                        if (it == null || it.isEmpty())
                        {
                            emitter.onError(UseCaseException(-50, "", null))
                            emitter.onComplete()
                        }
                        else
                        {
                            JSONObject(it).let {
                                emitter.onNext(ServiceDataResponse(it))
                                emitter.onComplete()
                            }
                        }
                    }
                }
                .subscribeOn(Schedulers.io())
    }

    fun getNotifyDataMessage(): String?
    {
        return LetsApplication.kv.decodeString("NotifyDataMessage")
    }

    fun saveNotifyDataMessage(notifyData: String?)
    {
        LetsApplication.kv.encode("NotifyDataMessage", notifyData)
    }

    // Runs synchronously on the caller's thread and returns without change when no message list is
    // stored. The ids in the array are collected as strings, and each stored notification whose id
    // is among them is dropped. For example, ids ["2"] over notifications with ids 1, 2 and 3
    // saves only 1 and 3. A null array rewrites the list unchanged.
    fun removeNotifications(array: JSONArray?)
    {
        MainThreadChecker.shouldRunInBackground(message = "db removeNotificationAndSave")
        val notifyData = this.getNotifyDataMessage() ?: return

        val ids = mutableListOf<String>()
        if (array != null)
        {
            array.jsonStringIterator().let {
                if(it != null)
                {
                    while(it.hasNext()) ids.add(it.next())
                }
            }
        }

        // Stored text that is not a JSON array makes this constructor throw, and nothing here
        // catches that, so the exception reaches the caller.
        JSONArray(notifyData).let { jsonArr ->
            val newArr = JSONArray()
            jsonArr.jsonObjectIterator().let {
                while(it.hasNext())
                {
                    // optString gives an empty string for a missing id, so notifications without
                    // an id are kept unless an empty id was passed in.
                    it.next().let { notification ->
                        if(ids.contains(notification.optString("id")) == false) newArr.put(notification)
                    }
                }
            }

            newArr.toString().let {
                this.saveNotifyDataMessage(it)
            }
        }
    }

    companion object
    {
        private var instance: ServiceDataStore? = null
        // Creates the store on the first call. The field is checked again inside the class lock
        // before the store is constructed.
        fun getInstance(): ServiceDataStore
        {
            if (this.instance == null)
            {
                synchronized(ServiceDataStore::class.java)
                {
                    if (this.instance == null)
                    {
                        this.instance = ServiceDataStore()
                    }
                }
            }

            return instance!!
        }
    }

}
