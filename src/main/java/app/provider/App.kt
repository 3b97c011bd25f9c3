package app.provider

import app.account.AccountRepository
import app.account.SettingsRepository
import app.account.api.AccountRemoteSource
import app.account.api.RankingRepository
import app.di.AppContainer
import app.session.AppDataStore
import app.session.PlayerRecommendStore
import app.usecase.AccountUseCase
import app.usecase.DialogImageUseCase
import app.usecase.LocalImageCacheCleanUseCase
import app.usecase.UpdateInfoUseCase

/**
 * Use cases the base activity runs: the update check and the image cache cleaning over the gen B
 * repositories, the account load and the dialog images from the app's container.
 */
class App private constructor() {

    /** GET app36/app/upgrade. */
    val updateUseCaseInfo: UpdateInfoUseCase =
        UpdateInfoUseCase(SettingsRepository.getInstance(PlayerRecommendStore.getInstance(), RankingRepository.getInstance()))

    val localImageCacheCleanUseCase: LocalImageCacheCleanUseCase =
        LocalImageCacheCleanUseCase(AccountRepository.obtain(AppDataStore.getInstance(), AccountRemoteSource.getSharedInstance()))

    val accountUseCaseInfo: AccountUseCase
        get() = AppContainer.getInstance().couponService

    val dialogImageUseCase: DialogImageUseCase
        get() = AppContainer.getInstance().profileService

    companion object {
        val shared: App by lazy { App() }
    }
}
