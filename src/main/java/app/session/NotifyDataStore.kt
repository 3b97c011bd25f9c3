/*
 * Stores notification data as strings in LetsApplication.kv and keeps a comma-separated record of
 * the notification numbers marked read. getNotifyData emits the NotifyData string wrapped in a
 * response on the io scheduler and fails with code -50 when nothing or an empty string is stored.
 * saveNotifyData writes that same key. One shared instance comes from getInstance.
 */
package app.session

import io.reactivex.rxjava3.core.Observable
import app.account.NotifyRequest
import app.account.NotifyResponse
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.exception.UseCaseException

class NotifyDataStore
{
    fun getNotifyData(requestValue: NotifyRequest): Observable<NotifyResponse>
    {
        return Observable
                .create<NotifyResponse> { emitter ->
                    LetsApplication.kv.decodeString("NotifyData").let {
                        if (it == null || it.isEmpty())
                        {
                            emitter.onError(UseCaseException(-50, "Not Found", null))
                            emitter.onComplete()
                        }
                        else
                        {
                            emitter.onNext(NotifyResponse(it))
                            emitter.onComplete()
                        }
                    }
                }
                .subscribeOn(Schedulers.io())
    }

    // Appends the number to the comma-separated list unless it is already an entry, so repeated
    // calls store it only once. For example, with 3,7 stored, number 7 returns without writing and
    // number 9 gives 3,7,9. With nothing stored, the number alone is written.
    fun markNotifyRead(number: String)
    {
        //save mark read
         LetsApplication.kv.decodeString("NotifyMarkRead").let {
             var old = number
             if (it != null)
             {
                 val temps: List<String> = it.split(",")
                 // Matching compares whole entries after the split, so 1 is not treated as present
                 // when only 11 is stored.
                 if (temps.contains(number)) return

                 old = "${it},${number}"
             }

            LetsApplication.kv.encode("NotifyMarkRead", old)
         }
    }

    // Returns the comma-separated string built by markNotifyRead as stored; callers split it
    // themselves.
    fun getMarkReadNumbers(): String?
    {
        return LetsApplication.kv.decodeString("NotifyMarkRead")
    }

    // Writes the same key that ServiceDataStore.getNotifyDataMessage reads and removeNotifications
    // rewrites.
    fun saveNotifyDataMessage(notifyData: String) {
        LetsApplication.kv.encode("NotifyDataMessage", notifyData)
    }

    fun saveNotifyData(notifyData: String)
    {
        LetsApplication.kv.encode("NotifyData", notifyData)
    }

    companion object
    {
        private var instance: NotifyDataStore? = null

        // Creates the store on the first call. The field is checked again inside the class lock
        // before the store is constructed.
        fun getInstance(): NotifyDataStore
        {
            if (this.instance == null)
            {
                synchronized(NotifyDataStore::class.java) {
                    if (this.instance == null)
                    {
                        this.instance = NotifyDataStore()
                    }
                }
            }

            return instance!!
        }
    }
}
