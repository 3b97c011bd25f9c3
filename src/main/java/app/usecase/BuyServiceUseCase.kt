/*
 * Requests a purchase's order info from the pay-per-data repository for a cid, sid and service id,
 * and emits it as a BuyResponseValue on the Android main thread after the work runs on the IO
 * scheduler. subscribe accepts the result only when both appId and callBack are present, and
 * otherwise fails with a UseCaseException. execute attaches analytics to the outcome. On success
 * it logs an API_SUCCESS_BUY event and a begin_checkout event built from the response bill id and
 * the request's item data. On a UseCaseException it logs an API_ERROR_BUY event.
 */
package app.usecase

import account.repository.PayPerDataRepository
import android.text.TextUtils
import analytics2.EventParams
import analytics2.EventTracker
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import errors.ErrorFormatter
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.data.bean.ServiceDetailItem
import world.letsgo.booster.android.exception.UseCaseException

class BuyServiceUseCase(private val payPerDataRepository: PayPerDataRepository) {

    /**
     * The success events name "wechat" as destination, while the error event uses ucid. Both
     * measure Time from startMillis and RTT from rttStartMillis at the moment the callback runs.
     */
    fun execute(requestValue: BuyRequestValues): Observable<BuyResponseValue> {
        return Observable
            .create<BuyResponseValue> { emitter -> subscribe(requestValue, emitter) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { }
            .doOnNext {


                val eventParams: EventParams = EventParams()
                eventParams.put("Time", System.currentTimeMillis() - requestValue.startMillis)
                eventParams.put("origin", requestValue.mFireBaseFromIntent)
                eventParams.put("destination", "wechat")
                eventParams.put("RTT", System.currentTimeMillis() - requestValue.rttStartMillis)
                eventParams.put("Result", "Success")
                EventTracker.trackEvent(
                    eventParams,
                    3,
                    "API_SUCCESS_BUY"
                )
                //begin_checkout
                val beginCheckoutParams: EventParams = EventParams()
                beginCheckoutParams.put(
                    "Time",
                    System.currentTimeMillis() - requestValue.startMillis
                )
                beginCheckoutParams.put("origin", requestValue.mFireBaseFromIntent)
                beginCheckoutParams.put(
                    "destination", "wechat"
                )
                // Optional fields are added only when present, so a response with a null billId,
                // or a request without serviceDetail or itemName, still logs begin_checkout
                // without those keys.
                it.billId?.let { billId ->
                    beginCheckoutParams.put("transaction_id", billId)
                }
                beginCheckoutParams.put("currency", "USD")
                requestValue.serviceDetail?.let { serviceDetail ->
                    beginCheckoutParams.put("value", serviceDetail.price)
                }
                requestValue.serviceDetail?.let { serviceInfo ->
                    beginCheckoutParams.put("item_id", serviceInfo.sid)
                }
                requestValue.itemName?.let { item ->
                    beginCheckoutParams.put("item_name", item)
                }

                EventTracker.trackEvent(
                    beginCheckoutParams,
                    3,
                    "begin_checkout"
                )

            }.doOnError {
                // The -10 UseCaseException raised in subscribe for missing order data also lands
                // here, so it is logged as API_ERROR_BUY.
                if (it is UseCaseException) {
                    val eventParams: EventParams = EventParams()
                    eventParams.put(
                        "Time",
                        System.currentTimeMillis() - requestValue.startMillis
                    )
                    eventParams.put("origin", requestValue.mFireBaseFromIntent)
                    eventParams.put("destination", requestValue.ucid)
                    eventParams.put("RTT", System.currentTimeMillis() - requestValue.rttStartMillis)
                    eventParams.put("Result", "Error: ${ErrorFormatter.decorateThrowable(it)}")
                    EventTracker.trackEvent(
                        eventParams,
                        3,
                        "API_ERROR_BUY"
                    )
                }
            }
    }

    private fun subscribe(
        requestValue: BuyRequestValues,
        emitter: ObservableEmitter<BuyResponseValue>
    ) {
        payPerDataRepository
            .loadPurchaseStatus(requestValue.cid, requestValue.sid, requestValue.serviceId)
            .subscribe({

                val appId = it.orderInfo?.appId
                val callBack = it.orderInfo?.callBack
                val bid = it.orderInfo?.billId
                // TextUtils.isEmpty treats null and "" alike, so a null orderInfo, or one whose
                // appId is "", takes the error branch. billId may still be null on the success
                // path.
                if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(callBack)) {
                    // callBack is known to be non-empty here, but orEmpty is needed to pass the
                    // String? value to the non-null parameter.
                    emitter.onNext(BuyResponseValue(appId, bid, callBack.orEmpty()))
                    emitter.onComplete()
                } else {
                    emitter.onError(UseCaseException(-10, null, null))
                    emitter.onComplete()
                }

            }) {
                emitter.onError(it)
                emitter.onComplete()
            }
    }

    /**
     * serviceDetail and itemName feed only the begin_checkout event, while cid, sid and serviceId
     * go to the repository.
     */
    class BuyRequestValues(
        var serviceId: String?,
        var ucid: String,
        var rttStartMillis: Long,
        var mFireBaseFromIntent: String,
        var startMillis: Long,
        var itemName: String?,
        var serviceDetail: ServiceDetailItem?,
        val sid: String,
        val cid: String,
    )

    class BuyResponseValue(
        var appId: String?,
        var billId: String?,
        var callBack: String
    )


}
