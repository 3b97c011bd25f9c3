package app.usecase

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import app.account.NotifyDataRepository
import app.di.App
import io.reactivex.rxjava3.schedulers.Schedulers
class MarkNotifyReadUseCase constructor(private var notifyDataRepository: NotifyDataRepository) {

    class MarkReadRequest constructor(var notifyId: String?)
    class MarkReadResponse constructor(var unreadCount: Int?)

    fun execute(requestValues: MarkReadRequest): Observable<MarkReadResponse> {
        return Observable.create<MarkReadResponse> { emitter ->
            if (requestValues.notifyId != null) {
                // The id is saved before the list reload, so the returned unreadCount already
                // treats it as read.
                notifyDataRepository.saveNotifyNumber(requestValues.notifyId!!)

                // Asks for a forced refresh without cache so the count reflects the newly saved
                // number.
                App.instance.getNotifyListUseCase().execute(
                    NotifyListUseCase.NotifyListRequest(false, true)
                ).subscribe({
                    emitter.onNext(MarkReadResponse(
                        it.unreadCount
                    ))
                    emitter.onComplete()
                }, {
                    emitter.onError(it)
                    emitter.onComplete()
                })
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe( {

            })
            .doOnNext{

            }
            .doOnError {

            }
    }

}
