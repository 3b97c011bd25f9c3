package di

import app.account.PayPerDataRepository
import app.account.api.PaymentService
import app.session.ServiceDataStore
import app.usecase.GooglePurchaseUseCase
import app.usecase.ServiceDataFetchUseCase
import java.util.function.Supplier

/** Use cases of the Google Play purchase flow, over the gen B payment repository. */
class App private constructor() {

    private val payPerDataRepository: PayPerDataRepository
        get() = PayPerDataRepository.getOrCreate(ServiceDataStore.getInstance(), PaymentService.getInstance())

    /** The plans (GET app36/services, or the stored copy). */
    fun serviceDataFetchUseCase(): ServiceDataFetchUseCase = ServiceDataFetchUseCase(payPerDataRepository)

    /** POST app36/services/bill/google. */
    fun googlePurchaseUseCase(): GooglePurchaseUseCase = GooglePurchaseUseCase(payPerDataRepository)

    companion object {
        private val shared by lazy { App() }

        /** Hands out the one App through get(). */
        val container: Supplier<App> = Supplier { shared }
    }
}
