/*
 * Wraps remote payment and purchase calls, plus a local service cache, in RxJava Observables that
 * subscribe on the IO scheduler. Most public methods forward one remote call and relay its single
 * value or error to the caller's emitter. requestPayPerData alone combines the two sources: it
 * reads the local cache first unless a remote refresh is requested, and otherwise hands off to
 * fetchWithLocalFallback. Two payment-confirmation methods also pass any "remove_message" array in
 * the response to removeMessages, which forwards it to the local source. One shared instance is
 * built lazily through the companion's getInstance.
 */
package account.repository

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import app.repository.ServiceRepository
import org.json.JSONArray
import app.api.ServicesApi
import app.account.LoadCardResponse
import app.account.ServiceDataResponse
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.exception.BaseException

/**
 * The constructor is private, so instances come only from getInstance, and both sources stay fixed
 * for the object's life.
 */
class PayPerDataRepository private constructor(private val localSource: ServiceRepository, private val remoteSource: ServicesApi) {

    fun loadPurchaseStatus(cid: String, sic: String, extra: String?): Observable<LoadBuyServiceResponseValue> {

        // Each subscription to the returned Observable starts a new remote call on an IO thread
        // and yields at most one value.
        return Observable.create<LoadBuyServiceResponseValue> { emitter ->
            remoteSource.getBuyContent(cid, sic, extra).subscribe({ value ->
                emitter.onNext(value)
                emitter.onComplete()
            }) { error ->
                emitter.onError(error)
                emitter.onComplete()
            }
        }.subscribeOn(Schedulers.io())
    }

    fun getPurchaseHistory(): Observable<RedirectUrlValue> {

        return Observable.create<RedirectUrlValue> { emitter ->
            remoteSource.getOfficialWebsite().subscribe({ value ->
                emitter.onNext(value)
                emitter.onComplete()
            }) { error ->
                emitter.onError(error)
                emitter.onComplete()
            }
        }.subscribeOn(Schedulers.io())
    }

    fun requestPayPerData(requestValue: PurchaseServiceDataRequestValue): Observable<ServiceDataResponse> {

        return Observable.create<ServiceDataResponse> { emitter ->

            if (!requestValue.isRefreshFromRemote) {
                localSource.getServiceList(requestValue).subscribe({ response ->
                    response.setSynced(true)
                    emitter.onNext(response)
                    emitter.onComplete()
                }, { error ->
                    // An empty local cache (code -50) falls back to the remote source
                    if (error is BaseException && error.code == -50) {
                        this.fetchWithLocalFallback(requestValue, emitter)
                    } else {
                        emitter.onError(error)
                        emitter.onComplete()
                    }
                })
            } else {
                // A remote refresh skips the cache read entirely.
                this.fetchWithLocalFallback(requestValue, emitter)
            }
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Fetches from remote, stores the result locally and emits it, marked local
     * when a local copy could be read before.
     */
    private fun fetchWithLocalFallback(value: PurchaseServiceDataRequestValue, emitter: ObservableEmitter<ServiceDataResponse>) {
        // The local read below only chooses the synced flag, and its result is ignored. On either
        // branch the remote payload is cached and then emitted. A remote failure is forwarded
        // without touching local data, and a caching failure is emitted instead of the payload.
        remoteSource.getPurchaseServiceData(value).subscribe({ payPerData ->
            localSource.getServiceList(value).subscribe({
                localSource.cacheService(payPerData.serviceDataJson)!!.subscribe({ result ->
                    payPerData.setSynced(true)
                    emitter.onNext(payPerData)
                    emitter.onComplete()
                }) {
                    emitter.onError(it)
                    emitter.onComplete()
                }
            }) {
                localSource.cacheService(payPerData.serviceDataJson)!!.subscribe({ result ->
                    payPerData.setSynced(false)
                    emitter.onNext(payPerData)
                    emitter.onComplete()
                }) {
                    emitter.onError(it)
                    emitter.onComplete()
                }
            }
        }, { error ->
            emitter.onError(error)
            emitter.onComplete()
        })
    }

    fun getPurchasesOn(purchaseDate: String): Observable<PayResultConfirmResponseValue> {

        return Observable.create<PayResultConfirmResponseValue> { emitter ->
            remoteSource.googlePayVerify(purchaseDate).subscribe({ value ->
                val response = value.response
                if (response != null) {
                    val array = response.optJSONArray("remove_message")
                    if (array != null) {
                        removeMessages(array)
                    }
                }

                emitter.onNext(value)
                emitter.onComplete()
            }) { error ->
                emitter.onError(error)
                emitter.onComplete()
            }
        }.subscribeOn(Schedulers.io())
    }

    fun getBill(billId: String, payload: String?, retryCount: String?): Observable<PayResultConfirmResponseValue> {

        return Observable.create<PayResultConfirmResponseValue> { emitter ->
            remoteSource.payResultConfirm(billId, payload, retryCount).subscribe({
                // Same removal step as getPurchasesOn; a null response or a missing
                // "remove_message" key skips it.
                val response = it.response
                if (response != null) {
                    val array = response.optJSONArray("remove_message")
                    if (array != null) {
                        removeMessages(array)
                    }
                }

                emitter.onNext(it)
                emitter.onComplete()
            }) {
                emitter.onError(it)
                emitter.onComplete()
            }
        }.subscribeOn(Schedulers.io())
    }

    fun getCard(cardId: String): Observable<LoadCardResponse> {

        return Observable.create<LoadCardResponse> { emitter ->
            remoteSource.removeCreditCard(cardId).subscribe({ value ->
                emitter.onNext(value)
                emitter.onComplete()
            }) { error ->
                emitter.onError(error)
                emitter.onComplete()
            }
        }.subscribeOn(Schedulers.io())
    }

    fun removeMessages(array: JSONArray?) {

        // A null array counts as size 0, so null and empty arrays both return early. The local
        // source is called only when the array has at least one entry.
        val size: Int = array?.length() ?: 0

        if (size < 1) {
            return
        }

        localSource.removeNotifications(array)
    }

    fun fetchCardToken(cid: String, cardToken: String, sourceId: String): Observable<SendStripeCardTokenResponseValue> {

        return Observable.create<SendStripeCardTokenResponseValue> { emitter ->
            remoteSource.sendStripeCardToken(cid, cardToken, sourceId).subscribe({ json ->
                emitter.onNext(json)
                emitter.onComplete()
            }) { error ->
                emitter.onError(error)
                emitter.onComplete()
            }
        }.subscribeOn(Schedulers.io())
    }

    fun fetchSession(cid: String, sid: String, paymentid: String?): Observable<StripePayResponseValue> {

        return Observable.create<StripePayResponseValue> { emitter ->
            remoteSource.stripePay(cid, sid, paymentid).subscribe({ value ->
                emitter.onNext(value)
                emitter.onComplete()
            }) { error ->
                emitter.onError(error)
                emitter.onComplete()
            }
        }.subscribeOn(Schedulers.io())
    }

    companion object {

        /**
         * Holds the one shared repository; it is set once and never reset.
         */
        private var instance: PayPerDataRepository? = null

        fun getInstance(payPerDataLocalSource: ServiceRepository,
                        payPerDataRemoteSource: ServicesApi): PayPerDataRepository {

            // The outer check skips the lock once the instance exists. The inner check stops two
            // threads that both saw null from each building one. Arguments passed on later calls
            // are ignored, so the first caller's sources are kept.
            if (instance == null) {
                synchronized(PayPerDataRepository::class.java) {
                    if (instance == null) {
                        instance = PayPerDataRepository(
                            payPerDataLocalSource,
                            payPerDataRemoteSource
                        )
                    }
                }
            }

            return instance!!
        }
    }
}
