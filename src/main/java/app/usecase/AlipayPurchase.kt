/*
 * Runs an Alipay SDK payment off the main thread and tracks analytics events around it.
 * createPurchase wraps executePayment in an Observable that pays on the io scheduler and delivers
 * results on the main thread. doOnSubscribe logs checkout events, doOnNext logs purchase events
 * and doOnError logs the SDK failure. executePayment turns the SDK's raw string into an
 * AlipayResult and maps its resultStatus to one success item or a BaseException. The local
 * startTime is shared between the subscribe callback and the result callbacks so they can measure
 * the SDK round trip.
 */
package app.usecase

import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import analytics2.AnalyticsTracker
import analytics2.EventParams
import analytics2.EventTracker
import android.text.TextUtils
import errors.ErrorFormatter
import app.log.Logger2
import app.logging.PayLogger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import com.alipay.sdk.app.PayTask
import world.letsgo.booster.android.data.bean.ServiceDetailItem
import world.letsgo.booster.android.exception.BaseException

class AlipayPurchase {

    /**
     * Nothing runs until subscription, and Observable.create runs executePayment again for each
     * new subscriber, so each subscription starts a new PayTask.pay call.
     */
    fun createPurchase(requestValues: AlipayRequestValues): Observable<AlipayResult> {
        // Captured by the lambdas below: it is set when the subscription starts and read in
        // doOnNext and doOnError, so RTT there covers only the SDK call and not the earlier API
        // request.
        var startTime: Long = 0
        return Observable.create<AlipayResult> { emitter -> executePayment(requestValues, emitter) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    startTime = System.currentTimeMillis()

                    //设置事件属性
                    AnalyticsTracker.setUserProperty("Purchase", "clientpay")

                    val props1 = EventParams()
                    // Time counts from requestValues.startTime, which is the whole payment flow,
                    // while RTT counts from requestValues.requestTime; e.g. startTime 1000,
                    // requestTime 4000 and now 5000 give Time 4000 and RTT 1000.
                    props1.put("Time", System.currentTimeMillis() - requestValues.startTime)
                    props1.put("origin", requestValues.mFireBaseFromIntent)
                    props1.put("destination", "alipay")
                    props1.put("RTT", System.currentTimeMillis() - requestValues.requestTime)
                    props1.put("Result", "Success")
                    // Sent on subscribe, before the SDK is called, so its Result value is fixed
                    // rather than taken from the payment outcome.
                    EventTracker.trackEvent(props1, 3, "API_SUCCESS_BUY")

                    val props2 = EventParams()
                    props2.put("Time", System.currentTimeMillis() - requestValues.startTime)
                    props2.put("origin", requestValues.mFireBaseFromIntent)
                    props2.put("destination", "alipay")
                    props2.put("transaction_id", requestValues.mBillId)
                    props2.put("currency", "USD")
                    // item is a val, so the smart cast lets item.price be read directly; a null
                    // item leaves out value and item_id instead of writing nulls.
                    requestValues.item?.let {
                        props2.put("value", requestValues.item.price)
                    }
                    requestValues.item?.let {
                        props2.put("item_id", requestValues.item.sid)
                    }
                    requestValues.itemName?.let {
                        props2.put("item_name", it)
                    }
                    EventTracker.trackEvent(props2, 3, "begin_checkout")
                }
                .doOnNext {
                    val props1 = EventParams()
                    props1.put("destination", "alipay")
                    requestValues.item?.let {
                        props1.put("value", requestValues.item.price)
                    }
                    EventTracker.trackEvent(props1, 2, "Purchase")

                    val props2 = EventParams()
                    props2.put("Time", System.currentTimeMillis() - requestValues.startTime)
                    props2.put("origin", requestValues.mFireBaseFromIntent)
                    props2.put("destination", "alipay")
                    props2.put("Result", "sdk success")
                    // Unlike Time, this RTT uses the local startTime captured at subscription.
                    props2.put("RTT", System.currentTimeMillis() - startTime)
                    EventTracker.trackEvent(props2, 3, "Purchase_SDK")

                    val props3 = EventParams()
                    props3.put("Time", System.currentTimeMillis() - requestValues.startTime)
                    props3.put("origin", requestValues.mFireBaseFromIntent)
                    props3.put("destination", "alipay")
                    props3.put("transaction_id", requestValues.mBillId)
                    props3.put("currency", "USD")
                    requestValues.item?.let {
                        props3.put("value", requestValues.item.price)
                    }
                    requestValues.itemName?.let {
                        props3.put("item_name", it)
                    }
                    requestValues.item?.let {
                        props3.put("item_id", requestValues.item.sid)
                    }
                    EventTracker.trackEvent(props3, 3, "purchase")

                    val props4 = EventParams()
                    props4.put("af_currency", "USD")
                    requestValues.item?.let {
                        props4.put("af_content_id", requestValues.item.sid)
                    }
                    requestValues.item?.let {
                        props4.put("af_price", requestValues.item.price)
                        props4.put("af_revenue", requestValues.item.price)
                    }
                    // This event uses af_ keys and passes 1 as the second argument, where the
                    // other events here pass 2 or 3.
                    EventTracker.trackEvent(props4, 1, "af_purchase")
                }
                .doOnError { error ->
                    val props1 = EventParams()
                    // Fires for both a user cancel (6001) and other failures, so a cancel shows up
                    // in Purchase_SDK as an error carrying the formatted exception.
                    props1.put("Time", System.currentTimeMillis() - requestValues.startTime)
                    props1.put("origin", requestValues.mFireBaseFromIntent)
                    props1.put("destination", "alipay")
                    props1.put("Result", "Error: " + ErrorFormatter.format(error))
                    props1.put("RTT", System.currentTimeMillis() - startTime)
                    EventTracker.trackEvent(props1, 3, "Purchase_SDK")
                }
    }

    /**
     * Runs on the io scheduler; PayTask.pay returns the SDK's result string synchronously, and
     * callBack is passed to it as its first argument.
     */
    private fun executePayment(requestValues: AlipayRequestValues, emitter: ObservableEmitter<AlipayResult>) {
        val result = requestValues.payTask.pay(requestValues.callBack, true)
        val payResult = AlipayResult(result)

        val resultStatus = payResult.resultStatus
        // The log text comes from AlipayResult.toString, so it records the raw string.
        val result2 = PayLogger.formatPayResult("Alipay", "Response " + payResult)
        Logger2.log(result2)
        // 判断resultStatus 为9000则代表支付成功
        if (TextUtils.equals(resultStatus, "9000")) {
            emitter.onNext(payResult)
            emitter.onComplete()
        } else if (TextUtils.equals(resultStatus, "6001")) {
            // On cancel the error code is 6001, and the message falls back to "cancel" when memo
            // is null or empty.
            val msg = if (TextUtils.isEmpty(payResult.memo)) "cancel" else payResult.memo
            emitter.onError(BaseException(6001, msg))
            emitter.onComplete()
        } else {
            // Any other status, including null, gives code -1 with "fail" as the fallback message.
            val msg = if (TextUtils.isEmpty(payResult.memo)) "fail" else payResult.memo
            emitter.onError(BaseException(-1, msg))
            emitter.onComplete()
        }
    }

    /**
     * Holds the timing baselines, the tracking labels, and the prepared PayTask with the string
     * handed to pay.
     */
    class AlipayRequestValues(var requestTime: Long, // 用于统计接口耗时（RTT）
                              var startTime: Long, // 用于统计付款总耗时
                              var itemName: String?,
                              var mBillId: String,
                              var mFireBaseFromIntent: String,
                              val item: ServiceDetailItem?,
                              val payTask: PayTask,
                              val callBack: String)

    /**
     * Parses the SDK's semicolon-separated key={value} segments, filling only the fields whose key
     * starts a segment; keys that are absent leave their field null.
     */
    class AlipayResult(rawResult: String) {

        //原始结果
        var rawResult: String?= rawResult

        //处理结果
        var resultStatus: String?= null
        var result: String?= null
        var memo: String?= null

        init {
            // An empty raw result leaves all three parsed fields null, which executePayment treats
            // as a failure.
            if (!TextUtils.isEmpty(rawResult)) {
                val resultParams = rawResult.split(";")
                for (resultParam in resultParams) {
                    if (resultParam.startsWith("resultStatus")) {
                        resultStatus = extractField(resultParam, "resultStatus")
                    }
                    if (resultParam.startsWith("result")) {
                        result = extractField(resultParam, "result")
                    }
                    if (resultParam.startsWith("memo")) {
                        memo = extractField(resultParam, "memo")
                    }
                }
            }
        }

        /**
         * Returns the text after the first field={ up to the last } in the segment; e.g.
         * "memo={user cancelled}" with field memo gives begin 0 and len 6, so it returns "user
         * cancelled".
         */
        fun extractField(item: String, field: String): String {
            val begin = item.indexOf(field + "={")
            val len = (field + "={").length
            return item.substring(begin + len, item.lastIndexOf("}"))
        }

        /**
         * Only the raw string is printed, which keeps the log line above tied to what the SDK
         * returned.
         */
        override fun toString(): String {
            return "rawResult=" + rawResult
        }
    }
}
