package app.usecase

import account.repository.SettingsUseCase
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.data.bean.UpdateInfo

/**
 * Checks the server for a newer app version (GET app30/app/upgrade through the settings data
 * source). The work runs on the io scheduler and the answer arrives on the main thread.
 */
class UpdateCheckUseCase(private val settingsUseCase: SettingsUseCase) {

    class UpdateRequestValues

    /**
     * updateInfo is null when the server reports no update.
     */
    class UpdateResponse(val updateInfo: UpdateInfo?)

    fun execute(requestValues: UpdateRequestValues): Observable<UpdateResponse> {
        return Observable.create<UpdateResponse> { emitter ->
            emitter.setDisposable(settingsUseCase.loadUpdateInfo().subscribe({ response ->
                emitter.onNext(UpdateResponse(response.info))
                emitter.onComplete()
            }, { error ->
                emitter.onError(error)
                emitter.onComplete()
            }))
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}
