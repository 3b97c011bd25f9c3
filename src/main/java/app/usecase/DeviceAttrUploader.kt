/*
 * Reports one set of device attributes through AccountRepository.reportAttributeObservable and
 * turns the outcome into a single DeviceAttrResult. createDeviceAttrObservable wraps
 * uploadDeviceAttr in Observable.create, subscribing on io and delivering on the main thread. The
 * success and error consumers forward the inner outcome to the outer emitter.
 */
package app.usecase

import app.account.AccountRepository
import app.account.AttrUploadResponseValue
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import world.letsgo.booster.android.application.DeviceAttrOperate

/** 上报设备属性的用例。 */
class DeviceAttrUploader(internal val accountDataRepository: AccountRepository) {
    class DeviceAttrRequest(var attr: DeviceAttrOperate.AttrContent)

    class DeviceAttrResult(var attr: DeviceAttrOperate.AttrContent)

    /** 订阅 reportAttributeObservable，成功后回传所上报的属性。 */
    fun createDeviceAttrObservable(requestValues: DeviceAttrRequest): Observable<DeviceAttrResult> {
        return Observable.create { emitter: ObservableEmitter<DeviceAttrResult> ->
            uploadDeviceAttr(this, requestValues, emitter)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    private class DeviceAttrSuccessConsumer(
        private val emitter: ObservableEmitter<DeviceAttrResult>,
        private val request: DeviceAttrRequest,
    ) :
        Consumer<AttrUploadResponseValue> {
        @Throws(Exception::class)
        override fun accept(it: AttrUploadResponseValue) {
            // The result repeats the attr taken from the request; the response value itself is
            // never read.
            emitter.onNext(DeviceAttrResult(request.attr))
            emitter.onComplete()
        }
    }

    private class DeviceAttrErrorConsumer(
        private val emitter: ObservableEmitter<DeviceAttrResult>
    ) : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(it: Throwable) {
            // The repository's error reaches the subscriber unchanged.
            emitter.onError(it)
            emitter.onComplete()
        }
    }

    companion object {
        /** 内部订阅：调账户仓库上报属性，回派发结果。 */
        private fun uploadDeviceAttr(
            uploader: DeviceAttrUploader,
            request: DeviceAttrRequest,
            emitter: ObservableEmitter<DeviceAttrResult>
        ) {
            // This subscription is made from the io thread that subscribeOn selects, because it
            // runs inside the Observable.create callback.
            uploader.accountDataRepository.reportAttributeObservable(request.attr)
                .subscribe(
                    DeviceAttrSuccessConsumer(emitter, request)::accept,
                    DeviceAttrErrorConsumer(emitter)::accept
                )
        }

    }

}
