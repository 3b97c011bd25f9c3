/*
 * Runs one shared login against the account repository and delivers its outcome on the main
 * thread. login builds an Observable whose body, loginOnce, checks the device id, fetches an alias
 * for the device name, runs device attribute uploads as side effects, then turns the response
 * status into a LoginResult. The built Observable is replayed and kept in an AtomicReference so
 * later callers join the same run, and doFinally empties that reference through clearCache so the
 * next call starts a new login.
 */
package app.usecase

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import app.account.AccountRepository
import app.core.DeviceInfo
import app.log.LogWriter
import app.log.Logger2
import io.reactivex.rxjava3.schedulers.Schedulers
import app.format.LogFormatter2
import java.util.concurrent.atomic.AtomicReference
import world.letsgo.booster.android.application.DeviceAttrOperate
import world.letsgo.booster.android.application.LetsApplication

class LoginUseCase constructor(
        private val accountDataRepository: AccountRepository
) {

    private val cachedObservable: AtomicReference<Observable<LoginResult>?> = AtomicReference(null)

    /**
     * Returns the cached Observable when one exists; otherwise builds, stores and returns a new
     * one, where replay().autoConnect() starts the work on the first subscriber and replays
     * emitted items to every later subscriber.
     */
    fun login(requestValues: LoginRequest): Observable<LoginResult> {
        // Callers share one running login; the cache is cleared once it ends
        return cachedObservable.get() ?: Observable.create<LoginResult> { emitter ->
            loginOnce(this, emitter)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doFinally {
                // doFinally runs on completion, error or disposal, so the cache is emptied and a
                // later login call builds a fresh Observable.
                clearCache(this)
            }.replay().autoConnect().also {
            cachedObservable.set(it)
        }
    }

    /**
     * True only on devices DeviceInfo reports as Xiaomi whose Android id is empty or equals the
     * fixed string, compared ignoring case; any other device always gives false.
     */
    fun isMiuiIdInvalid(): Boolean {
        return DeviceInfo.isXiaomiDevice() && (DeviceInfo.getAndroidId().isEmpty() || DeviceInfo.getAndroidId().equals("0000000000000000", ignoreCase = true))
    }

    fun clearObservable() {
        if(cachedObservable.get() != null) {
            cachedObservable.set(null)
        }
    }

    companion object {

        private fun loginOnce(loginUseCase: LoginUseCase, emitter: ObservableEmitter<LoginResult>) {
            val deviceName = DeviceInfo.deviceName
            // A failed id check ends the login with an error before the repository is called.
            if (loginUseCase.isMiuiIdInvalid()) {
                emitter.onError(Throwable("MIUI ID ERROR"))
                emitter.onComplete()
                return
            }

            loginUseCase.accountDataRepository.fetchAlias(deviceName).doOnNext {
                DeviceAttrOperate().upload()
            }.doOnNext {
                // The campaign attribute is uploaded only when a campaign is set and hadUploaded
                // reports false.
                val deviceAttrOperate: DeviceAttrOperate = DeviceAttrOperate()
                val privateCampaign = LetsApplication.instance.getAdCampaign()
                val hadUploaded = deviceAttrOperate.hadUploaded()
                Logger2.log("DeviceAttrOperate", "Read User AdCampaign $privateCampaign hadUploaded=$hadUploaded")
                if (privateCampaign.isNotEmpty() && !hadUploaded) {
                    val deviceAttrOperate2 = DeviceAttrOperate.AttrContent(null, null, null, privateCampaign)
                    DeviceAttrOperate().uploadContent(deviceAttrOperate2, DeviceAttrOperate.AttrType.SELF_ATTR)
                }
            }.subscribe({ res ->
                val status: Int? = res.responseMsg?.optInt("status")
                // When responseMsg is null both values are null, so the status check below gives
                // false.
                val error: String? = res.responseMsg?.optString("error")
                // Statuses 0, 1 and 2 all count as a successful login
                val isSuccess = status == 0 || status == 1 || status == 2
                if(isSuccess) {
                    LogWriter.log(LogFormatter2.format("Login Success"))
                }

                // A result is emitted whether or not the login succeeded, carrying isSuccess, the
                // error text and the raw response.
                emitter.onNext(LoginResult(app.usecase.LoginResult(
                        isSuccess, error, res.responseMsg)))
                emitter.onComplete()
            }, { throwable ->
                emitter.onError(throwable)
                emitter.onComplete()
            })
        }

        private fun clearCache(loginUseCase: LoginUseCase) {
            loginUseCase.clearObservable()
        }
    }

    class LoginRequest

    class LoginResult constructor(val loginResultInfo: app.usecase.LoginResult)
}
