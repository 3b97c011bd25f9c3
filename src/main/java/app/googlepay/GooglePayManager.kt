/*
 * Wraps the Play Billing client for one-time ("inapp") products: it connects the client, queries
 * product details, launches purchases, and runs a recovery loop for purchases that were bought but
 * not yet consumed. Each async billing or server call is wrapped in a d_2 built around an emitter,
 * so callbacks feed a chain instead of returning values. The recovery chain takes the first
 * unconsumed purchase, verifies it on the server, looks up its price, consumes it and records
 * events. Two Ref holders carry the purchase and the unconsumed count between those stages. A
 * main-looper Handler repeats that chain, and the result and error handlers decide whether to
 * reschedule it or stop.
 */
package app.googlepay

import analytics2.EventParams
import analytics2.EventTracker
import android.app.Activity
import bl.b_2
import cl.d_2
import cl.e_2
import cl.g_2
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import app.di.AppContainer
import hq.c_2
import kotlin.jvm.internal.Ref
import app.log.DebugLog
import app.log.Logger2
import app.logging.PayLogger
import message.model.GooglePayResultMessage
import tl.a_2
import app.usecase.GooglePayVerifyUseCase
import app.usecase.PayPerServiceUseCase
import app.dialog.AppDialogs
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.exception.UseCaseException

object GooglePayManager {

    /**
     * Set only by BillingReadyHandler after setup reports OK. While it is null, the query and
     * consume methods take their error branches, launchBillingFlow does nothing and
     * isGooglePayAvailable returns false.
     */
    private var mGPayBillingClient: BillingClient? = null
    /**
     * Non-null exactly while a check cycle is running. startCycleQueryTask refuses to start a
     * second cycle while it is set, and postDelayedCheck does nothing once stopCycleQueryTask
     * clears it.
     */
    private var mGooglePayHandler: android.os.Handler? = null

    /**
     * Registered on each client built in startBillingConnection, so every purchase update from the
     * billing flow ends in onPurchaseUpdated.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases -> onPurchaseUpdated(billingResult, purchases) }

    //查询Google商品详情
    fun queryProductDetailsObservable(productId: String): d_2<Pair<BillingResult, List<ProductDetails>>> {

        // Only the builder is kept here; build() is called later in queryProductDetails, after the
        // client has been checked.
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder().setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType("inapp")
                        .build()
                )
            )

        return d_2.d<Pair<BillingResult, List<ProductDetails>>> { emitter ->
            queryProductDetails(
                queryProductDetailsParams,
                emitter
            )
        }.H(a_2.c())
    }

    /**
     * Without a client the emitter gets an error instead of a result, so subscribers must handle
     * the "mGPayBillingClient is null" failure when details are asked for before initialization
     * succeeds.
     */
    private fun queryProductDetails(
        queryProductDetailsParams: QueryProductDetailsParams.Builder,
        emitter: e_2<Pair<BillingResult, List<ProductDetails>>>
    ) {
        if (mGPayBillingClient != null) {
            mGPayBillingClient?.queryProductDetailsAsync(queryProductDetailsParams.build()) { billingResult, productDetailList ->
                onProductDetailsResult(
                    emitter,
                    billingResult,
                    productDetailList
                )
            }
        } else {
            emitter.onError(Throwable("mGPayBillingClient is null"))
            emitter.a()
        }
    }

    /**
     * The billing result is passed along unchecked next to the list, so callers must inspect its
     * response code themselves; a failed query still arrives as a normal pair.
     */
    private fun onProductDetailsResult(
        emitter: e_2<Pair<BillingResult, List<ProductDetails>>>,
        billingResult: BillingResult,
        productDetailList: List<ProductDetails>
    ) {
        emitter.c(Pair(billingResult, productDetailList))
        emitter.a()
    }

    //查询未消耗订单并补单
    fun startProductCheck() {
        // Called on each run of the check cycle. The chain's result goes to QueryResultHandler,
        // which reschedules or stops the cycle, and failures go to CheckErrorHandler.
        buildUnconsumedCheckChain(System.currentTimeMillis(), "CheckProduct")
            .y(b_2.c()).E(
                QueryResultHandler,
                CheckErrorHandler
            )
    }

    //初始化google支付，开始连接
    fun ensureBillingInitialized() {
        // Guarded only by the stored client, which is set after a successful setup. A call made
        // while a connection is still being set up, or after a failed setup, therefore starts
        // another connection attempt.
        if (mGPayBillingClient == null) {
            d_2.d<Pair<BillingClient, BillingResult>> { emitter ->
                startBillingConnection(
                    emitter
                )
            }.H(a_2.c())
                .y(a_2.c()).E(
                BillingReadyHandler,
                InitErrorLogger
            )
        }
    }

    /**
     * Builds a fresh client on each call and passes it out together with the setup result; the
     * client is kept only if BillingReadyHandler sees an OK code.
     */
    private fun startBillingConnection(emitter: e_2<Pair<BillingClient, BillingResult>>) {
        val billingClient =
            BillingClient.newBuilder(LetsApplication.instance)
                .enablePendingPurchases().setListener(purchasesUpdatedListener).build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                //连接Google支付
                emitter.c(Pair(billingClient, billingResult))
                emitter.a()
            }

            // A disconnect is reported as an error, which reaches InitErrorLogger.
            override fun onBillingServiceDisconnected() {
                //Google支付服务断开
                emitter.onError(Throwable("BillingServiceDisconnected"))
                emitter.a()
            }
        })
    }

    /**
     * The outcome is not returned here but arrives later through purchasesUpdatedListener and
     * onPurchaseUpdated. With no client the call silently does nothing.
     */
    fun launchBillingFlow(activity: Activity, productDetail: ProductDetails) {

        // Takes the token of the first subscription offer if there is one. For products with no
        // subscription offers this is null, and no offer token is set on the params below.
        val offerId = productDetail.subscriptionOfferDetails?.get(0)?.offerToken

        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetail)
                .also { params ->
                    if (!offerId.isNullOrBlank()) {
                        params.setOfferToken(offerId)
                    }
                }
                .build()
        )

        val billingFlowParams: BillingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        // Launch the billing flow
        mGPayBillingClient?.launchBillingFlow(activity, billingFlowParams)
    }


    /**
     * Reports success only when the consume response is OK. Any other code still arrives as a
     * normal Triple with false rather than as an error, and priceAmount and unConfirmProductSize
     * pass through unchanged for QueryResultHandler.
     */
    private fun onConsumeResult(
        emitter: e_2<Triple<Boolean, Long?, Int?>>,
        priceAmount: Long?,
        unConfirmProductSize: Int?,
        billingResult: BillingResult,
        purchaseToken: String
    ) {
        val pairLogMsg =
            PayLogger.instance.formatPayResult("GooglePay", "Consume ${billingResult.responseCode}")
        Logger2.instance.log(pairLogMsg)

        val billingSuccess = billingResult.responseCode == BillingClient.BillingResponseCode.OK
        emitter.c(Triple(billingSuccess, priceAmount, unConfirmProductSize))
        emitter.a()
    }

    /**
     * Emits a Triple of (consume succeeded, amount, unconsumed count). The last two are only
     * carried along so that QueryResultHandler can choose the dialog text and decide on
     * rescheduling.
     */
    fun consumePurchaseObservable(
        token: String,
        priceAmount: Long?,
        unConfirmProductSize: Int?
    ): d_2<Triple<Boolean, Long?, Int?>> {
        return d_2.d<Triple<Boolean, Long?, Int?>> { emitter ->
            consumePurchase(
                token,
                priceAmount,
                unConfirmProductSize,
                emitter
            )
        }.H(a_2.c())
    }

    private fun consumePurchase(
        purchaseToken: String,
        priceAmount: Long?,
        unConfirmProductSize: Int?,
        emitter: e_2<Triple<Boolean, Long?, Int?>>
    ) {

        val consumeParams =
            ConsumeParams.newBuilder().setPurchaseToken(purchaseToken)
                .build()
        DebugLog.log("GooglePayManager", "consume pay")

        if (mGPayBillingClient != null) {
            mGPayBillingClient?.consumeAsync(consumeParams) { billingResult, s ->
                onConsumeResult(
                    emitter,
                    priceAmount,
                    unConfirmProductSize,
                    billingResult,
                    s
                )
            }
        } else {
            emitter.onError(Throwable("mGPayBillingClient is null"))
            emitter.a()
        }
    }

    /**
     *  第一步：查询消耗品
     */
    private fun queryUnconsumedPurchases(unConfirmProductSize: Ref.ObjectRef<Int?>, emitter: e_2<Purchase>) {
            // Queries only "inapp" purchases, the same type this code consumes. If no client
            // exists, no query is made.
            val queryPurchaseParams =
                QueryPurchasesParams.newBuilder().setProductType("inapp").build()
        if (mGPayBillingClient != null) {
            mGPayBillingClient?.queryPurchasesAsync(queryPurchaseParams) { queryResult, unConfirmPurchases ->
                onUnconsumedQueried(unConfirmProductSize, emitter, queryResult, unConfirmPurchases)
            }
        }
    }

    /**
     * Only the first purchase is sent on, while the full count goes into unConfirmProductSize so
     * QueryResultHandler can schedule another pass for the rest. For example, three unconsumed
     * purchases set the count to 3, the first is handled, and a count above 1 leads to
     * postDelayedCheck. The error text "no purchase" for an empty list is matched by the error
     * step in buildUnconsumedCheckChain and by CheckErrorHandler to tell an empty result from a
     * failure, so those strings must stay in sync.
     */
    private fun onUnconsumedQueried(
        unConfirmProductSize: Ref.ObjectRef<Int?>,
        emitter: e_2<Purchase>,
        queryResult: BillingResult,
        unConfirmPurchases: List<Purchase>
    ) {
        if (queryResult.responseCode == BillingClient.BillingResponseCode.OK) {

            DebugLog.log("GooglePayManager", "unConfirmed Product query result ${unConfirmPurchases.size}")
            if (unConfirmPurchases.size != 0) {
                unConfirmProductSize.element = unConfirmPurchases.size
                emitter.c(unConfirmPurchases[0])
                emitter.a()
            } else {
                emitter.onError(Throwable("no purchase"))
                emitter.a()
            }
        } else {
            emitter.onError(Throwable("queryResult is ${queryResult.responseCode}"))
            emitter.a()
        }
    }

    /**
     * 第一步、构建 查询未消耗 订单 检测链
     */
    fun buildUnconsumedCheckChain(
        enterPageTime: Long,
        enterPageType: String
    ): d_2<Triple<Boolean, Long?, Int?>> {

        // Written by the verify stage and read later in the same chain by PriceFetcher and
        // ConsumeAndReportFlow. A new holder is made per call, so separate chains never share a
        // purchase.
        val purchaseInfo = Ref.ObjectRef<Purchase?>()
        //自动补单 方法GooglePayManager.startProductCheck()
        val unConfirmProductSize = Ref.ObjectRef<Int?>()

        DebugLog.log("GooglePayManager", "auto check google unConsume product")

        // The stages must run in this order: query, event recording, server verification, price
        // lookup, then consume, because each later stage relies on holders filled by earlier ones.
        // The first lambda records Google_Consumed with Result "have"; the second derives Result
        // from the error message.
        return d_2.d<Purchase> { emitter ->
            queryUnconsumedPurchases(unConfirmProductSize, emitter)
        }.k { purchase ->
            //GOOGLE 有消耗订单
            val unCountParam = EventParams()
            // Time is milliseconds elapsed since enterPageTime, the timestamp the caller passed
            // in. startProductCheck passes the current time, so its events measure only the time
            // since that call.
            unCountParam.put("Time", (System.currentTimeMillis() - enterPageTime))
            unCountParam.put("origin", enterPageType)
            unCountParam.put("destination", "googleplay")
            unCountParam.put("Result", "have")
            EventTracker.trackEvent(
                unCountParam,
                3, "Google_Consumed"
            )
        }.i { e ->

            //Google Consume Event
            val unCountParam = EventParams()
            unCountParam.put("Time", (System.currentTimeMillis() - enterPageTime))
            unCountParam.put("origin", enterPageType)
            unCountParam.put("destination", "googleplay")

            // "no purchase" comes from the empty-list case in onUnconsumedQueried and maps to
            // clean, and any other message maps to failed. An error with no message leaves Result
            // unset.
            val message = e.message
            if (message != null) {
                if (message.contains("no purchase")) {
                    unCountParam.put("Result", "clean")
                } else {
                    unCountParam.put("Result", "failed")
                }
            }

            EventTracker.trackEvent(
                unCountParam,
                3, "Google_Consumed"
            )
        }.n { purchase ->

            purchaseInfo.element = purchase
            // The purchase's originalJson is what the server receives for verification.
            verifyPurchaseObservable(
                enterPageType,
                enterPageTime,
                purchase.originalJson
            )

        }.n(
            PriceFetcher(purchaseInfo, enterPageType)
        ).n(
            ConsumeAndReportFlow(
                purchaseInfo,
                unConfirmProductSize,
                enterPageTime,
                enterPageType
            )
        )
            .H(a_2.c())
    }

    //验证订单
    fun verifyPurchaseObservable(
        enterType: String,
        enterPageTime: Long,
        purchaseData: String
    ): d_2<GooglePayVerifyUseCase.PayResult> {
        // Wraps the rewardService call. PayVerifyFailHandler is passed to i here, so every caller
        // of this method gets it, not only the check chain.
        return d_2.d<GooglePayVerifyUseCase.PayResult> { emitter ->
            verifyPurchaseOnServer(
                enterType,
                enterPageTime,
                purchaseData,
                emitter
            )
        }.H(a_2.c()).i(PayVerifyFailHandler)
    }

    private fun verifyPurchaseOnServer(
        enterPageType: String,
        enterPageTime: Long,
        purchaseData: String,
        emitter: e_2<GooglePayVerifyUseCase.PayResult>
    ) {
        AppContainer.instance.rewardService.execute(
            GooglePayVerifyUseCase.RequestValues(
                enterPageType,
                enterPageTime,
                purchaseData
            )
        ).E(
            { payResult ->
                emitter.c(payResult)
                emitter.a()
            },
            { throwable ->
                DebugLog.log("GooglePayManager", "googleVerify error: $throwable")
                // An UseCaseException with code 1 is passed on as a PayResult built from the edate
                // field of the exception's data, the same way a successful result is, instead of
                // as an error. A null data gives a null edate; every other failure becomes an
                // error.
                if (throwable is UseCaseException) {
                    val e = throwable
                    if (e.code == 1) {
                        //服务器购买验证失败后返回的一些信息,失败状态码.
                        val data = e.data
                        val edate = data?.optLong("edate")
                        emitter.c(GooglePayVerifyUseCase.PayResult(edate))
                        emitter.a()
                    } else {
                        emitter.onError(throwable)
                        emitter.a()
                    }
                } else {
                    emitter.onError(throwable)
                    emitter.a()
                }
            })
    }


    /**
     * Every purchase update, success or failure, is wrapped with its billing result and handed to
     * c_2.c().l. Handling of the purchase flow's outcome therefore lies with whatever receives
     * GooglePayResultMessage.
     */
    private fun onPurchaseUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        DebugLog.log("GooglePayManager", "google pay result")
        c_2.c().l(
            GooglePayResultMessage(
                billingResult,
                purchases
            )
        )
    }

    //Google支付是否可用
    fun isGooglePayAvailable(): Boolean {
        // Read into a local once, so the null check and both calls below use the same client. All
        // three conditions must hold, including that the client reports ready.
        val billingClient = mGPayBillingClient
        return billingClient != null &&
            billingClient.isFeatureSupported("fff").responseCode == BillingClient.BillingResponseCode.OK &&
            billingClient.isReady
    }

    fun startCycleQueryTask() {
        // Both conditions must hold: no cycle starts before billing is connected, and a running
        // cycle is not restarted. The counter below is reset only when a new cycle begins.
        if (mGPayBillingClient != null && mGooglePayHandler == null) {
            mGooglePayHandler = android.os.Handler(android.os.Looper.getMainLooper())
            // Puts 0 under googleProductCheck before the first post, so runProductCheck counts
            // from zero for each new cycle.
            LetsApplication.store.r("googleProductCheck", 0)
            mGooglePayHandler?.post(checkRunnable)
        }
    }

    fun stopCycleQueryTask() {
        // Clearing the handler removes pending runs. It also makes later postDelayedCheck calls do
        // nothing until startCycleQueryTask creates a new handler.
        mGooglePayHandler?.removeCallbacks(checkRunnable)
        mGooglePayHandler = null
    }

    /**
     * The value under googleProductCheck limits the cycle. A value above 10 stops it; otherwise
     * the incremented value is passed to store.r and one more check chain starts.
     */
    private fun runProductCheck() {
        var queryNum = LetsApplication.store.f("googleProductCheck", 0)
        DebugLog.log("GooglePayManager", "Runnable Time: $queryNum")
        if (queryNum > 10) {
            stopCycleQueryTask()
        } else {
            LetsApplication.store.r("googleProductCheck", ++queryNum)
            startProductCheck()
        }
    }

    /**
     * A single shared instance, so removeCallbacks in stopCycleQueryTask matches every posted run.
     */
    private val checkRunnable = Runnable {
        runProductCheck()
    }

    /**
     * Schedules the next run 10000 ms (10 s) later, and does nothing when no cycle is active.
     */
    fun postDelayedCheck() {
        mGooglePayHandler?.postDelayed(checkRunnable, 10000)
    }

    /**
     * Final consumer of each pass of the check chain: it shows the success dialog and decides
     * whether another pass is needed.
     */
    object QueryResultHandler : (Triple<Boolean, Long?, Int?>) -> Unit {
        override fun invoke(
            t: Triple<Boolean, Long?, Int?>
        ) {
            DebugLog.log("GooglePayManager", "query result: $t")
            val d = t.first
            // A false first element means the consume call returned a non-OK code, so the purchase
            // stays unconsumed and a retry is scheduled below.
            if (d) {

                val currentActivityRef = LetsApplication.instance.currentActivityRef
                if (currentActivityRef != null) {
                    val usAppContext: Activity? = currentActivityRef.get()
                    if (usAppContext != null) {
                        val formatter = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
                        // The second element is read as seconds since the epoch and multiplied by
                        // 1000 for Date. When it is null, the async-success text is shown instead
                        // of the dated one.
                        val priceDate = (t.second)?.let {
                            java.lang.String.format(
                                usAppContext.getString(R.string.dialog_desc_pay_success_sync),
                                formatter.format(java.util.Date(it * 1000))
                            )
                        }
                        AppDialogs.showConfirmDialog(
                            "Google Pay ${usAppContext.getString(R.string.dialog_title_pay_success)}",
                            priceDate
                                ?: usAppContext.getString(R.string.dialog_desc_pay_success_async),
                            usAppContext.getString(R.string.dialog_button_ok),
                            false,
                            {},
                            null,
                            false,
                            {}
                        )
                    }
                }

                // The third element is the number of unconsumed purchases found. More than one
                // means others remain after this one, so another pass is queued, while exactly one
                // stops the cycle. A null count neither reschedules nor stops.
                t.third?.let { if (it > 1) postDelayedCheck() else stopCycleQueryTask() }
            } else {
                postDelayedCheck()
            }
        }
    }

    /**
     * Ends the cycle when the query found nothing to consume ("no purchase", matched ignoring
     * case). Any other failure, such as a non-OK query, schedules a retry, and an error with no
     * message does neither.
     */
    object CheckErrorHandler : (Throwable) -> Unit {
        override fun invoke(t: Throwable) {
            val pairLogMsg = PayLogger.instance.formatPayException(
                "GooglePay",
                "check google product ${t.message}"
            )
            Logger2.instance.log(pairLogMsg)
            t.message?.let {
                if (it.contains("no purchase", true)) {
                    stopCycleQueryTask()
                } else {
                    postDelayedCheck()
                }
            }
        }
    }

    object BillingReadyHandler : (Pair<BillingClient, BillingResult>) -> Unit {
        override fun invoke(n: Pair<BillingClient, BillingResult>) {
            val (billingClient, billingResult) = n
            // The BillingClient is set up, and purchases can be queried here.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Only an OK setup stores the client and starts the check cycle. A non-OK code
                // leaves the client null, so the next ensureBillingInitialized call tries again.
                mGPayBillingClient = billingClient
                DebugLog.log("GooglePayManager", "The BillingClient is ready. You can query purchases here")
                startCycleQueryTask()
            }

        }
    }

    /**
     * Setup errors, including a disconnect, are only logged, and the client stays null.
     */
    object InitErrorLogger : (Throwable) -> Unit {
        override fun invoke(t: Throwable) {
            DebugLog.log("GooglePayManager", "googlePayInit error: $t")
        }
    }

    /**
     * A verification error restarts the check cycle; startCycleQueryTask does nothing if a cycle
     * is already running.
     */
    object PayVerifyFailHandler : (Throwable) -> Unit {
        override fun invoke(t: Throwable) {
            DebugLog.log("GooglePayManager", "pay verify fail, to startCycleQueryTask")
            startCycleQueryTask()
        }
    }

    /**
     * Chain stage after verification: it pairs the verified amount with the Google price of the
     * purchase's first product, so ConsumeAndReportFlow receives both together.
     */
    class PriceFetcher : (GooglePayVerifyUseCase.PayResult) -> g_2<Pair<Long?, Double?>> {

        private val purchaseInfo: Ref.ObjectRef<Purchase?>
        private val enterPageType: String

        constructor(purchaseInfo: Ref.ObjectRef<Purchase?>,enterPageType: String) {
            this.purchaseInfo = purchaseInfo
            this.enterPageType = enterPageType
        }
        /**
         * A failure of fetchServiceData is not turned into an error; it is passed on as the amount
         * with a null price.
         */
        override fun invoke(payResult: GooglePayVerifyUseCase.PayResult): g_2<Pair<Long?, Double?>> {
            return d_2.d<Pair<Long?, Double?>> { emitter ->
                AppContainer.instance.levelService.fetchServiceData(
                    PayPerServiceUseCase.ServiceRequestValues(enterPageType, false)
                ).E(
                    { response ->
                        var priceNum: Double? = null
                        // The price comes from the service item matching the first product id of
                        // the purchase stored by the verify stage. If the purchase, its product
                        // list, the response data or the item is missing, the price stays null.
                        val priceUSA = purchaseInfo.element?.products?.get(0)?.let {
                            response.data?.getServiceDetailItem(it)?.googlePrice
                        }
                        priceNum = priceUSA
                        emitter.c(Pair(payResult.amount, priceNum))
                        emitter.a()
                    },
                    { error ->
                        emitter.c(Pair(payResult.amount, null))
                        emitter.a()
                    })
            }
        }
    }

    /**
     * Last stage: it consumes the stored purchase, yields the Triple that QueryResultHandler
     * reads, and records a Purchase_Google event only when the consume succeeded.
     */
    class ConsumeAndReportFlow : (Pair<Long?, Double?>) -> g_2<Triple<Boolean, Long?, Int?>> {

        private val purchaseInfo: Ref.ObjectRef<Purchase?>
        private val unConfirmProductSize: Ref.ObjectRef<Int?>
        private val enterPageTime:Long
        private val enterPageType:String

        constructor(
            purchaseInfo: Ref.ObjectRef<Purchase?>,
            unConfirmProductSize: Ref.ObjectRef<Int?>,
            enterPageTime: Long,
            enterPageType: String
        ) {
            this.purchaseInfo = purchaseInfo
            this.unConfirmProductSize = unConfirmProductSize
            this.enterPageTime = enterPageTime
            this.enterPageType = enterPageType
        }

        override fun invoke(n: Pair<Long?, Double?>): g_2<Triple<Boolean, Long?, Int?>> {
            DebugLog.log("GooglePayManager", "confirmed pay, to consume product")
            // Reads the token from the purchase stored by the verify stage. Without a token
            // nothing is consumed, and d_2.m() is returned instead.
            val purchaseToken = purchaseInfo.element?.purchaseToken
            return if (purchaseToken != null) {

                consumePurchaseObservable(
                    purchaseToken,
                    n.first,
                    unConfirmProductSize.element
                ).k { consumeInfo ->
                    if (consumeInfo.first) {
                        //Google 支付成功（消耗品成功） Event
                        val googleParam = EventParams()
                        // Time again counts from enterPageTime. item_id comes from the first
                        // product, transaction_id from orderId and value from the Triple's second
                        // element, and the currency is fixed.
                        googleParam.put("Time", (System.currentTimeMillis() - enterPageTime))
                        googleParam.put("origin", enterPageType)
                        googleParam.put("destination", "googleplay")
                        purchaseInfo.element?.products?.get(0)?.let { googleParam.put("item_id", it) }
                        purchaseInfo.element?.orderId?.let { googleParam.put("transaction_id", it) }
                        consumeInfo.second?.let { googleParam.put("value", it) }
                        googleParam.put("currency", "USD")
                        EventTracker.trackEvent(
                            googleParam,
                            3, "Purchase_Google"
                        )
                    }
                }.i(ConsumeFailureRetry)

            } else {
                d_2.m<Triple<Boolean, Long?, Int?>>()
            }
        }

        /**
         * Like PayVerifyFailHandler, a consume error restarts the cycle so the purchase is picked
         * up on a later pass. A cycle that is already running is left as it is.
         */
        object ConsumeFailureRetry : (Throwable) -> Unit {
            override fun invoke(t: Throwable) {
                DebugLog.log("GooglePayManager", "consume product fail, to startCycleQueryTask")
                startCycleQueryTask()
            }
        }
    }

}
