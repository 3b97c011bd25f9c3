/*
 * Looks up the device list through the account repository, filtered by an enabled flag. It parses
 * the returned JSON into DevicesInfo. execute wraps the repository call in an Observable that runs
 * it on an IO thread and delivers the parsed result, or the error, on the Android main thread.
 */
package app.usecase

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import account.repository.AccountRepository
import account.repository.RequestValue
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.data.bean.DevicesInfo

/**
 * Description: 查询设备信息
 **/
class DevicesInfoUseCase(private val accountDataRepository: AccountRepository) {

    fun execute(requestValues: RequestValues): Observable<ResponseValue> {
        return Observable.create<ResponseValue> { emitter ->
            subscribe(requestValues, emitter)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
            }.doOnNext {
            }.doOnError {
            }
    }

    /**
     * Bridges the repository stream into the outer emitter. A result is parsed, emitted and then
     * completes the outer stream. A repository error is passed through unchanged.
     */
    private fun subscribe(
        param: RequestValues,
        emitter: ObservableEmitter<ResponseValue>
    ) {
        val observer = accountDataRepository.getDeviceList(
            RequestValue(
                param.enabled
            )
        )
        observer.subscribe({ result ->
            val devicesInfo = DevicesInfo.parseFromJson(result.json)
            emitter.onNext(ResponseValue(devicesInfo))
            emitter.onComplete()
        }, { error ->
            emitter.onError(error)
            emitter.onComplete()
        })
    }

    class RequestValues(var enabled: Boolean)

    /**
     * 从接口返回的 json 中解析出的设备信息
     */
    class ResponseValue(val devicesInfo: DevicesInfo)
}
