package app.usecase

import Ib.b_2
import Jb.d_2
import Jb.e_2
import Mb.c_2
import app.account.AccountRepository
import app.account.QueryAccountDevicesResponseValue
import app.account.RequestCheckValue
import cc.a_2
import world.letsgo.booster.android.data.bean.DeviceData

class DeviceUseCase(private val accountDataRepository: AccountRepository) {

    fun execute(requestValues: RequestValues): d_2<ResponseValues> {
        val observableUserDevice: d_2<ResponseValues> = d_2.d<ResponseValues> {
            // RequestCheckValue takes both flags by position, so swapping flagA and flagB still
            // compiles but changes the request.
            accountDataRepository.requestCheck(RequestCheckValue(requestValues.flagA, requestValues.flagB))
                    .F(DeviceSuccessConsumer(it), DeviceErrorConsumer(it))
        }
                .I(a_2.c())
                .z(b_2.b())
                .m(DeviceSubscribeConsumer)
                .l(DeviceResultConsumer)
                .j(DeviceDoOnErrorConsumer)
        return observableUserDevice
    }

    object DeviceSubscribeConsumer : c_2<Kb.c_2> {
        override fun accept(t: Kb.c_2) {
        }
    }

    object DeviceResultConsumer : c_2<ResponseValues> {
        override fun accept(t: ResponseValues) {
        }
    }

    object DeviceDoOnErrorConsumer : c_2<Throwable> {
        override fun accept(t: Throwable) {
        }
    }

    class DeviceSuccessConsumer(private val emitter: e_2<ResponseValues>) : c_2<QueryAccountDevicesResponseValue> {
        override fun accept(t: QueryAccountDevicesResponseValue) {
            // deviceList may be null, so callers must handle a success that carries no DeviceData.
            emitter.b(ResponseValues(t.deviceList))
            emitter.a()
        }

    }

    class DeviceErrorConsumer(private val emitter: e_2<ResponseValues>) : c_2<Throwable> {
        override fun accept(t: Throwable) {
            // The Throwable from requestCheck reaches callers unchanged, with no ResponseValues
            // sent.
            emitter.onError(t)
            emitter.a()
        }

    }


    /**
     * Both flags are read only inside the lambda passed to d_2.d, not by execute itself.
     */
    class RequestValues(var flagA: Boolean, var flagB: Boolean)

    class ResponseValues(val deviceData: DeviceData?)
}
