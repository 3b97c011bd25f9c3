/*
 * Caches the service list JSON under ServiceListData and the notification message array under
 * NotifyDataMessage in the key-value store. cacheService and getServiceList write and read the
 * service list through io-scheduled Observables. removeNotifications rewrites the stored message
 * array without the given ids.
 */
package app.repository

import app.log.Logger2
import app.logging.AppLogger
import account.repository.PurchaseServiceDataRequestValue
import app.account.ServiceDataResponse
import app.util.jsonObjectIterator
import app.util.jsonStringIterator
import io.reactivex.rxjava3.core.Observable
import org.json.JSONArray
import org.json.JSONObject
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.exception.UseCaseException

class ServiceRepository {

    /**
     * The log line is written when the Observable is built; the store write happens on
     * subscription, and errors are logged before they reach the subscriber.
     */
    fun cacheService(jsonObject: JSONObject): Observable<Boolean>? {
        Logger2.log(AppLogger.formatGeneralOperate("db cacheService"))
        return Observable.create<Boolean> { emitter ->
            jsonObject.optString("version")
            LetsApplication.getStore().encode("ServiceListData", jsonObject.toString())
            emitter.onNext(true)
            emitter.onComplete()
        }.subscribeOn(Schedulers.io()).doOnError { error ->
            val log = AppLogger.formatAppError("update serviceData " + error.message)
            Logger2.log(log)
        }
    }

    /**
     * Emits the stored JSON wrapped in ServiceDataResponse, or fails with -50 and an empty message
     * when nothing is stored.
     */
    fun getServiceList(requestValue: PurchaseServiceDataRequestValue): Observable<ServiceDataResponse> {

        return Observable.create<ServiceDataResponse> { emitter ->

            val serviceData = LetsApplication.getStore().decodeString("ServiceListData")

            if (!serviceData.isNullOrEmpty()) {
                emitter.onNext(ServiceDataResponse(JSONObject(serviceData)))
                emitter.onComplete()
            } else {
                emitter.onError(UseCaseException(-50, "", null))
                emitter.onComplete()
            }

        }.subscribeOn(Schedulers.io())
    }


    companion object {
        private var instance: ServiceRepository? = null
            @JvmName("instanceValue") get() {
                if(field == null){
                    synchronized(ServiceRepository::class.java){
                        if (field == null){
                            field = ServiceRepository()
                        }
                    }
                }
                return field
            }

        fun getInstance(): ServiceRepository {
            return instance!!
        }
    }

    /**
     * Returns early when no message array is stored. Otherwise every element of removeList is
     * collected as an id string, and each stored object whose id field is not in that list is
     * copied into a new array that replaces the old one. Example: stored ids a, b, c with
     * removeList [b] leave a and c. A null removeList keeps every message but still rewrites the
     * array.
     */
    fun removeNotifications(removeList: JSONArray?) {
        Logger2.log(AppLogger.formatGeneralOperate("db removeNotificationAndSave"))
        val oldString = getNotificationMessage()

        if (oldString == null) {
            return
        }

        val needRemove: MutableList<String> = ArrayList()
        if (removeList != null) {

            removeList.jsonStringIterator().forEach {
                needRemove.add(it)
            }
        }
        val properties = JSONArray(oldString)
        val temProperties = JSONArray()

        // Keep only the messages whose id is not in the removal list
        properties.jsonObjectIterator().forEach {
            if (!needRemove.contains(it.optString("id"))) {
                temProperties.put(it)
            }
        }
        saveNotificationMessage(temProperties.toString())
    }

    fun getNotificationMessage(): String? {
        return LetsApplication.getStore().decodeString("NotifyDataMessage")
    }

    /**
     * Uses the same NotifyDataMessage key as NotifyRepository.saveNotifyDataMessage, so both
     * methods write the same entry.
     */
    fun saveNotificationMessage(info: String) {
        LetsApplication.getStore().encode("NotifyDataMessage", info)
    }
}
