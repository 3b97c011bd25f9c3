package app.account

import Jb.d_2
import Jb.e_2
import Mb.c_2
import app.account.api.RankingRepository
import app.session.PlayerRecommendStore
import cc.a_2
import world.letsgo.booster.android.data.bean.PlayerData

/**
 * Private constructor: instances come only from getInstance, so one repository is shared.
 */
class SettingsRepository private constructor(
  private val settingsLocalSource: PlayerRecommendStore,
  private val settingsRemoteSource: RankingRepository
) {

  /**
   * isRefresh picks the source: true reads the remote ranking, false the local store.
   */
  fun getSettings(
    isRefresh: Boolean,
    isSilent: Boolean
  ): d_2<LoadAppsRankingResponseValue> {
    return d_2.d { emitter: e_2<LoadAppsRankingResponseValue> ->
      emitSettings(isRefresh, this, isSilent, emitter)
    }.I(a_2.c())
  }

  fun getRemoteSettings(isSilent: Boolean): d_2<LoadUpdateInfoResponseValue> {
    return d_2.d { emitter: e_2<LoadUpdateInfoResponseValue> ->
      emitRemoteSettings(this, isSilent, emitter)
    }.I(a_2.c())
  }

  /**
   * Every remote ranking result is saved through here; a null value is passed on unchanged.
   */
  fun saveSettings(settings: PlayerData?) {
    settingsLocalSource.cachePlayerRecommend(settings)
  }

  // Caches the remote result locally, emits it and completes.
  private class OnRemoteSuccess(private val settingRepository: SettingsRepository, private val emitter: e_2<LoadAppsRankingResponseValue>) :
    c_2<LoadAppsRankingResponseValue> {
    override fun accept(t: LoadAppsRankingResponseValue) {
      settingRepository.saveSettings(t.appsData)
      emitter.b(t)
      emitter.a()
    }
  }

  /**
   * Errors leave the local cache untouched, so previously cached settings stay.
   */
  private class OnRemoteError(private val emitter: e_2<LoadAppsRankingResponseValue>) :
    c_2<Throwable> {
    override fun accept(t: Throwable) {
      emitter.onError(t)
      emitter.a()
    }
  }

  // Emits the value and completes.
  private class OnLocalSuccess(private val emitter: e_2<LoadAppsRankingResponseValue>) :
    c_2<LoadAppsRankingResponseValue> {
    override fun accept(t: LoadAppsRankingResponseValue) {
      emitter.b(t)
      emitter.a()
    }
  }

  private class OnLocalError(private val emitter: e_2<LoadAppsRankingResponseValue>) :
    c_2<Throwable> {
    override fun accept(t: Throwable) {
      emitter.onError(t)
      emitter.a()
    }
  }

  private class OnUpdateInfoSuccess(
    private val emitter: e_2<LoadUpdateInfoResponseValue>
  ) : c_2<LoadUpdateInfoResponseValue> {
    override fun accept(t: LoadUpdateInfoResponseValue) {
      emitter.b(t)
      emitter.a()
    }
  }

  private class OnUpdateInfoError(private val emitter: e_2<LoadUpdateInfoResponseValue>) :
    c_2<Throwable> {
    override fun accept(t: Throwable) {
      emitter.onError(t)
      emitter.a()
    }
  }

  companion object {
    private var instance: SettingsRepository? = null
    /**
     * Arguments matter only on the first call; later calls return the existing instance and ignore
     * them.
     */
    fun getInstance(
      settingsDataLocalSource: PlayerRecommendStore,
      settingsDataRemoteSource: RankingRepository
    ): SettingsRepository {
      // The outer check skips locking once an instance exists; the inner check stops two threads
      // from both constructing one.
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
      emitter: e_2<LoadAppsRankingResponseValue>
    ) {
      if (isRefresh) {
        // The remote path always requests with refresh true, and only this path writes to the
        // local cache.
        settingRepository.settingsRemoteSource.loadRankingApps(true, isSilent)
          .F(
            OnRemoteSuccess(settingRepository, emitter),
            OnRemoteError(emitter)
          )
      } else {
        // The local path always passes false for refresh, whatever the caller asked.
        settingRepository.settingsLocalSource.getPlayerRecommend(
          false,
          isSilent
        )
          .F(OnLocalSuccess(emitter), OnLocalError(emitter))
      }
    }

    private fun emitRemoteSettings(
      settingRepository: SettingsRepository,
      isRefresh: Boolean,
      emitter: e_2<LoadUpdateInfoResponseValue>
    ) {
      settingRepository.settingsRemoteSource.loadUpdateInfo(isRefresh)
        .F(OnUpdateInfoSuccess(emitter), OnUpdateInfoError(emitter))
    }
  }
}
