package app.usecase

import Ib.b_2
import Jb.d_2
import app.account.NotifyDataRepository
import app.di.App
import cc.a_2

class MarkNotifyReadUseCase constructor(private var notifyDataRepository: NotifyDataRepository) {

    class MarkReadRequest constructor(var notifyId: String?)
    class MarkReadResponse constructor(var unreadCount: Int?)

    fun execute(requestValues: MarkReadRequest): d_2<MarkReadResponse> {
        return d_2.d<MarkReadResponse> { emitter ->
            if (requestValues.notifyId != null) {
                // The id is saved before the list reload, so the returned unreadCount already
                // treats it as read.
                notifyDataRepository.saveNotifyNumber(requestValues.notifyId!!)

                // Asks for a forced refresh without cache so the count reflects the newly saved
                // number.
                App.instance.getNotifyListUseCase().execute(
                    NotifyListUseCase.NotifyListRequest(false, true)
                ).F({
                    emitter.b(MarkReadResponse(
                        it.unreadCount
                    ))
                    emitter.a()
                }, {
                    emitter.onError(it)
                    emitter.a()
                })
            }
        }.I(a_2.c()).z(b_2.b())
            .m( {

            })
            .l{

            }
            .j {

            }
    }

}
