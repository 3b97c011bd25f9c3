package app.usecase

import cl.d_2
import cl.e_2
import account.repository.AccountRepository
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.DevicesInfo

/**
 * Logs a device in under a user name and parses the JSON result into DevicesInfo.
 */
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

    /**
     * fromLogin matters only after success. When it is false, the stored login flag and the cached
     * device list stay unchanged.
     */
    fun execute(requestValues: LoginRequestValues): d_2<LoginResponse> =
        d_2.d { emitter: e_2<LoginResponse> ->
            accountDataRepository.loginDevice(
                requestValues.userName,
                requestValues.deviceId
            ).E(
                {
                    val devicesInfo = DevicesInfo.parseFromJson(it.json)
                    emitter.c(LoginResponse(devicesInfo))
                    emitter.a()
                },
                {
                    emitter.onError(it)
                    emitter.a()
                }
            )
        }
            .H(tl.a_2.c())
            .y(bl.b_2.c())
            .l {
            }
            .k {
                // a fresh login clears the login flag and the cached device list
                if (requestValues.fromLogin) {
                    LetsApplication.store.putBoolean("user_login_success", false)
                    LetsApplication.store.remove("DeviceListData")
                }
            }
            .i {
            }
}
