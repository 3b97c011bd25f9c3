package app.usecase

import Ib.b_2
import Jb.d_2
import Jb.e_2
import Mb.c_2
import app.account.AccountRepository
import app.account.RemoveDesignatedDeviceValue
import cc.a_2
import world.letsgo.booster.android.data.bean.DeviceData

class UserDeviceUseCase(private val accountDataRepository: AccountRepository) {

    fun execute(requestValues: RequestValues): d_2<ResponseValues> {
        val observableUserDevice: d_2<ResponseValues> = d_2.d<ResponseValues> {
            // userName and deviceId are both Strings passed by position, so swapping them still
            // compiles but sends the wrong values.
            accountDataRepository.registerObservable(requestValues.userName, requestValues.deviceId)
                    .F(UserDeviceSuccessConsumer(it), UserDeviceErrorConsumer(it))
        }
                .I(a_2.c())
                .z(b_2.b())
                .m(UserDeviceSubscribeConsumer)
                .l(UserDeviceResultConsumer)
                .j(UserDeviceDoOnErrorConsumer)
        return observableUserDevice
    }

    object UserDeviceSubscribeConsumer : c_2<Kb.c_2> {
        override fun accept(t: Kb.c_2) {
        }
    }

    object UserDeviceResultConsumer : c_2<ResponseValues> {
        override fun accept(t: ResponseValues) {
        }
    }

    object UserDeviceDoOnErrorConsumer : c_2<Throwable> {
        override fun accept(t: Throwable) {
        }
    }

    class UserDeviceSuccessConsumer(private val emitter: e_2<ResponseValues>) : c_2<RemoveDesignatedDeviceValue> {
        override fun accept(t: RemoveDesignatedDeviceValue) {
            // deviceData is nullable, so a success may carry no DeviceData.
            emitter.b(ResponseValues(t.deviceData))
            emitter.a()
        }

    }

    class UserDeviceErrorConsumer(private val emitter: e_2<ResponseValues>) : c_2<Throwable> {
        override fun accept(t: Throwable) {
            // The Throwable from registerObservable reaches callers unchanged, with no
            // ResponseValues sent.
            emitter.onError(t)
            emitter.a()
        }

    }


    /**
     * Both fields are vars read only inside the lambda passed to d_2.d, not by execute itself.
     */
    class RequestValues(var userName: String, var deviceId: String)

    class ResponseValues(val deviceData: DeviceData?)
}
