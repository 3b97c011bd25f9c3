/*
 * Wraps the repository's removeDevice call for the request's user name and device id in an
 * Observable that emits one LoginResponse and then completes. The create block runs on the IO
 * scheduler, and results are delivered on the Android main thread. When the request has fromLogin
 * set, the emitted value also triggers removal of two entries from the application store before it
 * reaches the subscriber.
 */
package app.usecase

import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import account.repository.AccountRepository
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.DevicesInfo

class DeviceLoginUseCase constructor(
    private val accountDataRepository: AccountRepository
) {

    class LoginRequestValues constructor(
        var fromLogin: Boolean,
        var userName: String,
        var deviceId: String
    )

    class LoginResponse constructor(
        val devicesInfo: DevicesInfo
    )

    fun execute(requestValues: LoginRequestValues): Observable<LoginResponse> =
        Observable.create { emitter: ObservableEmitter<LoginResponse> ->
            accountDataRepository.removeDevice(
                requestValues.userName,
                requestValues.deviceId
            ).subscribe(
                {
                    // Parses the JSON carried by the repository result into the DevicesInfo that
                    // the response wraps, so subscribers get a parsed device list rather than raw
                    // text.
                    val devicesInfo = DevicesInfo.parseFromJson(it.json)
                    emitter.onNext(LoginResponse(devicesInfo))
                    emitter.onComplete()
                },
                {
                    // Repository failures are passed through to the subscriber unchanged, and the
                    // doOnNext cleanup is skipped because no value is emitted.
                    emitter.onError(it)
                    emitter.onComplete()
                }
            )
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
            }
            .doOnNext {
                // a fresh login clears the login flag and the cached device list
                if (requestValues.fromLogin) {
                    LetsApplication.store.putBoolean("user_login_success", false)
                    LetsApplication.store.remove("DeviceListData")
                }
            }
            .doOnError {
            }
}
