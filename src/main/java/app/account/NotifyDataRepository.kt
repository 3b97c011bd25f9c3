/*
 * Loads notification data as an Observable on the IO scheduler, from a remote API or a local store
 * as isRemote chooses. Remote data is saved in two parts before it is emitted: the full object
 * with its message field blanked, and the message array on its own. Read markers go through the
 * same local store.
 */
package app.account

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import app.account.api.NoticeRepository
import app.session.NotifyDataStore
import io.reactivex.rxjava3.schedulers.Schedulers
import org.json.JSONObject

class NotifyDataRepository(
            notifyDataRemoteDataSource: NoticeRepository,
            notifyDataLocalDataSource: NotifyDataStore
    ) {
    private var remoteDataSource: NoticeRepository = notifyDataRemoteDataSource
    private var localDataSource: NotifyDataStore = notifyDataLocalDataSource

    fun execute(msg: NotifyRequest): Observable<NotifyResponse> =
            Observable.create<NotifyResponse> {
                subscribeNotifyData(msg, it)
            }.subscribeOn(Schedulers.io())

    /**
     * Each path emits one item and then completes, and errors from either source are forwarded to
     * the subscriber.
     */
    private fun subscribeNotifyData(msg: NotifyRequest, emitter: ObservableEmitter<NotifyResponse>){
            if(msg.isRemote){
                remoteDataSource.loadNotifyData(msg).subscribe({

                    clearNotifyMessage(it.notifyData)
                    saveNotifyMessage(it.notifyData)

                    emitter.onNext(it)
                    emitter.onComplete()
                }, {
                    emitter.onError(it)
                    emitter.onComplete()
                })
            }else{
                localDataSource.getNotifyData(msg).subscribe({
                    emitter.onNext(it)
                    emitter.onComplete()
                }, {
                    emitter.onError(it)
                    emitter.onComplete()
                })
            }
    }

    fun saveNotifyNumber(number: String) {
        localDataSource.markNotifyRead(number)
    }

    fun getNotifyNumber(): String?{
        return  localDataSource.getMarkReadNumbers()
    }

    /**
     * optJSONArray gives null when message is missing or is not an array, and then nothing is
     * saved. Invalid JSON makes the JSONObject constructor throw.
     */
    fun saveNotifyMessage(notifyData : String) {
        val msg = JSONObject(notifyData)
        val msgArray = msg.optJSONArray("message")
        msgArray?.let {
            localDataSource.saveNotifyDataMessage(msgArray.toString())
        }
    }

    /**
     * For {"message":[{"id":1}],"k":2} this saves an object with message "" and k 2, while
     * saveNotifyMessage stores [{"id":1}] separately.
     */
    fun clearNotifyMessage(notifyData : String) {
        val msg = JSONObject(notifyData)
        msg.put("message","")
        localDataSource.saveNotifyData(msg.toString())
    }

    companion object {
        private var instance: NotifyDataRepository? = null

        /**
         * The first call fixes the instance, and the arguments of later calls are ignored.
         */
        fun create(notifyDataRemoteDataSource: NoticeRepository, notifyDataLocalDataSource: NotifyDataStore): NotifyDataRepository {

            if (instance == null) {
                synchronized(NotifyDataRepository::class.java) {
                    if (instance == null) {
                        instance = NotifyDataRepository(notifyDataRemoteDataSource, notifyDataLocalDataSource)
                    }
                }
            }
            return instance!!
        }
    }
}
