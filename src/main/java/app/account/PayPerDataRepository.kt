package app.account

import Jb.d_2
import Jb.e_2
import Mb.c_2
import app.account.api.PaymentService
import app.session.ServiceDataStore
import cc.a_2
import org.json.JSONArray
import world.letsgo.booster.android.exception.BaseException

/**
 * Description:
 * Data Source
 */
class PayPerDataRepository private constructor(private val localSource: ServiceDataStore,
                                               private val remoteSource: PaymentService) {
    /**
     * Each single remote call passes its result or its error to the emitter and then calls a() on
     * it.
     */
    fun bindCard(cid: String, cardToken: String, sourceId: String): d_2<SendStripeCardTokenResponseValue> {
        return d_2.d<SendStripeCardTokenResponseValue> { emitter ->
            remoteSource.sendStripeCardToken(cid, cardToken, sourceId)
                    .F({ emitter.b(it); emitter.a() }, { emitter.onError(it); emitter.a() })
        }.I(a_2.c())
    }

    fun unbindCard(cid: String, sid: String, oauth: String?): d_2<StripePayResponseValue> {
        return d_2.d<StripePayResponseValue> { emitter ->
            remoteSource.stripePay(cid, sid, oauth)
                    .F({ emitter.b(it); emitter.a() }, { emitter.onError(it); emitter.a() })
        }.I(a_2.c())
    }

    /**
     * Fetches remote purchase data first, then tries the local list only to choose the synced
     * flag. In both outcomes the remote response's data is what gets cached and emitted, never the
     * local result.
     */
    private fun payAndSync(requestValue: PurchaseServiceDataRequestValue, emitter: e_2<ServiceDataResponse>) {
        //remote response
        remoteSource.getPurchaseServiceData(requestValue)
                .F(
                        c_2<ServiceDataResponse> { response ->
                            //local source
                            localSource.getServiceList(requestValue)
                                    .F(
                                            SyncSuccessCallback(this@PayPerDataRepository, response, emitter),
                                            SyncErrorCallback(this@PayPerDataRepository, response, emitter))
                        },
                        PayErrorForwarder(emitter))
    }

    fun createOrder(cid: String, sic: String, oauth: String?): d_2<BuyServiceResponse> {
        return d_2.d<BuyServiceResponse> { emitter ->
            remoteSource.getBuyContent(cid, sic, oauth)
                    .F({ emitter.b(it); emitter.a() }, { emitter.onError(it); emitter.a() })
        }.I(a_2.c())
    }

    fun loadPayments(): d_2<RedirectResponse> {
        return d_2.d<RedirectResponse> { emitter ->
            remoteSource.getOfficialWebsite()
                    .F({ emitter.b(it); emitter.a() }, { emitter.onError(it); emitter.a() })
        }.I(a_2.c())
    }

    /**
     * Unless a refresh is requested, the local list is tried first, and a hit is emitted as synced
     * with no remote call. A local failure with code -50 falls through to payAndSync; any other
     * failure ends the stream with that error.
     */
    fun pay(requestValue: PurchaseServiceDataRequestValue): d_2<ServiceDataResponse> {
        return d_2.d<ServiceDataResponse> { emitter ->
            if (!requestValue.isRefresh()) {
                //local response
                localSource.getServiceList(requestValue)
                        .F(
                                PaySuccessForwarder(emitter),
                                PayRetryErrorHandler(this, requestValue, emitter))
            } else {
                //remote response
                payAndSync(requestValue, emitter)
            }
        }.I(a_2.c())
    }

    fun checkPurchase(purchaseDate: String): d_2<PayResultConfirmResponseValue> {
        return d_2.d<PayResultConfirmResponseValue> { emitter ->
            remoteSource.googlePayVerify(purchaseDate)
                    .F(
                            CheckPurchaseSuccessHandler(emitter, this),
                            CheckPurchaseErrorForwarder(emitter))
        }.I(a_2.c())
    }

    fun verifyBill(billId: String, oauth: String?, obj: String?): d_2<PayResultConfirmResponseValue> {
        return d_2.d<PayResultConfirmResponseValue> { emitter ->
            remoteSource.payResultConfirm(billId, oauth, obj)
                    .F(
                            VerifyBillSuccessHandler(emitter, this),
                            VerifyBillErrorForwarder(emitter))
        }.I(a_2.c())
    }

    /**
     * Forwards cardId to removeCreditCard and passes its result through unchanged.
     */
    fun loadCard(cardId: String): d_2<LoadCardResponse> {
        return d_2.d<LoadCardResponse> { emitter ->
            remoteSource.removeCreditCard(cardId)
                    .F(
                            LoadCardSuccessForwarder(emitter),
                            LoadCardErrorForwarder(emitter))
        }.I(a_2.c())
    }

    /**
     * A null or empty array returns early, so removeNotifications only receives at least one
     * entry.
     */
    fun removeMessages(array: JSONArray?) {
        if (array == null || array.length() < 1) {
            return
        }
        localSource.removeNotifications(array)
    }

    /**
     * Runs after the local lookup succeeds. The looked-up value is ignored; the remote response
     * captured at construction is cached and then emitted.
     */
    private class SyncSuccessCallback
    internal constructor(private val repo: PayPerDataRepository, private val response: ServiceDataResponse, private val emitter: e_2<ServiceDataResponse>) : c_2<ServiceDataResponse> {
        override fun accept(serviceDataResponse: ServiceDataResponse) {
            repo.localSource.cacheService(response.getData())
                    .F(PurchaseSuccessCallback(response, emitter), PurchaseErrorCallback(emitter))
        }
    }

    private class PurchaseSuccessCallback
    internal constructor(private val response: ServiceDataResponse, private val emitter: e_2<ServiceDataResponse>) : c_2<Boolean> {
        override fun accept(aBoolean: Boolean) {
            // Synced is set only after the cache write has reported success.
            response.setSynced(true)
            emitter.b(response)
            emitter.a()
        }
    }

    /**
     * A failed cache write emits the error instead, so the response is never delivered on this
     * path.
     */
    private class PurchaseErrorCallback
    internal constructor(private val emitter: e_2<ServiceDataResponse>) : c_2<Throwable> {
        override fun accept(throwable: Throwable) {
            emitter.onError(throwable)
            emitter.a()
        }
    }

    /**
     * Runs when the local lookup fails. The remote data is still cached, but the response is
     * emitted with synced set to false.
     */
    private class SyncErrorCallback
    internal constructor(private val repo: PayPerDataRepository,
                         private val response: ServiceDataResponse,
                         private val emitter: e_2<ServiceDataResponse>) : c_2<Throwable> {

        override fun accept(throwable: Throwable) {
            repo.localSource.cacheService(response.getData())
                    .F(
                            RollbackSuccessCallback(response, emitter),
                            RollbackErrorCallback(emitter))
        }
    }

    private class RollbackSuccessCallback
    internal constructor(private val response: ServiceDataResponse, private val emitter: e_2<ServiceDataResponse>) : c_2<Boolean> {
        override fun accept(aBoolean: Boolean) {
            response.setSynced(false)
            emitter.b(response)
            emitter.a()
        }
    }

    /**
     * A failed cache write here also replaces the response with the error.
     */
    private class RollbackErrorCallback
    internal constructor(private val emitter: e_2<ServiceDataResponse>) : c_2<Throwable> {
        override fun accept(throwable: Throwable) {
            emitter.onError(throwable)
            emitter.a()
        }
    }

    private class PayErrorForwarder
    internal constructor(private val emitter: e_2<ServiceDataResponse>) : c_2<Throwable> {

        override fun accept(throwable: Throwable) {
            emitter.onError(throwable)
            emitter.a()
        }
    }

    private class PaySuccessForwarder
    internal constructor(private val emitter: e_2<ServiceDataResponse>) : c_2<ServiceDataResponse> {
        override fun accept(serviceDataResponse: ServiceDataResponse) {
            serviceDataResponse.setSynced(true)
            emitter.b(serviceDataResponse)
            emitter.a()
        }
    }

    private class PayRetryErrorHandler
    internal constructor(private val repo: PayPerDataRepository,
                         private val requestValue: PurchaseServiceDataRequestValue,
                         private val emitter: e_2<ServiceDataResponse>) : c_2<Throwable> {
        // Hands the same emitter to payAndSync, so on -50 the remote path finishes the stream
        // rather than this handler.
        override fun accept(throwable: Throwable) {
            // Error code -50 falls back to loading from the remote source
            if (throwable is BaseException && throwable.getCode() == -50) {
                repo.payAndSync(requestValue, emitter)
            } else {
                emitter.onError(throwable)
                emitter.a()
            }
        }
    }

    /**
     * Listed messages are removed before the model is emitted. A null edate, or a "remove_message"
     * key that is absent or not an array, skips removal but still emits the model.
     */
    private class CheckPurchaseSuccessHandler
    (private val emitter: e_2<PayResultConfirmResponseValue>, private val repo: PayPerDataRepository) : c_2<PayResultConfirmResponseValue> {

        override fun accept(model: PayResultConfirmResponseValue) {
            val json = model.getEdate()
            if (json != null) {
                val arr = json.optJSONArray("remove_message")
                if (arr != null) {
                    repo.removeMessages(arr)
                }
            }
            emitter.b(model)
            emitter.a()
        }
    }

    private class CheckPurchaseErrorForwarder
    internal constructor(private val emitter: e_2<PayResultConfirmResponseValue>) : c_2<Throwable> {

        override fun accept(throwable: Throwable) {
            emitter.onError(throwable)
            emitter.a()
        }
    }

    /**
     * Same handling as CheckPurchaseSuccessHandler: message removal runs first, and the model is
     * always emitted.
     */
    private class VerifyBillSuccessHandler
    internal constructor(private val emitter: e_2<PayResultConfirmResponseValue>, private val repo: PayPerDataRepository) : c_2<PayResultConfirmResponseValue> {

        override fun accept(model: PayResultConfirmResponseValue) {
            val json = model.getEdate()
            if (json != null) {
                val arr = json.optJSONArray("remove_message")
                if (arr != null) {
                    repo.removeMessages(arr)
                }
            }
            emitter.b(model)
            emitter.a()
        }
    }

    private class VerifyBillErrorForwarder
    internal constructor(private val emitter: e_2<PayResultConfirmResponseValue>) : c_2<Throwable> {

        override fun accept(throwable: Throwable) {
            emitter.onError(throwable)
            emitter.a()
        }
    }

    private class LoadCardSuccessForwarder
    internal constructor(private val emitter: e_2<LoadCardResponse>) : c_2<LoadCardResponse> {

        override fun accept(model: LoadCardResponse) {
            emitter.b(model)
            emitter.a()
        }
    }

    private class LoadCardErrorForwarder
    internal constructor(private val emitter: e_2<LoadCardResponse>) : c_2<Throwable> {

        override fun accept(throwable: Throwable) {
            emitter.onError(throwable)
            emitter.a()
        }
    }

    companion object Factory {
        private var INSTANCE: PayPerDataRepository? = null

        /**
         * Only the first call's sources are kept; later calls return the same instance and ignore
         * their arguments.
         */
        fun getOrCreate(payPerDataLocalSource: ServiceDataStore,
                        payPerDataRemoteSource: PaymentService): PayPerDataRepository {
            if (INSTANCE == null) {
                synchronized(PayPerDataRepository::class.java) {
                    // This second null check inside the lock stops two threads that both passed
                    // the outer check from each building an instance.
                    if (INSTANCE == null) {
                        INSTANCE = PayPerDataRepository(payPerDataLocalSource, payPerDataRemoteSource)
                    }
                }
            }
            return INSTANCE!!
        }
    }
}
