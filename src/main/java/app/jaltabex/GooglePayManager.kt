/*
 * Wraps the Play Billing client in a singleton that connects once, launches in-app purchases and
 * settles purchases that were never consumed. A purchase the user starts here goes out through
 * EventBus as a GooglePayResultMessage. Any other purchase update, a failed verification or a
 * failed consume starts a polling cycle on the main looper instead. Each poll runs one Rx chain:
 * query owned in-app purchases, verify the first PURCHASED one through GooglePurchaseUseCase,
 * refresh service data for its price, then consume it with BillingClient. The chain's result
 * decides whether the cycle stops or checks again ten seconds later, and a counter in
 * LetsApplication.kv caps how many checks one cycle makes.
 */
package app.jaltabex

import analytics.AnalyticsEvents
import analytics.EventParams
import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import di.App
import message.model.GooglePayResultMessage
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.schedulers.Schedulers
import app.log.LogWriter
import app.log.Logger2
import app.logging.PayLogger
import app.dialog.AppDialogs
import model.PayResult
import org.greenrobot.eventbus.EventBus
import app.usecase.GooglePurchaseUseCase
import app.usecase.ServiceDataFetchUseCase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication

/**
 * Google Play 支付管理器
 * 使用 BillingClient 处理应用内购买流程，包括发起购买、校验、消费以及未完成订单的轮询检查
 *
 * 核心方法:
 *  - ensureBillingInitialized: 初始化 BillingClient
 *  - queryProduct: 查询商品信息
 *  - launchBillingFlow: 发起购买
 *  - checkUnconsumedProducts: 检查未完成的订单
 */
object GooglePayManager {
    /**
     * Returns the object itself, so callers that expect an instance accessor reach the same shared
     * state.
     */
    val instance: GooglePayManager get() = this
    // BillingClient 实例，负责与 Google Play 通信
    private var billingClient: BillingClient? = null
    // 标记用户是否正在进行购买操作
    private var purchaseFlowPending = false

    /**
     * 购买结果监听器
     * 当用户完成支付或取消支付后，系统会回调此方法
     */
    private val purchaseListener = PurchasesUpdatedListener { billingResult, purchases ->
        Logger2.log("GooglePayManager", "google pay result")
        // 如果是用户主动发起的购买流程，回调结果
        if (purchaseFlowPending) {
            // The flag is cleared before posting, so only the first update after launchBillingFlow
            // is routed to EventBus; later updates fall through to the polling branch.
            purchaseFlowPending = false
            // 使用 EventBus 将结果传递给观察者
            EventBus.getDefault().post(GooglePayResultMessage(billingResult, purchases))
        } else {
            // 如果不是主动发起的购买，启动轮询检查
            val logMessage = PayLogger.formatPayOperate("GooglePay", "Google Billing Purchase Listener to Query Order")
            // Updates that the user did not start here, such as pending purchases that complete
            // later, are settled through the same query, verify and consume path as the polling
            // cycle.
            LogWriter.log(logMessage)
            startCycleQueryTask()
        }
    }

    /** 轮询任务句柄 */
    private var pollId: UUID? = null
    /** 用于延迟执行检查任务的 Handler */
    private var handler: Handler? = null

    /**
     * 启动周期性查询任务
     * 重置检查次数后立即执行一次 checkProductRunnable
     */
    private fun startCycleQueryTask() {
        // A non-null handler marks a cycle as already running, so repeated triggers (listener,
        // verify failure, consume failure) never start a second cycle; without a client there is
        // nothing to query.
        if (billingClient == null || handler != null) return
        // Bound to the main looper, so every poll and every delayed re-check runs on the main
        // thread.
        handler = Handler(Looper.getMainLooper())
        // Resets the per-cycle check counter that pollProductCheck reads and caps.
        LetsApplication.kv.encode("googleProductCheck", 0)
        createPollTask()
        // The first check runs as soon as the looper gets to it, not after the ten-second delay.
        handler?.post(checkProductRunnable)
    }

    /** 停止周期性查询任务 */
    private fun stopCycleQueryTask() {
        // Removes any re-check still queued, so a stopped cycle does not fire again.
        handler?.removeCallbacks(checkProductRunnable)
        // Clearing the handler lets startCycleQueryTask begin a new cycle later, and turns
        // scheduleDelayedCheck into a no-op until then.
        handler = null
        cancelPollTask()
    }

    /** 注册轮询监听 */
    private fun createPollTask() {
        // While this subscription exists, each message on the topic triggers an extra check that
        // does not touch the counter.
        pollId = MessageCenterTopic.subscribe()
    }

    /** 取消轮询监听 */
    private fun cancelPollTask() {
        // Uses the token from createPollTask to remove that one observer; if no cycle has started,
        // pollId is null and nothing happens.
        pollId?.let { token ->
            MessageCenterTopic.unsubscribe(token)
        }
    }

    /** 延迟检查 Runnable */
    private val checkProductRunnable = Runnable {
        // Kept as a single instance so removeCallbacks in stopCycleQueryTask can find and cancel
        // the same Runnable that was posted.
        pollProductCheck()
    }

    /** 执行轮询检查，限制最大次数 */
    private fun pollProductCheck() {
        // The counter survives between polls in LetsApplication.kv and starts from 0 when the key
        // is missing.
        val checkCount = LetsApplication.kv.decodeInt("googleProductCheck", 0)
        Logger2.log("GooglePayManager", "Runnable Time: $checkCount")
        // A cycle makes at most 11 counted checks: reads of 0 through 10 each run a check and
        // store the next value, and the read of 11 stops the cycle.
        if (checkCount > 10) {
            stopCycleQueryTask()
            return
        }
        // Incremented before the check starts, so a check that never reports back still counts
        // toward the limit.
        LetsApplication.kv.encode("googleProductCheck", checkCount + 1)
        checkProductStatus()
    }

    /** 延迟 10 秒后再次调度检查任务 */
    private fun scheduleDelayedCheck() {
        // Waits 10,000 ms; does nothing when the cycle has already stopped and handler is null.
        handler?.postDelayed(checkProductRunnable, 10 * 1000)
    }

    /**
     * 检查未消费的商品：查询未消费的购买 -> 校验 -> 获取服务数据 -> 消费
     * @param startTime 开始时间，用于统计耗时
     * @param origin 触发检查的来源
     * @return 消费结果
     */
    private fun checkUnconsumedProducts(startTime: Long, origin: String): Observable<PayResult> {
        // Fresh refs are made for each call, so the later stages of this one chain can share the
        // purchase being handled and the query's purchase count without touching any other check.
        val purchaseRef = Ref.ObjectRef<Purchase>()
        val countRef = Ref.ObjectRef<Int>()
        Logger2.log("GooglePayManager", "auto check google unConsume product")
        // doOnNext and doOnError sit before the flatMaps, so they only see the query stage: a
        // purchase found, no purchase, or a failed query. Errors from verify, confirm or consume
        // reach the subscriber without passing through them.
        return Observable
            .create<Purchase> { emitter -> queryUnconsumedPurchases(countRef, emitter) }
            .doOnNext(ConsumedSuccessConsumer(startTime, origin))
            .doOnError(ConsumedFailureConsumer(startTime, origin))
            // 校验购买
            .flatMap(VerifyPurchaseFunction(purchaseRef, origin, startTime))
            // 校验成功后获取服务数据
            .flatMap(ConfirmFunction(origin, purchaseRef))
            // 最后消费商品
            .flatMap(ConsumeAfterConfirmFunction(purchaseRef, countRef, startTime, origin))
            .subscribeOn(Schedulers.io())
    }

    /**
     * 查询未消费的购买记录
     * @param countRef 用于存储未消费购买数量的Ref对象
     * @param emitter 数据发射器，用于发送查询结果
     */
    private fun queryUnconsumedPurchases(countRef: Ref.ObjectRef<Int>, emitter: ObservableEmitter<Purchase>) {
        // 创建查询参数，指定查询 "inapp" (应用内商品) 类型的未消耗购买
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType("inapp")
            .build()

        // 调用 BillingClient 查询未消耗的购买
        billingClient?.queryPurchasesAsync(
            queryPurchasesParams
        ) { billingResult: BillingResult, purchasesList: List<Purchase> ->
            // 根据查询结果处理发射器的响应
            onUnconsumedQueryResult(countRef, emitter, billingResult, purchasesList)
        }
    }

    /**
     * 处理查询未消费商品的结果
     * @param countRef 用于存储未消费购买数量的 Ref 对象
     * @param emitter 数据发射器
     * @param billingResult 查询结果
     * @param purchaseList 购买列表
     */
    private fun onUnconsumedQueryResult(
        countRef: Ref.ObjectRef<Int>,
        emitter: ObservableEmitter<Purchase>,
        billingResult: BillingResult,
        purchaseList: List<Purchase>
    ) {
        // A non-OK query ends the chain with an error that carries the response code, so
        // CheckErrorConsumer schedules a retry rather than stopping.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Logger2.log("GooglePayManager","unConfirmed Product query result ${purchaseList.size}")
            if (purchaseList.isNotEmpty()) {
                // Counts every purchase returned, including ones not yet PURCHASED;
                // CheckResultConsumer uses this count to decide whether more work remains. For
                // example, 3 returned purchases give a count of 3 even though only one is handled
                // per check.
                countRef.element = purchaseList.size
                // 寻找第一个状态为 PURCHASED (1) 的购买，即待处理的有效购买
                val purchase = purchaseList.find { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                // Only one purchase is emitted per check; any others are left for later checks.
                if (purchase != null) {
                    emitter.onNext(purchase)
                    emitter.onComplete()
                } else {
                    // 如果没有找到有效购买，视为无待处理订单
                    emitter.onError(Throwable("no purchase"))
                }
            } else {
                // An empty list uses the same "no purchase" message, which CheckErrorConsumer
                // treats as done and ConsumedFailureConsumer logs as "clean".
                emitter.onError(Throwable("no purchase"))
            }
        } else {
            // The message never contains "no purchase", so this path keeps the polling cycle
            // going.
            emitter.onError(Throwable("queryResult is ${billingResult.responseCode}"))
        }
    }

    /**
     * Logs a Google_Consumed event with Result "have" and the time in ms since startTime whenever
     * the query finds a PURCHASED purchase.
     */
    private class ConsumedSuccessConsumer(
        private val startTime: Long,
        private val origin: String
    ) : Consumer<Purchase> {
        /**
         * Runs before verification, so "have" only means a purchase was found, not that it was
         * consumed.
         */
        override fun accept(it: Purchase) {
            val logEventParams = EventParams()
            logEventParams.put("Time", System.currentTimeMillis() - startTime)
            logEventParams.put("origin", origin)
            logEventParams.put("destination", "googleplay")
            logEventParams.put("Result", "have")
            AnalyticsEvents.logEventAsync(logEventParams,3, "Google_Consumed")
        }
    }

    /**
     * Logs the query-stage failure as Google_Consumed, telling an empty result apart from a failed
     * query.
     */
    private class ConsumedFailureConsumer(
        private val startTime: Long,
        private val origin: String
    ) : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            val logEventParams = EventParams()
            logEventParams.put("Time", System.currentTimeMillis() - startTime)
            logEventParams.put("origin", origin)
            logEventParams.put("destination", "googleplay")
            // The match is case-sensitive here; when the error has no message, the event is sent
            // without a Result field.
            it.message?.let { msg ->
                if (msg.contains("no purchase")) {
                    logEventParams.put("Result", "clean")
                } else {
                    logEventParams.put("Result", "failed")
                }
            }
            AnalyticsEvents.logEventAsync(logEventParams,3, "Google_Consumed")
        }
    }

    /**
     * 验证购买的函数
     * 该类实现了[Function]接口，用于验证购买信息
     * 从Purchase中接收购买信息，然后调用verifyPurchase函数进行验证
     */
    private class VerifyPurchaseFunction(
        private val purchaseRef: Ref.ObjectRef<Purchase>,
        private val origin: String,
        private val startTime: Long
    ) : Function<Purchase, ObservableSource<GooglePurchaseUseCase.GooglePurchaseResult>> {
        /**
         * 缓存购买信息并校验购买
         * @param t 购买信息，类型为Purchase
         * @return 返回一个ObservableSource，包含验证结果
         */
        override fun apply(t: Purchase): ObservableSource<GooglePurchaseUseCase.GooglePurchaseResult> {
            // Stores the purchase before verification, because ConfirmFunction and
            // ConsumeAfterConfirmFunction later read it from the ref rather than from their
            // inputs.
            purchaseRef.element = t
            val purchaseData = t.originalJson
            return verifyPurchase(origin, startTime, purchaseData)
        }
    }

    /**
     * 校验成功后获取服务数据的类
     * 输出 Pair(校验结果中的时间, 商品的 Google 价格)
     */
    private class ConfirmFunction(
        private val origin: String,
        private val purchaseRef: Ref.ObjectRef<Purchase>
    ) : Function<GooglePurchaseUseCase.GooglePurchaseResult, ObservableSource<Pair<Long?, Double?>>> {

        /**
         * 接收校验结果，返回包含时间和价格的ObservableSource
         * @param t 校验结果
         * @return ObservableSource<Pair<Long?, Double?>>类型的可观察对象
         */
        override fun apply(t: GooglePurchaseUseCase.GooglePurchaseResult): ObservableSource<Pair<Long?, Double?>> {
            // Wraps the callback-based service data fetch so the chain waits for its single
            // outcome before consuming.
            return Observable.create<Pair<Long?, Double?>> { emitter -> confirmPurchase(origin, purchaseRef, t, emitter) }
        }

        private fun confirmPurchase(
            origin: String,
            purchaseRef: Ref.ObjectRef<Purchase>,
            response: GooglePurchaseUseCase.GooglePurchaseResult,
            emitter: ObservableEmitter<Pair<Long?, Double?>>
        ) {
            // 强制刷新服务数据，用于获取商品价格
            val serviceDataFetchUseCase = App.container.get().serviceDataFetchUseCase()
            // Whether the fetch succeeds or fails, exactly one pair is emitted and the stream
            // completes, so a failed fetch never blocks the consume step.
            serviceDataFetchUseCase.execute(ServiceDataFetchUseCase.ServiceDataRequest(origin, false, true))
                .subscribe(ConfirmSuccessConsumer(purchaseRef, emitter, response)::accept, ConfirmErrorConsumer(emitter, response)::accept)
        }

        /**
         * 获取服务数据成功的类
         * 该类实现了Consumer接口，从服务数据中查出商品价格
         */
        private class ConfirmSuccessConsumer(
            private val purchaseRef: Ref.ObjectRef<Purchase>,
            private val emitter: ObservableEmitter<Pair<Long?, Double?>>,
            private val response: GooglePurchaseUseCase.GooglePurchaseResult
        ) : Consumer<ServiceDataFetchUseCase.ServiceDataResult> {
            /**
             * 接收服务数据
             * @param result 服务数据的结果
             */
            override fun accept(result: ServiceDataFetchUseCase.ServiceDataResult) {
                // Stays null when the purchase has no products, the service data is null, or no
                // matching item or price exists.
                var price: Double? = null
                // Only the first product of the purchase is used to look up the price.
                purchaseRef.element?.products?.get(0)?.let { product ->
                    result.serviceData?.getServiceDetailItem(product)?.googlePrice?.let {
                        price = it
                    }
                }
                // 然后触发后续操作
                emitter.onNext(Pair(first = response.responseTime, second = price))
                emitter.onComplete()
            }
        }

        /**
         * 处理获取服务数据错误的类
         */
        private class ConfirmErrorConsumer(
            private val emitter: ObservableEmitter<Pair<Long?, Double?>>,
            private val response: GooglePurchaseUseCase.GooglePurchaseResult
        ) : Consumer<Throwable> {
            /**
             * 获取服务数据失败时的回调函数，价格为空继续后续流程
             * @param error 错误信息
             */
            override fun accept(error: Throwable) {
                // Keeps the verification time but drops the price, so the consume step still runs
                // after a failed fetch.
                emitter.onNext(Pair(first = response.responseTime, second = null))
                emitter.onComplete()
            }
        }
    }

    /**
     * 在确认后消费购买的类
     * 该类实现了Function接口，用于处理购买确认后的消费逻辑
     * @property purchaseRef 缓存购买信息
     * @property countRef 缓存未消费购买的数量
     * @property startTime 检查的开始时间
     * @property origin 检查的来源
     */
    class ConsumeAfterConfirmFunction(
        private val purchaseRef: Ref.ObjectRef<Purchase>,
        private val countRef: Ref.ObjectRef<Int>,
        private val startTime: Long,
        private val origin: String,
    ) :
        Function<Pair<Long?, Double?>, ObservableSource<PayResult>> {
        /**
         * 处理购买的消费逻辑
         * @param t 第一个元素是校验结果中的时间，第二个元素是商品价格
         * @return 一个ObservableSource，用于处理消费后的响应
         */
        override fun apply(t: Pair<Long?, Double?>): ObservableSource<PayResult> {
            // Runs only after verification succeeded; a verification error ends the chain before
            // this point.
            Logger2.log("GooglePayManager", "confirmed pay, to consume product")
            // Reads the purchase cached by VerifyPurchaseFunction; with no token the result is
            // Observable.empty(), so the chain completes without emitting a PayResult.
            val googlePlayInfo = purchaseRef.element // 获取购买信息
            // 获取购买的令牌，如果令牌为空，则返回一个空的Observable
            val purchaseToken = googlePlayInfo?.purchaseToken ?: return Observable.empty()
            // 调用 BillingClient 消费商品，并处理响应
            return consumeProduct(
                purchaseToken,
                t.first,
                countRef.element
            ).doOnNext(PurchaseLogSuccessConsumer(startTime, origin, purchaseRef))
                .doOnError(
                    ConsumeFailureConsumer
                )
        }

        /**
         * 信息记录使用
         */
        private class PurchaseLogSuccessConsumer(
            private val startTime: Long,
            private val origin: String,
            private val purchaseRef: Ref.ObjectRef<Purchase>
        ) : Consumer<PayResult> {
            /**
             * Only successful consumes are logged as Purchase_Google; a failed consume still flows
             * to CheckResultConsumer, which schedules a re-check.
             */
            override fun accept(result: PayResult) {
                if (result.success) {
                    val logEventParams = EventParams()
                    logEventParams.put("Time", System.currentTimeMillis() - startTime)
                    logEventParams.put("origin", origin)
                    logEventParams.put("destination", "googleplay")
                    // Uses the first product as item_id; the order id is added only when present.
                    purchaseRef.element?.products?.let {
                        val product = it[0]
                        logEventParams.put("item_id", product)
                    }
                    purchaseRef.element?.orderId?.let {
                        logEventParams.put("transaction_id", it)
                    }
                    result.value?.let { value ->
                        logEventParams.put("value",value)
                    }
                    // The currency is fixed and does not come from the purchase.
                    logEventParams.put("currency", "USD")
                    AnalyticsEvents.logEventAsync(logEventParams,3, "Purchase_Google")
                }
            }
        }

        /**
         * 对消费失败情况的处理类
         */
        private object ConsumeFailureConsumer : Consumer<Throwable> {
            /**
             * Called when the consume stream errors, for example when billingClient is null; if a
             * cycle is already running, startCycleQueryTask returns at once.
             */
            override fun accept(error: Throwable) {
                // 执行启动循环查询任务的操作
                Logger2.log("GooglePayManager", "consume product fail, to startCycleQueryTask")
                startCycleQueryTask()
            }

        }
    }

    /**
     * 处理购买验证失败的类
     * 该类实现了Consumer接口，用于处理购买过程中验证失败的情况
     */
    private object PayVerifyFailConsumer : Consumer<Throwable> {
        /**
         * 当购买验证失败时调用此方法
         * @param error 验证失败的异常信息
         */
        override fun accept(error: Throwable) {
            // 执行启动循环查询任务的操作
            Logger2.log("GooglePayManager", "pay verify fail, to startCycleQueryTask")
            // Triggered by verifyPurchase's doOnError, so any verification failure, whether from a
            // poll or another caller, leads to a polling cycle if one is not already running.
            startCycleQueryTask()
        }

    }

    /**
     * 初始化Google BillingClient
     */
    fun ensureBillingInitialized() {
        // The client is stored only after setup reports OK, so after a failed setup the field
        // stays null and the next call attempts the connection again.
        if (billingClient != null) return
        // Connection results are handled on an io thread: a ready client is stored and starts a
        // polling cycle, and a failure is only logged.
        Observable
            .create<Pair<BillingClient, BillingResult>> { emitter -> connectBillingClient(emitter) }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(BillingReadyConsumer, InitErrorConsumer)
    }

    /**
     * 根据ID查询商品
     * @param productId 商品ID
     * @return 返回一个可观察的对象，包含查询结果
     */
    fun queryProduct(productId: String): Observable<Pair<BillingResult, List<ProductDetails>>> {
        // Only a builder is kept here; it is built inside queryProductDetails when the Observable
        // is subscribed.
        val queryProduct = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(
                        BillingClient.ProductType.INAPP).build())
            )
        // Emits one pair of the raw BillingResult and the product list, so the caller must check
        // the response code itself.
        return Observable
            .create<Pair<BillingResult, List<ProductDetails>>> { emitter ->
                queryProductDetails(queryProduct, emitter)
            }
            .subscribeOn(Schedulers.io())
    }

    /**
     * 启动一个异步任务来消费商品
     * @param token 购买令牌
     * @param timestamp 校验结果中的时间，随消费结果返回
     * @param count 未消费购买的数量，随消费结果返回
     * @return 返回消费商品的异步任务
     */
    fun consumeProduct(token: String, timestamp: Long?, count: Int?): Observable<PayResult> {
        // The timestamp and count are not used by the billing call; they are passed through to the
        // PayResult so CheckResultConsumer can use them.
        return Observable
            .create<PayResult> { emitter ->
                consumePurchase(token, timestamp, count, emitter)
            }
            .subscribeOn(Schedulers.io())
    }

    /**
     * 发起购买
     * @param activity 当前页面
     * @param productDetail 商品详情
     */
    fun launchBillingFlow(activity: Activity, productDetail: ProductDetails) {
        // Takes the first subscription offer token if there is one; when offer details are null,
        // no token is set.
        val offer: String? = productDetail.subscriptionOfferDetails?.get(0)?.offerToken
        val productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
        productDetailsParamsBuilder.setProductDetails(productDetail)
        // A blank token is treated the same as a missing one.
        if (offer != null && !offer.isBlank()) {
            productDetailsParamsBuilder.setOfferToken(offer)
        }
        val productDetailsParamsList = listOf(productDetailsParamsBuilder.build())
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()
        // Set before launching, so purchaseListener treats the next update as a result of this
        // flow and posts it to EventBus.
        purchaseFlowPending = true
        // 弹出 google 支付页面，结果通过 purchaseListener 回调
        billingClient?.launchBillingFlow(activity, billingFlowParams)
    }

    /**
     * 连接BillingClient
     * 发送事件, BillingClient对象, BillingResult对象
     * @param emitter 数据发射器
     */
    private fun connectBillingClient(
        emitter: ObservableEmitter<Pair<BillingClient, BillingResult>>
    ) {
        // The new client reports purchase updates to purchaseListener, allows pending one-time
        // purchases and reconnects to the service on its own.
        val billingClient =
            BillingClient.newBuilder(LetsApplication.instance)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
                .enableAutoServiceReconnection()
                .setListener(purchaseListener)
                .build()
        // The local client is passed to the listener so it can be emitted and stored by
        // BillingReadyConsumer; the field stays unset until then.
        val billingClientStateListener = BillingConnectionListener(emitter, billingClient)
        billingClient.startConnection(billingClientStateListener)
    }

    /**
     * 私有类 BillingConnectionListener，实现BillingClientStateListener接口，用于处理BillingClient的状态监听
     * @param emitter 数据发射器，用于发射BillingClient和BillingResult对象
     * @param client  BillingClient对象，用于与Google Play服务通信
     */
    private class BillingConnectionListener(
        private val emitter: ObservableEmitter<Pair<BillingClient, BillingResult>>,
        private val client: BillingClient
    ) : BillingClientStateListener {
        /**
         * 当BillingClient连接完成后的处理函数
         * @param result BillingResult对象，包含连接结果的信息
         */
        override fun onBillingSetupFinished(result: BillingResult) {
            // Emits whatever the setup returned, including non-OK codes; BillingReadyConsumer
            // decides whether to keep the client.
            emitter.onNext(Pair(client, result))
            emitter.onComplete()
        }

        /**
         * 当BillingClient断开连接后的处理函数
         */
        override fun onBillingServiceDisconnected() {
            // This error ends the init stream, and InitErrorConsumer only logs it.
            emitter.onError(Throwable("BillingServiceDisconnected"))
            emitter.onComplete()
        }
    }

    /**
     * 查询产品详情
     * @param paramsBuilder 查询参数
     * @param emitter 数据发射器，用于发送查询结果
     */
    private fun queryProductDetails(
        paramsBuilder: QueryProductDetailsParams.Builder,
        emitter: ObservableEmitter<Pair<BillingResult, List<ProductDetails>>>
    ) {
        // Without a connected client the stream fails at once instead of waiting for a callback.
        if (billingClient != null) {
            billingClient?.queryProductDetailsAsync(
                paramsBuilder.build()
            ) { billingResult, productDetailList ->
                onProductDetailsResult(emitter, billingResult, productDetailList)
            }
        } else {
            // The error reaches the subscriber of queryProduct.
            emitter.onError(Throwable("mGPayBillingClient is null"))
            emitter.onComplete()
        }
    }

    /**
     * 发送产品详情查询结果
     * @param emitter 数据发射器
     * @param billingResult 查询结果
     * @param productDetailList 产品详情列表
     */
    private fun onProductDetailsResult(
        emitter: ObservableEmitter<Pair<BillingResult, List<ProductDetails>>>,
        billingResult: BillingResult,
        productDetailList: QueryProductDetailsResult
    ) {
        // Passes the product list from QueryProductDetailsResult through even when the response
        // code is not OK.
        emitter.onNext(Pair(billingResult, productDetailList.productDetailsList))
        emitter.onComplete()
    }

    /**
     * 消费购买的项目
     * @param token 购买令牌
     * @param timestamp 校验结果中的时间
     * @param count 未消费购买的数量
     * @param emitter 发射器，用于发射消费结果
     */
    private fun consumePurchase(token: String, timestamp: Long?, count: Int?, emitter: ObservableEmitter<PayResult>) {
        // The token identifies which purchase Play should mark as consumed so it can be bought
        // again.
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(token)
            .build()
        Logger2.log("GooglePayManager","consume pay: $token")
        // The callback's billing result decides success; the returned token is not used.
        billingClient?.let { billingClient ->
            billingClient.consumeAsync(
                consumeParams
            ) { billingResult, outToken ->
                onConsumeResult(emitter, timestamp, count, billingResult, outToken)
            }
        } ?: run {
            // A missing client becomes a stream error, which ConsumeAfterConfirmFunction answers
            // by starting a polling cycle.
            emitter.onError(Throwable("mGPayBillingClient is null"))
            emitter.onComplete()
        }
    }

    /**
     * 处理消费结果的函数
     * @param emitter 发射器，用于传递消费结果
     * @param timestamp 校验结果中的时间，可为空
     * @param count 未消费购买的数量，可为空
     * @param billingResult 消费结果
     * @param purchaseToken 被消费的购买令牌
     */
    private fun onConsumeResult(
        emitter: ObservableEmitter<PayResult>,
        timestamp: Long?,
        count: Int?,
        billingResult: BillingResult,
        purchaseToken: String
    ) {
        val logMessage = PayLogger.formatPayResult("GooglePay", "Consume ${billingResult.responseCode}")
        LogWriter.log(logMessage)
        // Only an OK code counts as success; any other code yields a PayResult with success false
        // instead of an error.
        val mResult = billingResult.responseCode == 0 // BillingResponseCode.OK
        emitter.onNext(PayResult(mResult, timestamp, count))
        emitter.onComplete()
    }

    /**
     * Receives the connection result from ensureBillingInitialized and keeps the client only if
     * setup succeeded.
     */
    private object BillingReadyConsumer : Consumer<Pair<BillingClient, BillingResult>> {
        override fun accept(billingResult: Pair<BillingClient, BillingResult>) {
            onBillingReady(billingResult)
        }

        /**
         * 连接成功时保存 BillingClient 并启动轮询检查
         * @param billingResult 连接结果对，包括BillingClient实例和BillingResult结果
         */
        private fun onBillingReady(billingResult: Pair<BillingClient, BillingResult>) {
            // On a non-OK setup the client is dropped and no error is raised beyond the log.
            if (billingResult.second.responseCode == BillingClient.BillingResponseCode.OK) {
                setBillingClient(billingResult.first)
                Logger2.log("GooglePayManager","The BillingClient is ready. You can query purchases here")
                startCycleQueryTask()
            }
        }

        /**
         * 设置账单客户端
         * @param billingClient 账单客户端实例
         */
        private fun setBillingClient(billingClient: BillingClient) {
            // Assigns the shared field on the outer object; from then on queries, consumes and
            // launches use this client.
            GooglePayManager.billingClient = billingClient
        }
    }

    /**
     * 购买验证成功后的回调
     * 将验证结果发射给下游
     */
    private class VerifySuccessConsumer(
        private val emitter: ObservableEmitter<GooglePurchaseUseCase.GooglePurchaseResult>
    ) : Consumer<GooglePurchaseUseCase.GooglePurchaseResult> {
        /**
         * Forwards the use case's verification result into the chain created by verifyPurchase.
         */
        override fun accept(it: GooglePurchaseUseCase.GooglePurchaseResult) {
            onVerifySuccess(it)
        }

        /**
         * 当购买验证成功时的回调
         * @param it 验证结果
         */
        private fun onVerifySuccess(it: GooglePurchaseUseCase.GooglePurchaseResult) {
            // Emits exactly one result and completes, so the next flatMap runs once per verified
            // purchase.
            emitter.onNext(it)
            emitter.onComplete()
        }
    }

    /**
     * 购买验证失败时的回调
     */
    private class VerifyErrorConsumer(
        private val emitter: ObservableEmitter<GooglePurchaseUseCase.GooglePurchaseResult>
    ) : Consumer<Throwable> {
        /**
         * 验证失败时发射错误
         * @param error 验证过程中产生的异常
         */
        override fun accept(error: Throwable) {
            onVerifyError(error)
        }

        /**
         * 处理验证错误
         * @param it 验证失败的异常信息
         */
        private fun onVerifyError(it: Throwable) {
            // The error goes on to verifyPurchase's doOnError and then to the check subscriber,
            // which schedules a re-check unless its message contains "no purchase".
            Logger2.log("GooglePayManager","googleVerify error: $it")
            emitter.onError(it)
            emitter.onComplete()
        }
    }

    /**
     * Initialization failures are only logged; nothing retries until ensureBillingInitialized is
     * called again.
     */
    private object InitErrorConsumer : Consumer<Throwable> {
        /**
         * 处理异常信息
         * @param error 错误信息，表示googlePay初始化失败的原因
         */
        override fun accept(error: Throwable) {
            // 记录初始化失败的错误信息到日志中
            Logger2.log("GooglePayManager","googlePayInit error: $error")
        }
    }


    /**
     * 验证购买
     * @param origin 购买的来源
     * @param startTime 购买的开始时间
     * @param purchaseData 购买的数据
     */
    fun verifyPurchase(origin: String, startTime: Long, purchaseData: String): Observable<GooglePurchaseUseCase.GooglePurchaseResult> {
        // Errors pass through PayVerifyFailConsumer first, which may start a polling cycle, and
        // then continue to the subscriber.
        return Observable
            .create<GooglePurchaseUseCase.GooglePurchaseResult> { emitter -> verifyGooglePay(origin, startTime, purchaseData, emitter) }
            .subscribeOn(Schedulers.io())
            .doOnError(PayVerifyFailConsumer)
    }

    /**
     * 验证谷歌支付
     * @param origin 支付来源
     * @param startTime 支付开始时间
     * @param purchaseData 支付数据
     * @param emitter 观察者发射器
     */
    private fun verifyGooglePay(
        origin: String,
        startTime: Long,
        purchaseData: String,
        emitter: ObservableEmitter<GooglePurchaseUseCase.GooglePurchaseResult>
    ) {
        // Bridges the use case's result into this emitter through VerifySuccessConsumer and
        // VerifyErrorConsumer, so exactly one result or error is emitted.
        App.container.get().googlePurchaseUseCase()
            .execute(GooglePurchaseUseCase.GooglePurchaseRequest(origin, startTime, purchaseData))
            .subscribe(VerifySuccessConsumer(emitter)::accept, VerifyErrorConsumer(emitter)::accept)
    }

    /**
     * 检查 BillingClient 是否准备就绪
     * @return 返回是否可用
     */
    fun isPayServiceAvailable(): Boolean {
        // Both checks must pass; when billingClient is null the response code is null, the
        // comparison is false, and the method returns false.
        return (billingClient?.isFeatureSupported("fff")?.responseCode == BillingClient.BillingResponseCode.OK) && billingClient?.isReady == true
    }

    /**
     * Handles each completed check on the main thread: shows the result to the user and decides
     * whether the polling cycle continues.
     */
    object CheckResultConsumer: Consumer<PayResult> {
        override fun accept(payResult: PayResult) { onCheckResult(payResult) }

        private fun onCheckResult(it: PayResult) {
            Logger2.log("GooglePayManager","query result: $it")
            // Success means the consume returned OK.
            if (it.success) {
                // The dialog appears only when an activity is currently referenced; the scheduling
                // below runs either way.
                LetsApplication.instance.currentActivityRef?.get()?.let { activity ->
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    // value is read as seconds and multiplied by 1000 for Date's milliseconds, so
                    // 90 becomes 90,000 ms; when value is null the fallback string c1 is shown.
                    val trueResult = it.value?.let { value ->
                        String.format(
                            activity.getString(R.string.d1), dateFormat.format(Date(value * 1000))
                        )
                    }
                    val title = "Google Pay ${activity.getString(R.string.Z1)}"
                    // The dialog cannot be dismissed by cancelling, and both callbacks do nothing.
                    AppDialogs.showMessageDialog(
                        title = title,
                        message = trueResult?: activity.getString(R.string.c1),
                        okText = activity.getString(R.string.u0),
                        okKeepsOpen = false,
                        okCallback = {},
                        cancelText = null,
                        cancelable = false,
                        cancelCallback = {}
                    )
                }
                // The count is the number of purchases the query returned. For example, with 3 the
                // next check runs after ten seconds; when only 1 was left, this consume finished
                // the work and the cycle stops. A null count leaves the cycle as it is.
                it.count?.let { count ->
                    if (count > 1) { // 有剩余的消费
                        scheduleDelayedCheck()
                    } else { // 完成
                        stopCycleQueryTask()
                    }
               }
            } else { // 消费失败
                // A failed consume keeps the cycle going, still bounded by the check counter.
                scheduleDelayedCheck()
            }
        }

    }

    /**
     * 错误异常
     */
    object CheckErrorConsumer : Consumer<Throwable> {
        /**
         * Handles errors from any stage of the check chain on the main thread.
         */
        override fun accept(error: Throwable) { onCheckError(error) }

        private fun onCheckError(it: Throwable) {
            val logMessage = PayLogger.formatPayException("GooglePay", "check google product ${it.message}")
            LogWriter.log(logMessage)
            // "no purchase", matched case-insensitively, means nothing is left to settle and ends
            // the cycle; any other message retries after ten seconds. An error without a message
            // does neither.
            it.message?.let { msg ->
                if (msg.contains("no purchase", true)) {
                    stopCycleQueryTask()
                } else {
                    scheduleDelayedCheck()
                }
            }
        }

    }

    // 检查未消费商品，并在主线程处理结果
    private fun checkProductStatus() {
        // The start time feeds the elapsed-time fields of the analytics events, and "CheckProduct"
        // is sent as their origin.
        checkUnconsumedProducts(System.currentTimeMillis(), "CheckProduct")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(CheckResultConsumer, CheckErrorConsumer)
    }

    /** 轮询主题的注册与注销 */
    private object MessageCenterTopic {
        /**
         * Each message on the topic runs a check right away, outside the handler and without
         * raising the counter; the returned token is needed to remove the observer.
         */
        fun subscribe(): UUID = app.dialog.EventBus.addObserver("app36/services/bill/%s") {
            checkProductStatus()
        }

        /**
         * Must get the same topic string that subscribe used, or the observer stays registered.
         */
        fun unsubscribe(token: UUID) {
            app.dialog.EventBus.removeObserver("app36/services/bill/%s", token)
        }
    }

}
