package app.application

import app.account.AccountRepository
import app.account.api.AccountRemoteSource
import app.session.AppDataStore
import app.usecase.LoginUseCase2

/** Use cases of the delete-account screen, over the gen B account repository. */
class App private constructor() {

    /** Deletes the account (DELETE app36/user) and clears the local account. */
    val accountUseCase: LoginUseCase2 =
        LoginUseCase2(AccountRepository.obtain(AppDataStore.getInstance(), AccountRemoteSource.getSharedInstance()))

    companion object {
        private val instance by lazy { App() }

        fun get(): App = instance
    }
}
