/*
 * Fetches service data through the repository's pay call, parses the JSON it returns and reports
 * whether it came from cache. execute packs the request's three fields into a
 * PurchaseServiceDataRequestValue inside a cold Observable that runs on the io scheduler and
 * delivers on the main thread. The success consumer parses the data, emits one result and
 * completes, while the error consumer passes the failure on. The subscribe, next and error hooks
 * do nothing, so the subscriber sees the repository's outcome unchanged.
 */
package app.usecase

import app.account.PayPerDataRepository
import app.account.PurchaseServiceDataRequestValue
import app.account.ServiceDataResponse
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import world.letsgo.booster.android.data.bean.ServiceData

class ServiceDataFetchUseCase(private val payPerDataRepository: PayPerDataRepository) {

    /**
     * The fields are read when the Observable is subscribed, not when execute is called, so
     * changes to this mutable request take effect if made before subscribing.
     */
    class ServiceDataRequest(var diOrigin: String, var useCache: Boolean, var allowRetry: Boolean)

    /**
     * serviceData is typed nullable to hold whatever parseFromJson returns. fromCache copies the
     * response flag as it is.
     */
    class ServiceDataResult(var serviceData: ServiceData?, val fromCache: Boolean)

    /**
     * Each subscription builds a new request value and calls pay again.
     */
    fun execute(requestValues: ServiceDataRequest): Observable<ServiceDataResult> {

        return Observable
                .create<ServiceDataResult> { emitter ->
                    payPerDataRepository.pay(PurchaseServiceDataRequestValue(requestValues.diOrigin, requestValues.useCache, requestValues.allowRetry))
                            .subscribe(ServiceDataSuccessConsumer(emitter)::accept, ServiceDataErrorConsumer(emitter)::accept)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(ServiceDataIgnoreConsumer.instance)
                .doOnNext(ServiceDataResultIgnoreConsumer.instance)
                .doOnError(ServiceDataErrorIgnoreConsumer.instance)
    }

    /**
     * Parses the JSON before emitting, so the subscriber receives a ServiceData bean alongside the
     * cache flag rather than raw text.
     */
    class ServiceDataSuccessConsumer(private val emitter: ObservableEmitter<ServiceDataResult>) : Consumer<ServiceDataResponse> {

        override fun accept(t: ServiceDataResponse) {
            handleResponse(t)
        }

        private fun handleResponse(response: ServiceDataResponse) {
            val serviceDataBean = ServiceData.parseFromJson(response.serviceDataJson)
            emitter.onNext(ServiceDataResult(serviceDataBean, response.fromCache))
            emitter.onComplete()

        }
    }

    /**
     * Hands pay failures to the subscriber as they are, without wrapping or mapping them.
     */
    class ServiceDataErrorConsumer(private val emitter: ObservableEmitter<ServiceDataResult>) : Consumer<Throwable> {

        override fun accept(t: Throwable) {
            handleError(t)
        }

        private fun handleError(error: Throwable) {
            emitter.onError(error)
            emitter.onComplete()
        }
    }

    class ServiceDataIgnoreConsumer : Consumer<Disposable> {

        override fun accept(t: Disposable) {
            ignore(t)
        }

        private fun ignore(disposable: Disposable) {
            // Nothing to do on subscribe.
        }

        companion object {
            /**
             * One stateless instance, reused by every execute call.
             */
            val instance = ServiceDataIgnoreConsumer()
        }
    }

    class ServiceDataResultIgnoreConsumer : Consumer<ServiceDataResult> {

        override fun accept(t: ServiceDataResult) {
            ignoreResult(t)
        }

        private fun ignoreResult(result: ServiceDataResult) {
            // Results are passed on to the subscriber unchanged.
        }

        companion object {
            /**
             * One stateless instance, reused by every execute call.
             */
            val instance = ServiceDataResultIgnoreConsumer()
        }
    }

    class ServiceDataErrorIgnoreConsumer : Consumer<Throwable> {

        override fun accept(t: Throwable) {
            ignoreError(t)
        }

        private fun ignoreError(result: Throwable) {
            // Errors are passed on to the subscriber unchanged.
        }

        companion object {
            /**
             * One stateless instance, reused by every execute call.
             */
            val instance = ServiceDataErrorIgnoreConsumer()
        }
    }
}
