/*
 * Keeps notification data in the key-value store under three keys. NotifyData holds raw text
 * served by getNotifyData, NotifyDataMessage holds a message string, and NotifyMarkRead holds a
 * comma-separated list of read notification ids.
 */
package app.repository

import account.repository.NoticeRequest
import account.repository.HttpResponse
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.exception.UseCaseException

class NotifyRepository {

    /**
     * Emits an HttpResponse built from the stored text, or fails with -50 when it is null or
     * empty; requestValue is not read.
     */
    fun getNotifyData(requestValue: NoticeRequest): Observable<HttpResponse> {
        return Observable.create<HttpResponse> { emitter ->

            val notifyData = LetsApplication.getStore().decodeString("NotifyData")
            if (!notifyData.isNullOrEmpty()) {

                emitter.onNext(HttpResponse(notifyData))
                emitter.onComplete()
            } else {
                emitter.onError(UseCaseException(-50, "Not Found", null))
                emitter.onComplete()
            }

        }.subscribeOn(Schedulers.io())
    }

    companion object {
        private var instance: NotifyRepository? = null
            @JvmName("instanceValue") get() {
                if (field == null) {
                    synchronized(NotifyRepository::class.java) {
                        if (field == null) {
                            field = NotifyRepository()
                        }
                    }
                }
                return field
            }

        fun getInstance(): NotifyRepository {
            return instance!!
        }
    }

    /**
     * Appends number to the comma-separated read list unless it already appears as a whole
     * element. Example: with "3,7" stored, number "7" returns without writing and "8" stores
     * "3,7,8". With nothing stored, "8" stores "8". Because matching is per element, "17" does not
     * count as "7".
     */
    fun markNotifyRead(number: String) {

        var readIdTmp = number
        val notifyMark = LetsApplication.getStore().decodeString("NotifyMarkRead")

        if (notifyMark != null) {
            if (notifyMark.split(",").contains(number)) {
                return
            }else{
                readIdTmp = "$notifyMark,$number"
            }
        }

        LetsApplication.getStore().encode("NotifyMarkRead", readIdTmp)
    }

    fun saveNotifyDataMessage(notifyData: String) {
        LetsApplication.getStore().encode("NotifyDataMessage", notifyData)
    }

    fun saveNotifyData(notifyData: String) {
        LetsApplication.getStore().encode("NotifyData", notifyData)
    }

    fun getNotifyMarkRead(): String? {
        return LetsApplication.getStore().decodeString("NotifyMarkRead")
    }
}
