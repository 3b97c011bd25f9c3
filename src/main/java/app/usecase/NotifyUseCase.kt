package app.usecase

import account.repository.NoticeRequest
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import org.json.JSONObject
import world.letsgo.booster.android.data.bean.Notify
import world.letsgo.booster.android.data.bean.NotifyData

/**
 * Loads the notice list (GET app30/app/notice, or the stored copy when refresh is false) and marks
 * each notice read when its number is in the locally kept read list. The work runs on the io
 * scheduler and the answer arrives on the main thread.
 */
class NotifyUseCase(private val notifyDataSource: account.repository.NotifyUseCase) {

    class NotifyRequestValues(val refresh: Boolean)

    /**
     * notifies is the parsed list (null when the body has none); unreadCount counts the notices
     * whose number is not in the read list.
     */
    class ResponseValue(val notifies: MutableList<Notify>?, val unreadCount: Int)

    fun execute(requestValues: NotifyRequestValues): Observable<ResponseValue> {
        return Observable.create<ResponseValue> { emitter ->
            notifyDataSource.buildObservable(NoticeRequest(requestValues.refresh)).subscribe({ response ->
                val notifies = NotifyData.parseFromJson(JSONObject(response.notifyData))?.notifies
                val readNumbers = notifyDataSource.getLocalNotify().orEmpty().split(",")
                var unreadCount = 0
                notifies?.forEach { notify ->
                    notify.hadRead = readNumbers.contains(notify.number)
                    if (!notify.hadRead) {
                        unreadCount++
                    }
                }
                emitter.onNext(ResponseValue(notifies, unreadCount))
                emitter.onComplete()
            }, { error ->
                emitter.onError(error)
                emitter.onComplete()
            })
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}
