package app

import app.account.AccountRepository
import app.account.LineRepository
import app.account.api.AccountRemoteSource
import app.session.AppDataStore
import app.session.LineDataStore
import app.usecase.DeviceAttrUploader
import app.usecase.SelectLineUseCase

/** Use cases for the device attribute report and the line screen, over the gen B repositories. */
class App private constructor() {

    /** POST app36/device/attr. */
    fun getDeviceAttrUploader(): DeviceAttrUploader =
        DeviceAttrUploader(AccountRepository.obtain(AppDataStore.getInstance(), AccountRemoteSource.getSharedInstance()))

    fun selectLineUseCase(): SelectLineUseCase =
        SelectLineUseCase(LineRepository.create(LineDataStore.getInstance(), app.account.api.LineRepository.get()))

    companion object {
        private val shared by lazy { App() }

        fun getInstance(): App = shared

        fun instance(): App = shared
    }
}
