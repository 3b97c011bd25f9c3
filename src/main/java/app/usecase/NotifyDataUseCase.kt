package app.usecase

import app.di.AppContainer
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class NotifyDataUseCase(private var notifyDataRepository: account.repository.NotifyUseCase) {

    fun execute(requestValues: NotifyDataRequest): Observable<NotifyDataResponse> {
        // Work starts on the io scheduler, and results are delivered on the main thread.
        return Observable.create<NotifyDataResponse> { subscribeNotify(requestValues, this, it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { }
            .doOnNext { }
            .doOnError { }
    }

    class NotifyDataRequest(val dataKey: String?)

    class NotifyDataResponse(val value: Int?)

    companion object {

        private fun subscribeNotify(requestValues: NotifyDataRequest,
                                    useCase: NotifyDataUseCase,
                                    emitter: ObservableEmitter<NotifyDataResponse>) {
            // With a null key nothing is saved and the emitter is never called, so the returned
            // Observable neither emits nor terminates.
            if (requestValues.dataKey == null) {
                return
            }
            // The key is saved before the report request is sent, so it stays stored even if that
            // request fails.
            useCase.notifyDataRepository.saveNumber(requestValues.dataKey)
            AppContainer.getInstance().reportService
                .execute(NotifyUseCase.NotifyRequestValues(false))
                .subscribe({
                                emitter.run {
                                    onNext(NotifyDataResponse(it.unreadCount))
                                    onComplete()
                                }
                            }, {
                                emitter.run {
                                    onError(it)
                                    onComplete()
                                }
                            })
        }
    }
}
