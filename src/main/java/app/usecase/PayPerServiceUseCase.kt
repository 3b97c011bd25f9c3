/*
 * Wraps one pay-per-service data request: it passes the request's origin and flag to the
 * repository, parses the returned JSON into ServiceData and emits it once together with whether it
 * came from the cache. Repository errors pass straight through to the subscriber. Work runs on an
 * IO thread, with delivery on the main thread.
 */
package app.usecase

import account.repository.PayPerDataRepository
import app.account.ServiceDataResponse
import account.repository.PurchaseServiceDataRequestValue
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.data.bean.ServiceData

class PayPerServiceUseCase(private val payPerDataRepository: PayPerDataRepository) {
    fun fetchServiceData(requestValues: ServiceRequestValues): Observable<ServiceResponse> {
        return Observable.create<ServiceResponse> { emitter:ObservableEmitter<ServiceResponse> ->
            val result = payPerDataRepository.requestPayPerData(
                PurchaseServiceDataRequestValue(requestValues.diOrigin, requestValues.isFlag))
            result.subscribe(({ response: ServiceDataResponse ->
                val s = ServiceData.parseFromJson(response.serviceDataJson)
                // The second argument is the response's fromCache value, which ServiceResponse
                // stores in its field named isFlag; it is not the request's isFlag.
                emitter.onNext(ServiceResponse(s, response.fromCache))
                emitter.onComplete()
            }),({ error ->
                emitter.onError(error)
                emitter.onComplete()
            }))
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { }
            .doOnNext { }
            .doOnError { }
    }

    /**
     * Because execute only delegates, each subscription to either entry point runs the create
     * block again and issues a new repository request.
     */
    fun execute(requestValues: ServiceRequestValues): Observable<ServiceResponse> = fetchServiceData(requestValues)

    class ServiceRequestValues(var diOrigin: String, var isFlag: Boolean)

    class ServiceResponse(var data: ServiceData?, val isFlag: Boolean)
}
