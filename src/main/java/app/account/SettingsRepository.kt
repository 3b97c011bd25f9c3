/*
 * Loads PlayerData rankings and UpdateInfo as cold RxJava Observables that subscribe on the io
 * scheduler. getSettings picks a source by isRefresh: true fetches from RankingRepository and
 * caches the result into PlayerRecommendStore, false reads the store directly. getRemoteSettings
 * always asks the remote source. Each Observable.create hands its emitter to a companion helper,
 * which subscribes to the source and registers that subscription on the emitter, while small
 * Consumer classes forward results or errors. One shared instance is built lazily by getInstance.
 */
package app.account

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer
import app.account.api.RankingRepository
import app.session.PlayerRecommendStore
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.data.bean.PlayerData

/**
 * The constructor is private, so instances come only from getInstance.
 */
class SettingsRepository private constructor(
  private val settingsLocalSource: PlayerRecommendStore,
  private val settingsRemoteSource: RankingRepository
) {

  fun getSettings(
    isRefresh: Boolean,
    isSilent: Boolean
  ): Observable<LoadAppsRankingResponseValue> {
    // Nothing runs until subscription; each subscriber triggers its own load on an io thread.
    return Observable.create { emitter: ObservableEmitter<LoadAppsRankingResponseValue> ->
      emitSettings(isRefresh, this, isSilent, emitter)
    }.subscribeOn(Schedulers.io())
  }

  fun getRemoteSettings(isSilent: Boolean): Observable<LoadUpdateInfoResponseValue> {
    // isSilent fills emitRemoteSettings' isRefresh parameter and becomes loadUpdateInfo's only
    // argument.
    return Observable.create { emitter: ObservableEmitter<LoadUpdateInfoResponseValue> ->
      emitRemoteSettings(this, isSilent, emitter)
    }.subscribeOn(Schedulers.io())
  }

  fun saveSettings(settings: PlayerData?) {
    settingsLocalSource.cachePlayerRecommend(settings)
  }

  // Caches the remote result locally, emits it and completes.
  private class OnRemoteSuccess(private val settingRepository: SettingsRepository, private val emitter: ObservableEmitter<LoadAppsRankingResponseValue>) :
    Consumer<LoadAppsRankingResponseValue> {
    override fun accept(t: LoadAppsRankingResponseValue) {
      // Caching before onNext means anything reading the store after the emission already sees
      // this data.
      settingRepository.saveSettings(t.appsData)
      emitter.onNext(t)
      emitter.onComplete()
    }
  }

  private class OnRemoteError(private val emitter: ObservableEmitter<LoadAppsRankingResponseValue>) :
    Consumer<Throwable> {
    override fun accept(t: Throwable) {
      // onError terminates the emitter, so the following onComplete is ignored by RxJava.
      emitter.onError(t)
      emitter.onComplete()
    }
  }

  // Emits the value and completes.
  private class OnLocalSuccess(private val emitter: ObservableEmitter<LoadAppsRankingResponseValue>) :
    Consumer<LoadAppsRankingResponseValue> {
    override fun accept(t: LoadAppsRankingResponseValue) {
      emitter.onNext(t)
      emitter.onComplete()
    }
  }

  private class OnLocalError(private val emitter: ObservableEmitter<LoadAppsRankingResponseValue>) :
    Consumer<Throwable> {
    override fun accept(t: Throwable) {
      emitter.onError(t)
      emitter.onComplete()
    }
  }

  private class OnUpdateInfoSuccess(
    private val emitter: ObservableEmitter<LoadUpdateInfoResponseValue>
  ) : Consumer<LoadUpdateInfoResponseValue> {
    override fun accept(t: LoadUpdateInfoResponseValue) {
      emitter.onNext(t)
      emitter.onComplete()
    }
  }

  private class OnUpdateInfoError(private val emitter: ObservableEmitter<LoadUpdateInfoResponseValue>) :
    Consumer<Throwable> {
    override fun accept(t: Throwable) {
      emitter.onError(t)
      emitter.onComplete()
    }
  }

  companion object {
    /**
     * Once set, later getInstance calls ignore their arguments and return this same object.
     */
    private var instance: SettingsRepository? = null
    fun getInstance(
      settingsDataLocalSource: PlayerRecommendStore,
      settingsDataRemoteSource: RankingRepository
    ): SettingsRepository {
      // The outer check skips locking after creation; the inner one stops two threads that both
      // saw null from building two instances.
      if (instance == null) synchronized(SettingsRepository::class.java) {
        if (instance == null) {
          instance = SettingsRepository(settingsDataLocalSource, settingsDataRemoteSource)
        }
      }
      return instance!!
    }

    private fun emitSettings(
      isRefresh: Boolean,
      settingRepository: SettingsRepository,
      isSilent: Boolean,
      emitter: ObservableEmitter<LoadAppsRankingResponseValue>
    ) {
      if (isRefresh) {
        // Refresh path: loadRankingApps(true, isSilent), and setDisposable lets downstream
        // disposal cancel this inner subscription.
        emitter.setDisposable(settingRepository.settingsRemoteSource.loadRankingApps(true, isSilent)
          .subscribe(
            OnRemoteSuccess(settingRepository, emitter),
            OnRemoteError(emitter)
          ))
      } else {
        // Non-refresh path reads the store with refresh false and caches nothing.
        emitter.setDisposable(settingRepository.settingsLocalSource.getPlayerRecommend(
          false,
          isSilent
        )
          .subscribe(OnLocalSuccess(emitter), OnLocalError(emitter)))
      }
    }

    private fun emitRemoteSettings(
      settingRepository: SettingsRepository,
      isRefresh: Boolean,
      emitter: ObservableEmitter<LoadUpdateInfoResponseValue>
    ) {
      // The subscription is registered on the emitter so disposing the outer Observable cancels
      // the remote call.
      emitter.setDisposable(settingRepository.settingsRemoteSource.loadUpdateInfo(isRefresh)
        .subscribe(OnUpdateInfoSuccess(emitter), OnUpdateInfoError(emitter)))
    }
  }
}
