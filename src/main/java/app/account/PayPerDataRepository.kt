/*
 * Wraps the payment remote service and the local service store in RxJava observables, each built
 * with Observable.create and subscribed on the io scheduler. Most methods relay one remote result
 * to their emitter as onNext then onComplete, or as onError. pay reads the local service list
 * first unless the request asks for a refresh, and falls back to payAndSync when that read fails
 * with a BaseException of code -50. payAndSync fetches from the remote source, reads the local
 * list, then caches the remote data and emits the remote response flagged synced or not.
 * checkPurchase and verifyBill remove local notifications listed under "remove_message" before
 * emitting, and getOrCreate hands out one shared instance.
 */
package app.account

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer
import app.account.api.PaymentService
import app.session.ServiceDataStore
import io.reactivex.rxjava3.schedulers.Schedulers
import org.json.JSONArray
import world.letsgo.booster.android.exception.BaseException

/**
 * Description:
 * Data Source
 */
class PayPerDataRepository private constructor(private val localSource: ServiceDataStore,
                                               private val remoteSource: PaymentService) {
    /**
     * Sends the card token to the remote sendStripeCardToken call and relays its single result or
     * error.
     */
    fun bindCard(cid: String, cardToken: String, sourceId: String): Observable<SendStripeCardTokenResponseValue> {
        return Observable.create<SendStripeCardTokenResponseValue> { emitter ->
            remoteSource.sendStripeCardToken(cid, cardToken, sourceId)
                    .subscribe({ emitter.onNext(it); emitter.onComplete() }, { emitter.onError(it); emitter.onComplete() })
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Relays the result of the remote stripePay call; oauth may be null and is passed through
     * unchanged.
     */
    fun unbindCard(cid: String, sid: String, oauth: String?): Observable<StripePayResponseValue> {
        return Observable.create<StripePayResponseValue> { emitter ->
            remoteSource.stripePay(cid, sid, oauth)
                    .subscribe({ emitter.onNext(it); emitter.onComplete() }, { emitter.onError(it); emitter.onComplete() })
        }.subscribeOn(Schedulers.io())
    }

    /**
     * The remote fetch runs first, and the local list is read only after it succeeds. Either
     * outcome of that local read leads to caching the remote data: a successful read marks the
     * emitted response synced, and a failed read marks it unsynced. A remote failure or a caching
     * failure ends the stream with onError.
     */
    private fun payAndSync(requestValue: PurchaseServiceDataRequestValue, emitter: ObservableEmitter<ServiceDataResponse>) {
        //remote response
        remoteSource.getPurchaseServiceData(requestValue)
                .subscribe(
                        Consumer<ServiceDataResponse> { response ->
                            //local source
                            localSource.getServiceList(requestValue)
                                    .subscribe(
                                            SyncSuccessCallback(this@PayPerDataRepository, response, emitter),
                                            SyncErrorCallback(this@PayPerDataRepository, response, emitter))
                        },
                        PayErrorForwarder(emitter))
    }

    /**
     * Relays the remote getBuyContent result for cid and sic as a BuyServiceResponse.
     */
    fun createOrder(cid: String, sic: String, oauth: String?): Observable<BuyServiceResponse> {
        return Observable.create<BuyServiceResponse> { emitter ->
            remoteSource.getBuyContent(cid, sic, oauth)
                    .subscribe({ emitter.onNext(it); emitter.onComplete() }, { emitter.onError(it); emitter.onComplete() })
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Relays the single RedirectResponse produced by the remote getOfficialWebsite call.
     */
    fun loadPayments(): Observable<RedirectResponse> {
        return Observable.create<RedirectResponse> { emitter ->
            remoteSource.getOfficialWebsite()
                    .subscribe({ emitter.onNext(it); emitter.onComplete() }, { emitter.onError(it); emitter.onComplete() })
        }.subscribeOn(Schedulers.io())
    }

    /**
     * A request that is not a refresh is answered from the local store and marked synced. A
     * refresh request skips the local read and goes to payAndSync.
     */
    fun pay(requestValue: PurchaseServiceDataRequestValue): Observable<ServiceDataResponse> {
        return Observable.create<ServiceDataResponse> { emitter ->
            if (!requestValue.isRefresh) {
                //local response
                localSource.getServiceList(requestValue)
                        .subscribe(
                                PaySuccessForwarder(emitter),
                                PayRetryErrorHandler(this, requestValue, emitter))
            } else {
                //remote response
                payAndSync(requestValue, emitter)
            }
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Verifies the purchase remotely. On success, the handler prunes local notifications before
     * the caller sees the result.
     */
    fun checkPurchase(purchaseDate: String): Observable<PayResultConfirmResponseValue> {
        return Observable.create<PayResultConfirmResponseValue> { emitter ->
            remoteSource.googlePayVerify(purchaseDate)
                    .subscribe(
                            CheckPurchaseSuccessHandler(emitter, this),
                            CheckPurchaseErrorForwarder(emitter))
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Confirms the bill remotely with billId, oauth and obj. Success is handled the same way as in
     * checkPurchase.
     */
    fun verifyBill(billId: String, oauth: String?, obj: String?): Observable<PayResultConfirmResponseValue> {
        return Observable.create<PayResultConfirmResponseValue> { emitter ->
            remoteSource.payResultConfirm(billId, oauth, obj)
                    .subscribe(
                            VerifyBillSuccessHandler(emitter, this),
                            VerifyBillErrorForwarder(emitter))
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Calls the remote removeCreditCard with cardId and relays the LoadCardResponse or error
     * unchanged.
     */
    fun loadCard(cardId: String): Observable<LoadCardResponse> {
        return Observable.create<LoadCardResponse> { emitter ->
            remoteSource.removeCreditCard(cardId)
                    .subscribe(
                            LoadCardSuccessForwarder(emitter),
                            LoadCardErrorForwarder(emitter))
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Null or empty arrays return early, so removeNotifications only receives arrays with at least
     * one entry. For example, an array of length 0 does nothing.
     */
    fun removeMessages(array: JSONArray?) {
        if (array == null || array.length() < 1) {
            return
        }
        localSource.removeNotifications(array)
    }

    /**
     * Runs after the local read in payAndSync succeeds. The local result passed to accept is
     * ignored, and the remote response captured at construction is what gets cached.
     */
    private class SyncSuccessCallback
    internal constructor(private val repo: PayPerDataRepository, private val response: ServiceDataResponse, private val emitter: ObservableEmitter<ServiceDataResponse>) : Consumer<ServiceDataResponse> {
        override fun accept(serviceDataResponse: ServiceDataResponse) {
            repo.localSource.cacheService(response.getData())
                    .subscribe(PurchaseSuccessCallback(response, emitter), PurchaseErrorCallback(emitter))
        }
    }

    /**
     * The Boolean from cacheService is not inspected; any success emission marks the remote
     * response synced and completes the stream.
     */
    private class PurchaseSuccessCallback
    internal constructor(private val response: ServiceDataResponse, private val emitter: ObservableEmitter<ServiceDataResponse>) : Consumer<Boolean> {
        override fun accept(aBoolean: Boolean) {
            response.setSynced(true)
            emitter.onNext(response)
            emitter.onComplete()
        }
    }

    /**
     * A caching failure after a successful local read is forwarded as the stream error.
     */
    private class PurchaseErrorCallback
    internal constructor(private val emitter: ObservableEmitter<ServiceDataResponse>) : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            emitter.onError(throwable)
            emitter.onComplete()
        }
    }

    /**
     * Runs when the local read in payAndSync fails. The remote data is still cached, and the
     * outcome is then reported through the rollback callbacks.
     */
    private class SyncErrorCallback
    internal constructor(private val repo: PayPerDataRepository,
                         private val response: ServiceDataResponse,
                         private val emitter: ObservableEmitter<ServiceDataResponse>) : Consumer<Throwable> {

        override fun accept(throwable: Throwable) {
            repo.localSource.cacheService(response.getData())
                    .subscribe(
                            RollbackSuccessCallback(response, emitter),
                            RollbackErrorCallback(emitter))
        }
    }

    /**
     * Caching succeeded, but the local read had failed, so the response is emitted with synced set
     * to false.
     */
    private class RollbackSuccessCallback
    internal constructor(private val response: ServiceDataResponse, private val emitter: ObservableEmitter<ServiceDataResponse>) : Consumer<Boolean> {
        override fun accept(aBoolean: Boolean) {
            response.setSynced(false)
            emitter.onNext(response)
            emitter.onComplete()
        }
    }

    /**
     * A caching failure on the rollback path also ends the stream with the error.
     */
    private class RollbackErrorCallback
    internal constructor(private val emitter: ObservableEmitter<ServiceDataResponse>) : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            emitter.onError(throwable)
            emitter.onComplete()
        }
    }

    /**
     * Handles a failed remote fetch in payAndSync; the local store is not touched on this path.
     */
    private class PayErrorForwarder
    internal constructor(private val emitter: ObservableEmitter<ServiceDataResponse>) : Consumer<Throwable> {

        override fun accept(throwable: Throwable) {
            emitter.onError(throwable)
            emitter.onComplete()
        }
    }

    /**
     * A successful local read in pay is treated as already synced.
     */
    private class PaySuccessForwarder
    internal constructor(private val emitter: ObservableEmitter<ServiceDataResponse>) : Consumer<ServiceDataResponse> {
        override fun accept(serviceDataResponse: ServiceDataResponse) {
            serviceDataResponse.setSynced(true)
            emitter.onNext(serviceDataResponse)
            emitter.onComplete()
        }
    }

    /**
     * Handles a failed local read in pay. The same emitter is handed to payAndSync, so the remote
     * path completes the caller's stream. For example, a BaseException with code -50 triggers the
     * remote load, while code -1 or any non-BaseException becomes onError.
     */
    private class PayRetryErrorHandler
    internal constructor(private val repo: PayPerDataRepository,
                         private val requestValue: PurchaseServiceDataRequestValue,
                         private val emitter: ObservableEmitter<ServiceDataResponse>) : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            // Error code -50 falls back to loading from the remote source
            if (throwable is BaseException && throwable.code == -50) {
                repo.payAndSync(requestValue, emitter)
            } else {
                emitter.onError(throwable)
                emitter.onComplete()
            }
        }
    }

    /**
     * Removes notifications only when the response JSON is non-null and holds a "remove_message"
     * array. Otherwise the model is emitted untouched.
     */
    private class CheckPurchaseSuccessHandler
    (private val emitter: ObservableEmitter<PayResultConfirmResponseValue>, private val repo: PayPerDataRepository) : Consumer<PayResultConfirmResponseValue> {

        override fun accept(model: PayResultConfirmResponseValue) {
            val json = model.response
            if (json != null) {
                val arr = json.optJSONArray("remove_message")
                if (arr != null) {
                    repo.removeMessages(arr)
                }
            }
            // The removal call comes before onNext, so it is issued before subscribers receive the
            // model.
            emitter.onNext(model)
            emitter.onComplete()
        }
    }

    /**
     * Forwards a googlePayVerify failure without touching local notifications.
     */
    private class CheckPurchaseErrorForwarder
    internal constructor(private val emitter: ObservableEmitter<PayResultConfirmResponseValue>) : Consumer<Throwable> {

        override fun accept(throwable: Throwable) {
            emitter.onError(throwable)
            emitter.onComplete()
        }
    }

    /**
     * Mirrors CheckPurchaseSuccessHandler for verifyBill: a non-null response with a
     * "remove_message" array prunes local notifications before the model is emitted.
     */
    private class VerifyBillSuccessHandler
    internal constructor(private val emitter: ObservableEmitter<PayResultConfirmResponseValue>, private val repo: PayPerDataRepository) : Consumer<PayResultConfirmResponseValue> {

        override fun accept(model: PayResultConfirmResponseValue) {
            val json = model.response
            if (json != null) {
                val arr = json.optJSONArray("remove_message")
                if (arr != null) {
                    repo.removeMessages(arr)
                }
            }
            emitter.onNext(model)
            emitter.onComplete()
        }
    }

    /**
     * Forwards a payResultConfirm failure as the stream error.
     */
    private class VerifyBillErrorForwarder
    internal constructor(private val emitter: ObservableEmitter<PayResultConfirmResponseValue>) : Consumer<Throwable> {

        override fun accept(throwable: Throwable) {
            emitter.onError(throwable)
            emitter.onComplete()
        }
    }

    private class LoadCardSuccessForwarder
    internal constructor(private val emitter: ObservableEmitter<LoadCardResponse>) : Consumer<LoadCardResponse> {

        override fun accept(model: LoadCardResponse) {
            emitter.onNext(model)
            emitter.onComplete()
        }
    }

    private class LoadCardErrorForwarder
    internal constructor(private val emitter: ObservableEmitter<LoadCardResponse>) : Consumer<Throwable> {

        override fun accept(throwable: Throwable) {
            emitter.onError(throwable)
            emitter.onComplete()
        }
    }

    /**
     * Holds the single repository. The sources given on the first getOrCreate call are kept, and
     * arguments passed on later calls are ignored.
     */
    companion object Factory {
        private var INSTANCE: PayPerDataRepository? = null

        fun getOrCreate(payPerDataLocalSource: ServiceDataStore,
                        payPerDataRemoteSource: PaymentService): PayPerDataRepository {
            // This check skips the lock once the instance exists.
            if (INSTANCE == null) {
                synchronized(PayPerDataRepository::class.java) {
                    // Rechecks inside the lock so threads that queued on the lock while the first
                    // one built the instance do not build a second one.
                    if (INSTANCE == null) {
                        INSTANCE = PayPerDataRepository(payPerDataLocalSource, payPerDataRemoteSource)
                    }
                }
            }
            return INSTANCE!!
        }
    }
}
