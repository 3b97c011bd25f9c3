/*
 * Turns a login request into one LoginResult by calling the repository's alias lookup with the
 * device name and a root flag, doing the work on an IO thread and delivering results on the
 * Android main thread. Before anything is requested, isMiuiIdError is checked, and when it is true
 * the stream fails with MIUI_ID_ERROR and the repository is never called. On a response, any
 * dialog parsed from the response message is saved to the application store under a fixed key
 * before the status code and login tip are emitted. The request values argument is not read.
 */
package app.usecase

import account.repository.AccountRepository
import account.repository.LoginResponseValue
import app.log.Logger2
import app.logging.AppLogger
import app.util.DeviceUtils
import app.util.EnvChecks
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.ApiResponseDialog

class AccountLoginUseCase(private val accountDataRepository: AccountRepository) {

    @Suppress("NestedLambdaShadowedImplicitParameter")
    fun login(requestValues: LoginRequestValues): Observable<LoginResult> {
        return Observable.create<LoginResult> { emitter:ObservableEmitter<LoginResult> ->
            val deviceType = DeviceUtils.getDeviceName()
            // Root status goes to the repository as an integer: 1 when EnvChecks reports root, 0
            // otherwise.
            val isRoot = if (EnvChecks.isRooted()) 1 else 0
            if (isMiuiIdError){
                emitter.onError(Throwable(MIUI_ID_ERROR))
                emitter.onComplete()
            }else{
                // The inner observable is subscribed directly, and its callbacks forward
                // everything into the outer emitter.
                val result: Observable<LoginResponseValue> = accountDataRepository.loadAliasInfo(deviceType, isRoot)
                result.doOnNext{ payload:LoginResponseValue ->
                    val dialog:ApiResponseDialog? = ApiResponseDialog.parseFromJson(payload.responseMsg)
                    // Only a successfully parsed dialog is stored, so a message without one leaves
                    // any dialog saved earlier untouched.
                    dialog?.let { d ->
                        LetsApplication.store.encode("Register_Api_Response_Dialog", d)
                    }
                }.subscribe(
                    {  p:LoginResponseValue ->
                        emitter.onNext(LoginResult(p.statusCode, p.loginTip))
                        emitter.onComplete()
                        // The success log is written only after the result has been emitted and
                        // the stream completed.
                        Logger2.log(AppLogger.formatGeneralOperate("Login Success"))
                    },
                    { error ->
                        emitter.onError(error)
                        emitter.onComplete()
                    })
            }

        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { }
            .doOnNext { }
            .doOnNext { }
            .doOnError { }
            .doOnError { }

    }

    // A Xiaomi device whose Android ID is missing or all zeros.
    val isMiuiIdError: Boolean
        get() {
            val isXiaomi = DeviceUtils.isXiaomi()
            if (isXiaomi) {
                val androidId = DeviceUtils.getAndroidId()
                // This returns true only for a Xiaomi device whose ID is empty or matches the
                // constant, ignoring case; on other devices the ID is never read.
                if (androidId.isEmpty() || androidId.equals("0000000000000000", ignoreCase = true)) {
                    return true
                }
            }
            return false
        }

    /**
     * Carries no fields; login reads everything from DeviceUtils and EnvChecks.
     */
    class LoginRequestValues {

    }

    /**
     * Both fields are mutable, so a subscriber can change a result after it is received.
     */
    class LoginResult(var code: Int, var loginTip: String)

    companion object {
        private const val MIUI_ID_ERROR = "MIUI ID ERROR"
    }
}
