package injection

import app.account.AccountRepository
import app.account.api.AccountRemoteSource
import app.session.AppDataStore
import app.usecase.UserDeviceUseCase

/**
 * Hands the account settings screen its use cases, built over the gen B account repository
 * (local AppDataStore, remote AccountRemoteSource).
 */
class Injection private constructor() {

    /** Logs this device out of the account (DELETE app36/user/device). */
    fun userDeviceUseCase(): UserDeviceUseCase =
        UserDeviceUseCase(AccountRepository.obtain(AppDataStore.getInstance(), AccountRemoteSource.getSharedInstance()))

    companion object {
        @get:JvmName("instanceValue")
        private val instance by lazy { Injection() }

        fun getInstance(): Injection = instance
    }
}
