/*
 * Provides player ranking data and update info as Observables whose subscription work runs on the
 * IO scheduler. loadPlayerData chooses the remote ranking API or the local recommend repository by
 * its flag. A remote result's appsData is saved locally before it is emitted. loadUpdateInfo
 * always goes to the remote API. Each call wraps the source observable in Observable.create and
 * forwards its result or error to the emitter through companion helpers. One shared instance is
 * obtained through obtain.
 */
package account.repository

import app.api.AppInfoApi
import app.repository.PlayerRecommendRepository
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.data.bean.PlayerData

/**
 * The constructor is private, so instances can only be created through obtain.
 */
class SettingsUseCase private constructor(private val localSource: PlayerRecommendRepository,
                               private val remoteSource: AppInfoApi) {


    /**
     * When remote is true, the result comes from the ranking API and is persisted. When it is
     * false, the result comes from the local repository and nothing is written.
     */
    fun loadPlayerData(remote: Boolean): Observable<LoadAppsRankingResponseValue> {
        return Observable.create<LoadAppsRankingResponseValue> { e -> subscribeSettings(remote, this@SettingsUseCase, e) }.subscribeOn(
            Schedulers.io())
    }

    fun loadUpdateInfo(): Observable<LoadUpdateInfoResponseValue> {
        return Observable.create<LoadUpdateInfoResponseValue> { e -> subscribeRemoteSettings(this@SettingsUseCase, e) }
            .subscribeOn(Schedulers.io())
    }

    /**
     * A null appsRecommend is passed through unchanged, and the remote ranking path also calls
     * this method.
     */
    fun savePlayerData(appsRecommend: PlayerData?) {
        localSource.savePlayerRecommend(appsRecommend)
    }

    companion object {
        private var instance: SettingsUseCase? = null

        // Lazily creates the shared instance with double-checked locking
        fun obtain(settingsDataLocalSource: PlayerRecommendRepository, settingsDataRemoteSource: AppInfoApi): SettingsUseCase {
            // After the first creation the arguments are ignored, so later callers keep the
            // sources from the first call.
            if (instance == null) {
                synchronized(SettingsUseCase::class.java) {
                    if (instance == null) {
                        instance = SettingsUseCase(settingsDataLocalSource, settingsDataRemoteSource)
                    }
                }
            }
            return instance!!
        }

        private fun subscribeSettings(remote: Boolean, useCase: SettingsUseCase, emitter: ObservableEmitter<LoadAppsRankingResponseValue>) {

            if (remote) {
                val remoteObservable = useCase.remoteSource.observeRankingApps(true)
                // The save happens before onNext, so any subscriber sees data that is already
                // stored locally, even when appsData is null.
                val onSuccess = { c: LoadAppsRankingResponseValue ->
                    useCase.savePlayerData(c.appsData)
                    emitter.onNext(c)
                    emitter.onComplete()
                }
                // RxJava drops onComplete once onError has terminated the emitter.
                val onError = { e: Throwable ->
                    emitter.onError(e)
                    emitter.onComplete()
                }
                remoteObservable.subscribe(
                        Consumer { o -> forwardRemoteSuccess(onSuccess, o) },
                        Consumer { o -> forwardRemoteError(onError, o) }
                )
            } else {
                val  localObservable = useCase.localSource.getPlayerRecommend(false)
                // The local result is emitted as is, with no save step.
                val onSuccess1: (c: LoadAppsRankingResponseValue) -> Unit = { c: LoadAppsRankingResponseValue ->
                    emitter.onNext(c)
                    emitter.onComplete()
                }
                val onError1: (e: Throwable) -> Unit = { e: Throwable ->
                    emitter.onError(e)
                    emitter.onComplete()
                }
                localObservable.subscribe(
                        Consumer { o -> forwardLocalSuccess(onSuccess1, o) },
                        Consumer { o -> forwardLocalError(onError1, o) }
                )
            }
        }

        /**
         * The local repository is never consulted for update info.
         */
        private fun subscribeRemoteSettings(useCase: SettingsUseCase, emitter: ObservableEmitter<LoadUpdateInfoResponseValue>) {
            val remoteObservable = useCase.remoteSource.observeUpdateInfo()
            val onSuccess = { o: LoadUpdateInfoResponseValue ->
                emitter.onNext(o)
                emitter.onComplete()
            }
            val onError = { e: Throwable ->
                emitter.onError(e)
                emitter.onComplete()
            }
            // setDisposable ties the inner subscription to the emitter. Disposing the Observable
            // returned by loadUpdateInfo therefore also disposes the observeUpdateInfo
            // subscription.
            emitter.setDisposable(remoteObservable.subscribe(
                    Consumer { o -> forwardUpdateSuccess(onSuccess,o)},
                    Consumer { o -> forwardUpdateError(onError,o) }
            ))
        }

        /**
         * This helper and the ones below it only invoke the given callback and add no logic of
         * their own.
         */
        private fun forwardRemoteSuccess(onSuccess: (c: LoadAppsRankingResponseValue) -> Unit, o: LoadAppsRankingResponseValue) {
            onSuccess.invoke(o)
        }

        private fun forwardRemoteError(onError: (e: Throwable) -> Unit, o: Throwable) {
            onError.invoke(o)
        }

        private fun forwardLocalSuccess(onSuccess1: (c: LoadAppsRankingResponseValue) -> Unit, o: LoadAppsRankingResponseValue) {
            onSuccess1.invoke(o)
        }

        private fun forwardLocalError(onError1: (e: Throwable) -> Unit, o: Throwable) {
            onError1.invoke(o)
        }

        private fun forwardUpdateSuccess(onSuccess: (o: LoadUpdateInfoResponseValue) -> Unit, o: LoadUpdateInfoResponseValue) {
            onSuccess.invoke(o)
        }

        private fun forwardUpdateError(onError: (e: Throwable) -> Unit, o: Throwable) {
            onError.invoke(o)
        }
    }
}
