package app.usecase

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import app.account.SettingsRepository
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.PlayerData

class SettingsUseCase(private val settings: SettingsRepository) {

    class SettingsRequest(val refresh: Boolean, val forceLoad: Boolean)

    class SettingsResult(val playerData: PlayerData?, val hasNewVersion: Boolean)

    fun execute(requestValues: SettingsRequest): Observable<SettingsResult> {
        return Observable.create<SettingsResult> { emitter -> subscribeSettings(requestValues, emitter) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { }
                .doOnError { _ ->
                }
                .doOnNext { }
    }

    private fun subscribeSettings(requestValues: SettingsRequest, emitter: ObservableEmitter<SettingsResult>) {
        settings.getSettings(requestValues.refresh, requestValues.forceLoad).subscribe({ response ->
            var hasNewVersion = false
            // A null webVersion leaves hasNewVersion false and the stored version unchanged.
            val webVersion = response.appsData?.webVersion
            if (webVersion != null) {
                val oldVersion = LetsApplication.kv.decodeString("UserInPlayingVersion", null)
                // Any difference counts as new, including the first run when nothing is stored, so
                // the unread flag is set then too.
                if (oldVersion != webVersion) {
                    LetsApplication.kv.encode("UserInPlayingVersion", webVersion)
                    LetsApplication.kv.encode("ShowUserInPlayingUnRead", true)
                    hasNewVersion = true
                }
            }
            // appsData is passed on even when null.
            emitter.onNext(SettingsResult(response.appsData, hasNewVersion))
            emitter.onComplete()
        }, {
            emitter.onError(it)
            emitter.onComplete()
        })
    }
}
