package app.usecase

import Ib.b_2
import Jb.d_2
import app.account.NotifyDataRepository
import app.account.NotifyRequest
import cc.a_2
import org.json.JSONObject
import java.util.function.Predicate
import world.letsgo.booster.android.data.bean.Notify
import world.letsgo.booster.android.data.bean.NotifyData

class NotifyListUseCase constructor(private var notifyDataRepository: NotifyDataRepository) {

    class NotifyListRequest constructor(val useCache: Boolean, val forceRefresh: Boolean)
    class NotifyListResult constructor(var urgentNotify: Notify?, var unreadCount: Int, var notifies: List<Notify>?)

    fun execute(requestValues: NotifyListRequest): d_2<NotifyListResult> {
        return d_2.d<NotifyListResult> { emitter ->
            notifyDataRepository.execute(NotifyRequest(requestValues.useCache, requestValues.forceRefresh))
                .F({ response1 ->
                    val notifyObj = JSONObject(response1.json)
                    val notifyData = NotifyData.parseFromJson(notifyObj)
                    // Read numbers come back as one comma-separated string. For example, "3,7"
                    // marks notifies numbered 3 and 7 as read. A null string leaves every notify
                    // unread.
                    val hadReadString = notifyDataRepository.getNotifyNumber()
                    var hadReadList:List<String>? = null
                    if (hadReadString != null) {
                        hadReadList = hadReadString.split(",")
                    }
                    notifyData?.notifies?.forEach { notify ->
                        notify.hadRead = hadReadList?.contains(notify.number) ?: false
                    }

                    // Stays 0 when parsing yields no notify list.
                    var unreadCount = 0
                    notifyData?.notifies?.let { results ->
                        unreadCount = results.filter {
                            !it.hadRead
                        }.size
                    }


                    var urgentNotify:Notify? = null
                    notifyData?.notifies?.let {
                        // Only the first urgent notify in list order is reported, whether read or
                        // not.
                        val cond = Predicate<Notify>{ it.isUrgency }
                        urgentNotify = it.stream()?.filter(cond)?.findFirst()?.orElse(null)
                    }

                    emitter.b(NotifyListResult(urgentNotify, unreadCount, notifyData?.notifies))
                    emitter.a()
                }, { error ->
                    emitter.onError(error)
                    emitter.a()
                })
        }.I(a_2.c()).z(b_2.b())
            .m( {

            })
            .l{

            }
            .j {

            }
    }

}
