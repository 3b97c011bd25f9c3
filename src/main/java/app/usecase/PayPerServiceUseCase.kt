package app.usecase

import account.repository.PayPerDataRepository
import account.repository.PayPerServiceDataResponseValue
import account.repository.PurchaseServiceDataRequestValue
import bl.b_2
import cl.Observable
import cl.ObservableEmitter
import tl.a_2
import world.letsgo.booster.android.data.bean.ServiceData

class PayPerServiceUseCase(private val payPerDataRepository: PayPerDataRepository) {
    fun fetchServiceData(requestValues: ServiceRequestValues): Observable<ServiceResponse> {
        return Observable.d<ServiceResponse> { emitter:ObservableEmitter<ServiceResponse> ->
            val result = payPerDataRepository.requestPayPerData(
                PurchaseServiceDataRequestValue(requestValues.diOrigin, requestValues.isFlag))
            result.E(({ response: PayPerServiceDataResponseValue ->
                val s = ServiceData.parseFromJson(response.json)
                // isFlag comes from the repository response, not from the request values.
                emitter.c(ServiceResponse(s, response.isFlag))
                emitter.a()
            }),({ error ->
                emitter.onError(error)
                emitter.a()
            }))
        }.H(a_2.c())
            .y(b_2.c())
            .l { }
            .k { }
            .i { }
    }

    /**
     * Plain mutable holder for the two request inputs.
     */
    class ServiceRequestValues(var diOrigin: String, var isFlag: Boolean)

    class ServiceResponse(var data: ServiceData?, val isFlag: Boolean)
}
