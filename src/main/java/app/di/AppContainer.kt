/*
 * Builds one set of use-case objects, the first time it is asked for, and hands it out through
 * synchronized getters. Construction first gets five shared backing objects from repository and
 * API singletons. It then wraps each backing object in several use cases, so every use case built
 * on the same backing object works on the same underlying data. Callers reach the container
 * through getInstance(), the instance property or ensureInstance(). The alias properties and the
 * get/provide functions return the same field objects; they never build new ones.
 */
package app.di

import app.api.AccountApi
import app.api.AppInfoApi
import app.api.NoticeApi
import app.api.ServicesApi
import account.repository.AccountRepository
import account.repository.LoadLineUseCase
import account.repository.PayPerDataRepository
import account.repository.SettingsUseCase
import app.repository.LineRepository
import app.repository.NotifyRepository
import app.repository.PlayerRecommendRepository
import app.repository.ServiceRepository
import app.usecase.AccountLogUploadUseCase
import app.usecase.AccountLoginUseCase
import app.usecase.AccountUseCase
import app.usecase.AlipayPurchase
import app.usecase.BuyServiceUseCase
import app.usecase.ChangePasswordUseCase
import app.usecase.CrashReporter
import app.usecase.DeviceLoginUseCase
import app.usecase.DevicesInfoUseCase
import app.usecase.DialogImageUseCase
import app.usecase.HomePurchaseUseCase
import app.usecase.InviterBindUseCase
import app.usecase.LineDataLoader
import app.usecase.LineUseCase
import app.usecase.LocalImageCacheCleanupUseCase
import app.usecase.PasswordLoginUseCase
import app.usecase.NotifyDataUseCase
import app.usecase.NotifyUseCase
import app.usecase.PayPerDataPurchase
import app.usecase.PaymentStatusUseCase
import app.usecase.PayPerServiceUseCase
import app.usecase.PlayerInfoUseCase
import app.usecase.CardTokenUseCase
import app.usecase.CreateOrderUseCase
import app.usecase.StripeOrderUseCase
import app.usecase.QrImageLoadUseCase
import app.usecase.ReferrersLoadUseCase
import app.usecase.RegisterUseCase
import app.usecase.GooglePayVerifyUseCase
import app.usecase.UpdateCheckUseCase
import app.usecase.BillConfirmUseCase

/**
 * The private constructor leaves ensureInstance() as the only place a container is created.
 */
class AppContainer private constructor() {
    /**
     * Each field is a val with no initializer, so init must assign every one exactly once. A new
     * field added here without an assignment in init will not compile. Callers must pick a field
     * by its declared type, because field names and held types are paired only as written here.
     */
    val accountService: AccountLoginUseCase
    val orderService: RegisterUseCase
    val couponService: AccountUseCase
    val cartService: PasswordLoginUseCase
    val paymentService: DevicesInfoUseCase
    val walletService: DeviceLoginUseCase
    val notificationService: QrImageLoadUseCase
    val profileService: DialogImageUseCase
    val settingsService: ChangePasswordUseCase
    val loginService: ReferrersLoadUseCase
    val syncService: InviterBindUseCase
    val routeService: AccountLogUploadUseCase
    val mediaService: LocalImageCacheCleanupUseCase
    val storeService: LineUseCase
    val ticketService: LineDataLoader
    val reportService: NotifyUseCase
    val rankService: NotifyDataUseCase
    val analyticsService: AlipayPurchase
    val pricingService: CreateOrderUseCase
    val serviceCatalog: PaymentStatusUseCase
    val serviceDetail: PayPerDataPurchase
    val purchaseService: StripeOrderUseCase
    val bookingService: BuyServiceUseCase
    val inviteService: HomePurchaseUseCase
    val levelService: PayPerServiceUseCase
    val rewardService: GooglePayVerifyUseCase
    val vipService: BillConfirmUseCase
    val promotionService: CardTokenUseCase
    val rechargeService: UpdateCheckUseCase
    val giftService: CrashReporter
    val shopService: PlayerInfoUseCase

    // Names some callers read for the use cases above.
    val loginUseCase get() = cartService
    /**
     * Each alias reads its field on every access, so it yields the same object as the field. For
     * example, loginUseCase is the PasswordLoginUseCase stored in cartService.
     */
    val registerUseCase get() = orderService
    val lineUseCase get() = storeService
    val accountUseCase get() = couponService
    fun getQrImageLoadUseCase() = notificationService
    fun provideLineUseCase() = storeService
    fun provideStartupConfigUseCase() = giftService
    fun provideLogUploadUseCase() = routeService

    init {
        // Inside init, these locals shadow the accountUseCase and lineUseCase alias properties.
        // The constructor calls below therefore receive the backing objects, not the use-case
        // fields.
        val accountUseCase = AccountRepository.create(
            app.repository.AccountRepository.getInstance(),
            AccountApi.getInstance(),
        )
        val settingsUseCase = SettingsUseCase.obtain(
            PlayerRecommendRepository.getInstance(),
            AppInfoApi.getInstance(),
        )
        // The !! throws NullPointerException when that instance is null. The exception leaves the
        // constructor, container stays null, and the next getInstance() call tries again from the
        // start.
        val lineUseCase = LoadLineUseCase.getInstance(
            LineRepository.getInstance(),
            app.api.LineRepository.instance!!,
        )
        val notifyUseCase = account.repository.NotifyUseCase.obtain(
            NoticeApi.getInstance(),
            NotifyRepository.getInstance(),
        )
        val payPerDataUseCase = PayPerDataRepository.getInstance(
            ServiceRepository.getInstance(),
            ServicesApi.getInstance(),
        )
        // Thirteen use cases share this one account backing object, two share the line object, two
        // share the notify object, ten share the pay-per-data object and two share the settings
        // object.
        accountService = AccountLoginUseCase(accountUseCase)
        orderService = RegisterUseCase(accountUseCase)
        couponService = AccountUseCase(accountUseCase)
        cartService = PasswordLoginUseCase(accountUseCase)
        paymentService = DevicesInfoUseCase(accountUseCase)
        walletService = DeviceLoginUseCase(accountUseCase)
        notificationService = QrImageLoadUseCase(accountUseCase)
        profileService = DialogImageUseCase(accountUseCase)
        settingsService = ChangePasswordUseCase(accountUseCase)
        loginService = ReferrersLoadUseCase(accountUseCase)
        syncService = InviterBindUseCase(accountUseCase)
        routeService = AccountLogUploadUseCase(accountUseCase)
        mediaService = LocalImageCacheCleanupUseCase(accountUseCase)
        storeService = LineUseCase(lineUseCase)
        ticketService = LineDataLoader(lineUseCase)
        reportService = NotifyUseCase(notifyUseCase)
        rankService = NotifyDataUseCase(notifyUseCase)
        // AlipayPurchase and CrashReporter are built with no backing object, so they share nothing
        // with the other fields.
        analyticsService = AlipayPurchase()
        pricingService = CreateOrderUseCase(payPerDataUseCase)
        serviceCatalog = PaymentStatusUseCase(payPerDataUseCase)
        serviceDetail = PayPerDataPurchase(payPerDataUseCase)
        purchaseService = StripeOrderUseCase(payPerDataUseCase)
        bookingService = BuyServiceUseCase(payPerDataUseCase)
        inviteService = HomePurchaseUseCase(payPerDataUseCase)
        levelService = PayPerServiceUseCase(payPerDataUseCase)
        rewardService = GooglePayVerifyUseCase(payPerDataUseCase)
        vipService = BillConfirmUseCase(payPerDataUseCase)
        promotionService = CardTokenUseCase(payPerDataUseCase)
        rechargeService = UpdateCheckUseCase(settingsUseCase)
        giftService = CrashReporter()
        shopService = PlayerInfoUseCase(settingsUseCase)
    }

    companion object {
        /**
         * Holds the single container; only ensureInstance() writes it, and only while it is null.
         */
        private var container: AppContainer? = null

        @Synchronized
        fun getInstance(): AppContainer = ensureInstance()!!

        /**
         * The same container as getInstance(), for callers that read it as a property.
         */
        val instance: AppContainer
            @JvmName("instance") get() = getInstance()

        @Synchronized
        fun ensureInstance(): AppContainer? {
            // Creation happens on the first call only; every later call returns the stored object.
            if (container == null) {
                container = AppContainer()
            }
            return container
        }
    }
}
