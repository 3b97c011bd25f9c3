/*
 * Fetches the account's device data through AccountRepository.requestCheck and delivers it as a
 * single ResponseValues on the Android main thread. execute builds a cold Observable, so each
 * subscription runs the create lambda on an io thread. The lambda builds a
 * QueryAccountDevicesRequestValue from the two request flags and subscribes to the repository with
 * DeviceSuccessConsumer and DeviceErrorConsumer. Those consumers forward the outcome to the
 * subscription's emitter. The doOnNext and doOnError stages come after observeOn, so their
 * consumers run on the main thread.
 */
package app.usecase

import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer
import app.account.AccountRepository
import app.account.QueryAccountDevicesResponseValue
import app.account.QueryAccountDevicesRequestValue
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.data.bean.DeviceData

class DeviceUseCase(private val accountDataRepository: AccountRepository) {

    fun execute(requestValues: RequestValues): Observable<ResponseValues> {
        val observableUserDevice: Observable<ResponseValues> = Observable.create<ResponseValues> {
            accountDataRepository.requestCheck(QueryAccountDevicesRequestValue(requestValues.flagA, requestValues.flagB))
                    .subscribe(DeviceSuccessConsumer(it), DeviceErrorConsumer(it))
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(DeviceSubscribeConsumer)
                .doOnNext(DeviceResultConsumer)
                .doOnError(DeviceDoOnErrorConsumer)
        return observableUserDevice
    }

    object DeviceSubscribeConsumer : Consumer<Disposable> {
        override fun accept(t: Disposable) {
        }
    }

    object DeviceResultConsumer : Consumer<ResponseValues> {
        override fun accept(t: ResponseValues) {
        }
    }

    object DeviceDoOnErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
        }
    }

    class DeviceSuccessConsumer(private val emitter: ObservableEmitter<ResponseValues>) : Consumer<QueryAccountDevicesResponseValue> {
        override fun accept(t: QueryAccountDevicesResponseValue) {
            // The response's deviceList is wrapped as deviceData, which is nullable, so
            // subscribers must handle a null value.
            emitter.onNext(ResponseValues(t.deviceList))
            emitter.onComplete()
        }

    }

    class DeviceErrorConsumer(private val emitter: ObservableEmitter<ResponseValues>) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            emitter.onError(t)
            emitter.onComplete()
        }

    }


    /**
     * Both flags are read only inside the lambda passed to Observable.d, not by execute itself.
     */
    class RequestValues(var flagA: Boolean, var flagB: Boolean)

    class ResponseValues(val deviceData: DeviceData?)
}
