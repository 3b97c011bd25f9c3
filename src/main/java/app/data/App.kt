package app.data

import app.account.LineRepository
import app.di.AppContainer
import app.session.LineDataStore
import app.usecase.AccountLogUploadUseCase
import app.usecase.LineVersionCheck

/** Use cases the engine side and the crash log reporter run. */
class App private constructor() {

    /** Uploads a log file (POST app30/app/log...), the container's one. */
    fun getLogUploader(): AccountLogUploadUseCase = AppContainer.getInstance().routeService

    /** Refreshes the stored lines when the app version changed. */
    fun lineVersionCheck(): LineVersionCheck =
        LineVersionCheck(LineRepository.create(LineDataStore.getInstance(), app.account.api.LineRepository.get()))

    companion object {
        @get:JvmName("instanceValue")
        private val instance by lazy { App() }

        fun getInstance(): App = instance
    }
}
