/*
 * Loads notifications from the repository and turns them into a summary for display. Each notify
 * is marked read or unread against the stored list of read numbers, the unread ones are counted,
 * and the first urgent one is picked out. The repository response is parsed from JSON here, and a
 * repository error is passed on to the subscriber. Work runs on the io scheduler and results
 * arrive on the main thread.
 */
package app.usecase

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import app.account.NotifyDataRepository
import app.account.NotifyRequest
import io.reactivex.rxjava3.schedulers.Schedulers
import org.json.JSONObject
import java.util.function.Predicate
import world.letsgo.booster.android.data.bean.Notify
import world.letsgo.booster.android.data.bean.NotifyData

class NotifyListUseCase constructor(private var notifyDataRepository: NotifyDataRepository) {

    class NotifyListRequest constructor(val useCache: Boolean, val forceRefresh: Boolean)
    class NotifyListResult constructor(var urgentNotify: Notify?, var unreadCount: Int, var notifies: List<Notify>?)

    fun execute(requestValues: NotifyListRequest): Observable<NotifyListResult> {
        return Observable.create<NotifyListResult> { emitter ->
            notifyDataRepository.execute(NotifyRequest(requestValues.useCache, requestValues.forceRefresh))
                .subscribe({ response1 ->
                    val notifyObj = JSONObject(response1.notifyData)
                    val notifyData = NotifyData.parseFromJson(notifyObj)
                    // Read numbers are kept as one comma-separated string; e.g. "3,7" marks the
                    // notifies numbered 3 and 7 as read. With no string stored, every notify
                    // counts as unread.
                    val hadReadString = notifyDataRepository.getNotifyNumber()
                    var hadReadList:List<String>? = null
                    if (hadReadString != null) {
                        hadReadList = hadReadString.split(",")
                    }
                    notifyData?.notifies?.forEach { notify ->
                        notify.hadRead = hadReadList?.contains(notify.number) ?: false
                    }

                    // Stays 0 when parsing yields no data or no notifies.
                    var unreadCount = 0
                    notifyData?.notifies?.let { results ->
                        unreadCount = results.filter {
                            !it.hadRead
                        }.size
                    }


                    // Takes the first urgent notify in list order, or stays null if none is
                    // urgent.
                    var urgentNotify:Notify? = null
                    notifyData?.notifies?.let {
                        val cond = Predicate<Notify>{ it.isUrgency }
                        urgentNotify = it.stream()?.filter(cond)?.findFirst()?.orElse(null)
                    }

                    emitter.onNext(NotifyListResult(urgentNotify, unreadCount, notifyData?.notifies))
                    emitter.onComplete()
                }, { error ->
                    emitter.onError(error)
                    emitter.onComplete()
                })
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe( {

            })
            .doOnNext{

            }
            .doOnError {

            }
    }

}
