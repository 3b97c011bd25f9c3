/*
 * Loads player data through SettingsUseCase, passing forceRefresh through, and emits it once on
 * the main thread after the work runs on the IO scheduler. Before emitting, subscribe compares the
 * reported web version with the one saved in the application store, records the new one, and flags
 * the change in the response.
 */
package app.usecase

import account.repository.SettingsUseCase
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.PlayerData

class PlayerInfoUseCase(private val settings: SettingsUseCase) {

    fun execute(requestValues: RequestValues): Observable<ResponseValue> {

        return Observable.create<ResponseValue> { emitter -> subscribe(requestValues, emitter) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { }
            .doOnError { }
            .doOnNext { }
    }


    private fun subscribe(requestValues: RequestValues, emitter: ObservableEmitter<ResponseValue>) {

        val d = settings.loadPlayerData(requestValues.forceRefresh)
        d.subscribe({

            var newVersion = false

            // Store the latest web version and mark it unread when it differs from the saved one
            it.appsData?.webVersion?.run noNull@{
                // A missing saved value also counts as different, so the first version seen sets
                // the unread flag and makes hasNewVersion true. A null appsData or webVersion
                // skips the store and leaves it false.
                if (LetsApplication.getStore().getString("UserInPlayingVersion", null) != this) {
                    LetsApplication.getStore().putString("UserInPlayingVersion", this)
                    LetsApplication.getStore().putBoolean("ShowUserInPlayingUnRead", true)
                    newVersion = true
                }
            }

            emitter.onNext(ResponseValue(it.appsData, newVersion))
            emitter.onComplete()

        }) {
            // Load errors go straight to the subscriber with no store change.
            emitter.onError(it)
            emitter.onComplete()
        }

    }

    class RequestValues(var forceRefresh: Boolean)
    class ResponseValue(var playerData: PlayerData?, var hasNewVersion: Boolean)

}
