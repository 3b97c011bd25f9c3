package app.di

import app.api.AccountApi
import app.api.AppInfoApi
import api.LineApi
import app.api.NoticeApi
import app.api.ServicesApi
import domain.AccountDataSource
import account.repository.LoadLineUseCase
import domain.NotifyDataSource
import domain.PayPerDataSource
import account.repository.SettingsUseCase
import repository.AccountRepository
import repository.LineRepository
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
import usecase.FavoriteUseCase
import app.usecase.HomePurchaseUseCase
import app.usecase.InviterBindUseCase
import app.usecase.LineDataLoader
import app.usecase.LineDataUseCase
import app.usecase.LineUseCase
import app.usecase.LocalImageCacheCleanupUseCase
import app.usecase.LoginUseCase
import app.usecase.NotifyDataUseCase
import usecase.NotifyUseCase
import app.usecase.PayPerDataPurchase
import app.usecase.PayPerDataUseCase
import app.usecase.PayPerServiceUseCase
import app.usecase.PlayerInfoUseCase
import usecase.PricingUseCase
import usecase.PromotionUseCase
import usecase.PurchaseUseCase
import app.usecase.QrImageLoadUseCase
import app.usecase.ReferrersLoadUseCase
import app.usecase.RegisterUseCase
import usecase.RewardUseCase
import usecase.TaskUseCase
import app.usecase.UpdateCheckUseCase
import usecase.VipUseCase

/**
 * A single container holds one instance of each use case for the whole process. Each field's type,
 * not its name, tells what it holds.
 */
class AppContainer private constructor() {
    val accountService: AccountLoginUseCase
    val orderService: RegisterUseCase
    val couponService: AccountUseCase
    val cartService: LoginUseCase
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
    val orderHistoryService: LineDataUseCase
    val reportService: NotifyUseCase
    val rankService: NotifyDataUseCase
    val analyticsService: AlipayPurchase
    val pricingService: PricingUseCase
    val serviceCatalog: PayPerDataUseCase
    val serviceDetail: PayPerDataPurchase
    val purchaseService: PurchaseUseCase
    val bookingService: BuyServiceUseCase
    val inviteService: HomePurchaseUseCase
    val levelService: PayPerServiceUseCase
    val rewardService: RewardUseCase
    val vipService: VipUseCase
    val promotionService: PromotionUseCase
    val taskService: TaskUseCase
    val rechargeService: UpdateCheckUseCase
    val giftService: CrashReporter
    val favoriteService: FavoriteUseCase
    val shopService: PlayerInfoUseCase

    /**
     * Each of the five data sources below is built once per container and shared by every use case
     * that takes it. For example, all thirteen account use cases get the same accountUseCase
     * object.
     */
    init {
        // Every data source is built from the `.instance` repository and API it needs, so these
        // must exist before the container is first requested.
        val accountUseCase = AccountDataSource.create(
            AccountRepository.instance,
            AccountApi.instance,
        )
        val settingsUseCase = SettingsUseCase.create(
            PlayerRecommendRepository.instance,
            AppInfoApi.instance,
        )
        val lineUseCase = LoadLineUseCase.create(
            LineRepository.instance,
            LineApi.instance,
        )
        val notifyUseCase = NotifyDataSource.create(
            NoticeApi.instance,
            NotifyRepository.instance,
        )
        val payPerDataUseCase = PayPerDataSource.create(
            ServiceRepository.instance,
            ServicesApi.instance,
        )
        // Every field is declared without an initializer, so Kotlin requires each one to be
        // assigned exactly once in this block. The data sources above must come first because the
        // assignments read them.
        accountService = AccountLoginUseCase(accountUseCase)
        orderService = RegisterUseCase(accountUseCase)
        couponService = AccountUseCase(accountUseCase)
        cartService = LoginUseCase(accountUseCase)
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
        orderHistoryService = LineDataUseCase(lineUseCase)
        reportService = NotifyUseCase(notifyUseCase)
        rankService = NotifyDataUseCase(notifyUseCase)
        // These two are the only use cases built without any data source.
        analyticsService = AlipayPurchase()
        pricingService = PricingUseCase(payPerDataUseCase)
        serviceCatalog = PayPerDataUseCase(payPerDataUseCase)
        serviceDetail = PayPerDataPurchase(payPerDataUseCase)
        purchaseService = PurchaseUseCase(payPerDataUseCase)
        bookingService = BuyServiceUseCase(payPerDataUseCase)
        inviteService = HomePurchaseUseCase(payPerDataUseCase)
        levelService = PayPerServiceUseCase(payPerDataUseCase)
        rewardService = RewardUseCase(payPerDataUseCase)
        vipService = VipUseCase(payPerDataUseCase)
        promotionService = PromotionUseCase(payPerDataUseCase)
        taskService = TaskUseCase(payPerDataUseCase)
        rechargeService = UpdateCheckUseCase(settingsUseCase)
        giftService = CrashReporter()
        // This reuses the notify data source rather than getting its own.
        favoriteService = FavoriteUseCase(notifyUseCase)
        shopService = PlayerInfoUseCase(settingsUseCase)
    }

    companion object {
        /**
         * Only the companion functions set this, it only ever receives a new container, and it is
         * never cleared.
         */
        private var instance: AppContainer? = null

        /**
         * Creation runs under the companion's lock. The `!!` cannot throw, because ensureInstance
         * assigns a new container before returning whenever the field was null.
         */
        @Synchronized
        fun getInstance(): AppContainer = ensureInstance()!!

        /**
         * The first call builds the container, and every later call returns that same one.
         */
        fun ensureInstance(): AppContainer? {
            if (instance == null) {
                instance = AppContainer()
            }
            return instance
        }
    }
}
