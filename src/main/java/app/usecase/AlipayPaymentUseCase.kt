/*
 * Runs an Alipay payment on an IO thread and reports its outcome through an Observable delivered
 * on the main thread, logging analytics at each stage. execute wraps payWithAlipay, which blocks
 * on PayTask.pay and parses the returned text into an AlipayResult. Status 9000 becomes one
 * emitted result; anything else becomes an error. Three consumers hooked onto the chain log the
 * checkout start on subscribe, purchase events on success, and an SDK failure event on error. They
 * share one Ref.LongRef, so the SDK round-trip time is measured from the moment of subscription.
 */
package app.usecase

import analytics.AnalyticsEvents
import analytics.EventParams
import android.text.TextUtils
import errors.ErrorFormatter
import app.logging.PayLogger
import app.log.LogWriter
import com.alipay.sdk.app.PayTask
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlin.jvm.internal.Ref
import world.letsgo.booster.android.data.bean.ServiceDetailItem
import world.letsgo.booster.android.exception.BaseException

internal class AlipayPaymentUseCase() {
    fun execute(requestValues: PayRequestValues): Observable<AlipayResult> {
        // Mutable holder so the consumers created below can share one timestamp; it stays 0 until
        // BeginCheckoutConsumer writes it, and the success and error consumers read it afterwards.
        val startTime = Ref.LongRef()
        // The emitter lambda runs on the IO scheduler chosen below, which keeps the blocking pay
        // call off the main thread.
        return Observable.create<AlipayResult> {
            payWithAlipay(requestValues, it)
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(BeginCheckoutConsumer(startTime, requestValues))
                .doOnNext(PurchaseSuccessConsumer(requestValues, startTime))
                .doOnError(PurchaseErrorConsumer(requestValues, startTime))
    }

    /**
     * Runs when the chain is subscribed, before any result can arrive, and logs two events:
     * API_SUCCESS_BUY for the preceding request and begin_checkout with the billing details.
     */
    private class BeginCheckoutConsumer(
        private val startTime: Ref.LongRef,
        private val requestValues: PayRequestValues
    ) :
            Consumer<@ParameterName(name = "it") Disposable> {
        override fun accept(it: Disposable) {
            // Start of the SDK call, used for the RTT reported once it finishes
            startTime.element = System.currentTimeMillis()
            val apiParams = EventParams()
            // Time counts from timeStart and RTT from rttStart, both epoch millisecond marks set
            // by the caller; e.g. a timeStart 1000 ms before now gives Time=1000.
            apiParams.put("Time", System.currentTimeMillis() - requestValues.timeStart)
            apiParams.put("origin", requestValues.mFireBaseFromIntent)
            apiParams.put("destination", "alipay")
            apiParams.put("RTT", System.currentTimeMillis() - requestValues.rttStart)
            apiParams.put("Result", "Success")
            AnalyticsEvents.logEventAsync(apiParams, 3, "API_SUCCESS_BUY")
            val checkoutParams = EventParams()
            checkoutParams.put("Time", System.currentTimeMillis() - requestValues.timeStart)
            checkoutParams.put("origin", requestValues.mFireBaseFromIntent)
            checkoutParams.put("destination", "alipay")
            checkoutParams.put("transaction_id", requestValues.mBillId)
            // Currency is fixed to USD whatever the item; value and item_id are added only when
            // item is non-null, and item_name only when itemName is non-null.
            checkoutParams.put("currency", "USD")
            requestValues.item?.let { item -> checkoutParams.put("value", item.price) }
            requestValues.item?.let { item -> checkoutParams.put("item_id", item.sid) }
            requestValues.itemName?.let { name -> checkoutParams.put("item_name", name) }
            AnalyticsEvents.logEventAsync(checkoutParams, 3, "begin_checkout")
        }
    }

    /**
     * Runs for the single result emitted on status 9000 and logs three events: Purchase_SDK with
     * the SDK round trip, purchase with billing details, and af_purchase using af_ keys.
     */
    private class PurchaseSuccessConsumer(
        private val requestValues: PayRequestValues,
        private val startTime: Ref.LongRef
    ) : Consumer<AlipayResult> {
        override fun accept(it: AlipayResult) {
            val sdkParams = EventParams()
            sdkParams.put("Time", System.currentTimeMillis() - requestValues.timeStart)
            sdkParams.put("origin", requestValues.mFireBaseFromIntent)
            sdkParams.put("destination", "alipay")
            sdkParams.put("Result", "Success")
            // startTime was set by doOnSubscribe before pay began, so this is the time spent
            // inside the SDK call plus delivery to the main thread.
            sdkParams.put("RTT", System.currentTimeMillis() - startTime.element)
            AnalyticsEvents.logEventAsync(sdkParams, 3, "Purchase_SDK")
            val purchaseParams = EventParams()
            purchaseParams.put("Time", System.currentTimeMillis() - requestValues.timeStart)
            purchaseParams.put("origin", requestValues.mFireBaseFromIntent)
            purchaseParams.put("destination", "alipay")
            purchaseParams.put("transaction_id", requestValues.mBillId)
            purchaseParams.put("currency", "USD")
            requestValues.item?.let { item -> purchaseParams.put("value", item.price) }
            requestValues.itemName?.let { name -> purchaseParams.put("item_name", name) }
            requestValues.item?.let { item -> purchaseParams.put("item_id", item.sid) }
            AnalyticsEvents.logEventAsync(purchaseParams, 3, "purchase")
            val afParams = EventParams()
            afParams.put("af_currency", "USD")
            requestValues.item?.let { item -> afParams.put("af_content_id", item.sid) }
            // The same price is sent as both af_price and af_revenue; with no item, only
            // af_currency is logged.
            requestValues.item?.let { item ->
                val price = item.price
                afParams.put("af_price", price)
                afParams.put("af_revenue", price)
            }
            AnalyticsEvents.logEventAsync(afParams, 1, "af_purchase")
        }

    }

    /**
     * Handles any error reaching the chain, including the BaseException built in payWithAlipay and
     * anything thrown inside the create lambda, and logs one Purchase_SDK event whose Result is
     * "sdk " followed by the formatted error.
     */
    private class PurchaseErrorConsumer(
        private val requestValues: PayRequestValues,
        private val startTime: Ref.LongRef
    ) :
            Consumer<Throwable> {
        override fun accept(error: Throwable) {
            val sdkParams = EventParams()
            sdkParams.put("Time", System.currentTimeMillis() - requestValues.timeStart)
            sdkParams.put("origin", requestValues.mFireBaseFromIntent)
            sdkParams.put("destination", "alipay")
            sdkParams.put("Result", "sdk " + ErrorFormatter.format(error))
            sdkParams.put("RTT", System.currentTimeMillis() - startTime.element)
            AnalyticsEvents.logEventAsync(sdkParams, 3, "Purchase_SDK")
        }

    }

    /**
     * Passes callBack as the order argument to PayTask.pay with the second argument true, then
     * maps the status: 9000 emits the result and completes, 6001 errors with code 6001, and any
     * other status errors with code -1.
     */
    private fun payWithAlipay(
        requestValues: PayRequestValues,
        emitter: ObservableEmitter<AlipayResult>
    ) {

        val result = requestValues.payTask.pay(requestValues.callBack, true)!!

        val payResult = AlipayResult(result)
        val resultStatus = payResult.resultStatus

        // The raw response is logged before branching, so every outcome, failures included,
        // reaches the log.
        logAlipayResult(payResult)
        // 判断resultStatus 为9000则代表支付成功
        if (TextUtils.equals(resultStatus, "9000")) {
            emitter.onNext(payResult)
            emitter.onComplete()
        } else {
            if (TextUtils.equals(resultStatus, "6001")) {
                // An empty or missing memo falls back to "cancel"; otherwise the memo text from
                // the response becomes the message.
                emitter.onError(
                    BaseException(
                        6001,
                        if (TextUtils.isEmpty(payResult.memo)) "cancel" else payResult.memo!!
                    )
                )
                emitter.onComplete()
            } else {
                // Any status other than 9000 and 6001 lands here, including a null status when the
                // raw text had no resultStatus segment.
                emitter.onError(
                    BaseException(
                        -1,
                        if (TextUtils.isEmpty(payResult.memo)) "fail" else payResult.memo!!
                    )
                )
                emitter.onComplete()
            }
        }
    }

    /**
     * Input for one payment: rttStart and timeStart feed only the Time and RTT analytics fields,
     * mBillId is logged as transaction_id, and item and itemName are optional details.
     */
    internal class PayRequestValues(
        var rttStart: Long,
        var timeStart: Long,
        var itemName: String?,
        var mBillId: String,
        var mFireBaseFromIntent: String,
        val item: ServiceDetailItem?,
        val payTask: PayTask,
        val callBack: String
    )

    private fun logAlipayResult(resp: AlipayResult) {
        LogWriter.instance.log(PayLogger.instance.formatPayResult("Alipay", "Response $resp"))
    }

    /**
     * Parses a semicolon-separated response whose segments look like key={value}; e.g.
     * resultStatus={9000};memo={} gives resultStatus "9000" and memo "". Fields stay null when
     * their segment is absent or the raw text is empty.
     */
    class AlipayResult(val rawResult: String) {

        var resultStatus: String? = null
        var result: String? = null
        var memo: String? = null

        init {
            if (!TextUtils.isEmpty(rawResult)) {
                val resultParams = rawResult.split(";")
                for (resultParam in resultParams) {
                    if (resultParam.startsWith("resultStatus")) {
                        resultStatus = extractValue(resultParam, "resultStatus")
                    }
                    if (resultParam.startsWith("result")) {
                        result = extractValue(resultParam, "result")
                    }
                    if (resultParam.startsWith("memo")) {
                        memo = extractValue(resultParam, "memo")
                    }
                }
            }
        }

        /**
         * Returns the text between the first key={ and the last closing brace, so inner braces are
         * kept: memo={a}b} yields a}b. A segment with no closing brace makes substring throw,
         * which in the pay chain surfaces as an error.
         */
        fun extractValue(content: String, key: String): String {
            val prefix = "$key={"
            return content.substring(content.indexOf(prefix) + prefix.length, content.lastIndexOf("}"))
        }

        /**
         * Only the raw text is printed, and this is what logAlipayResult writes to the log.
         */
        override fun toString(): String {
            return "rawResult=$rawResult"
        }
    }


}
