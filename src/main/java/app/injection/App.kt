package app.injection

import app.account.PayPerDataRepository
import app.account.api.PaymentService
import app.session.ServiceDataStore
import app.usecase.PayTokenUseCase

/** Use cases of the card payment screen, over the gen B payment repository. */
class App private constructor() {

    /** Sends the Stripe card token (POST app36/services/card). */
    fun providePayTokenUseCase(): PayTokenUseCase =
        PayTokenUseCase(PayPerDataRepository.getOrCreate(ServiceDataStore.getInstance(), PaymentService.getInstance()))

    companion object {
        private val shared by lazy { App() }

        fun getInstance(): App = shared
    }
}
