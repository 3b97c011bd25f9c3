/*
 * Fetches update information through the settings repository and exposes it as an Observable that
 * subscribes on the io scheduler and emits on the Android main thread. When it is subscribed,
 * updateInfo calls getRemoteSettings with the caller's force flag. The private callbacks then
 * either turn a success into one Response holding the info, or pass the error on, before ending
 * the stream.
 */
package app.usecase

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer
import app.account.LoadUpdateInfoResponseValue
import app.account.SettingsRepository
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.data.bean.UpdateInfo

class UpdateInfoUseCase(private val settingsRepository: SettingsRepository) {

    /**
     * updateInfo is nullable, so a successful load may still carry no info.
     */
    class Response(val updateInfo: UpdateInfo?)

    class RequestValues(val force: Boolean)

    private class ErrorCallback(private val emitter: ObservableEmitter<Response>) :
            Consumer<Throwable> {
        override fun accept(t: Throwable) {
            emitter.onError(t)
            emitter.onComplete()
        }
    }

    private class UpdateResponseCallback(private val emitter: ObservableEmitter<Response>) : Consumer<LoadUpdateInfoResponseValue> {
        override fun accept(t: LoadUpdateInfoResponseValue) {
            emitter.onNext(Response(t.info))
            emitter.onComplete()
        }
    }

    fun execute(requestValues: RequestValues): Observable<Response> {
        return Observable.create<Response> { emitter -> updateInfo(requestValues, emitter) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {}
                .doOnNext {}
                .doOnError {}
    }

    private fun updateInfo(
            requestValues: RequestValues,
            emitter: ObservableEmitter<Response>
    ) {
        // setDisposable links the repository subscription to the emitter, so disposing the stream
        // returned by execute also disposes that subscription.
        emitter.setDisposable(settingsRepository.getRemoteSettings(requestValues.force).subscribe(
                UpdateResponseCallback(emitter),
                ErrorCallback(emitter)
        ))
    }
}
