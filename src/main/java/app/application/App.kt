package app.application

import app.account.AccountRepository
import app.account.api.AccountRemoteSource
import app.session.AppDataStore
import app.usecase.DeleteAccountUseCase

/** Use cases of the delete-account screen, over the gen B account repository. */
class App private constructor() {

    /** Deletes the account (DELETE app36/user) and clears the local account. */
    val accountUseCase: DeleteAccountUseCase =
        DeleteAccountUseCase(AccountRepository.obtain(AppDataStore.getInstance(), AccountRemoteSource.getSharedInstance()))

    companion object {
        private val instance by lazy { App() }

        fun get(): App = instance
    }
}
