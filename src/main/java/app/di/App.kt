package app.di

import app.account.LineRepository
import app.account.NotifyDataRepository
import app.account.api.NoticeRepository
import app.session.LineDataStore
import app.session.NotifyDataStore
import app.usecase.AccountLogUploadUseCase
import app.usecase.AccountUseCase
import app.usecase.CrashLogReporter
import app.usecase.NotifyListUseCase
import app.usecase.SelectLineUseCase

/**
 * Use cases the background task processor and the notice read marks run: gen B ones over the gen B
 * repositories, the log upload and account load from AppContainer.
 */
class App private constructor() {

    val logUploader: AccountLogUploadUseCase
        get() = AppContainer.getInstance().routeService

    val crashLogReporter: CrashLogReporter = CrashLogReporter()

    val selectLineUseCase: SelectLineUseCase =
        SelectLineUseCase(LineRepository.create(LineDataStore.getInstance(), app.account.api.LineRepository.get()))

    val accountUseCase: AccountUseCase
        get() = AppContainer.getInstance().couponService

    fun getNotifyListUseCase(): NotifyListUseCase =
        NotifyListUseCase(NotifyDataRepository.create(NoticeRepository.getInstance(), NotifyDataStore.getInstance()))

    companion object {
        val instance: App by lazy { App() }

        fun getComponent(): App = instance
    }
}
