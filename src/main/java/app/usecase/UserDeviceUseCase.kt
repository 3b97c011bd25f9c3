/*
 * Sends a user name and device id to AccountRepository.registerObservable and delivers the
 * returned device data to the caller on the Android main thread. The work is a cold Observable:
 * every subscription runs the create lambda on an io thread and makes a new repository call.
 * UserDeviceSuccessConsumer and UserDeviceErrorConsumer forward the result to the emitter, either
 * as one ResponseValues followed by completion or as the error. The three object consumers
 * attached by execute have no fields and are shared by all subscriptions.
 */
package app.usecase

import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer
import app.account.AccountRepository
import app.account.RemoveDesignatedDeviceValue
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.data.bean.DeviceData

class UserDeviceUseCase(private val accountDataRepository: AccountRepository) {

    fun execute(requestValues: RequestValues): Observable<ResponseValues> {
        val observableUserDevice: Observable<ResponseValues> = Observable.create<ResponseValues> {
            // The lambda argument it is the ObservableEmitter. Both consumers are created around
            // it for each subscription, so separate calls never share an emitter.
            accountDataRepository.registerObservable(requestValues.userName, requestValues.deviceId)
                    .subscribe(UserDeviceSuccessConsumer(it), UserDeviceErrorConsumer(it))
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(UserDeviceSubscribeConsumer)
                .doOnNext(UserDeviceResultConsumer)
                .doOnError(UserDeviceDoOnErrorConsumer)
        return observableUserDevice
    }

    object UserDeviceSubscribeConsumer : Consumer<Disposable> {
        override fun accept(t: Disposable) {
        }
    }

    object UserDeviceResultConsumer : Consumer<ResponseValues> {
        override fun accept(t: ResponseValues) {
        }
    }

    object UserDeviceDoOnErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
        }
    }

    class UserDeviceSuccessConsumer(private val emitter: ObservableEmitter<ResponseValues>) : Consumer<RemoveDesignatedDeviceValue> {
        override fun accept(t: RemoveDesignatedDeviceValue) {
            // Only the response's deviceData is kept.
            emitter.onNext(ResponseValues(t.deviceData))
            emitter.onComplete()
        }

    }

    class UserDeviceErrorConsumer(private val emitter: ObservableEmitter<ResponseValues>) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            emitter.onError(t)
            emitter.onComplete()
        }

    }


    /**
     * Both fields are vars read only inside the lambda passed to Observable.d, not by execute itself.
     */
    class RequestValues(var userName: String, var deviceId: String)

    class ResponseValues(val deviceData: DeviceData?)
}
