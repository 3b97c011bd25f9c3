package app.usecase

import Ib.b_2
import Jb.d_2
import Jb.e_2
import Mb.c_2
import app.account.LoadUpdateInfoResponseValue
import app.account.SettingsRepository
import cc.a_2
import world.letsgo.booster.android.data.bean.UpdateInfo

class UpdateInfoUseCase(private val settingsRepository: SettingsRepository) {

    /**
     * updateInfo is nullable because it is passed through unchanged from the settings result.
     */
    class Response(val updateInfo: UpdateInfo?)

    /**
     * force goes straight to getRemoteSettings. This class does not interpret it.
     */
    class RequestValues(val force: Boolean)

    private class ErrorCallback(private val emitter: e_2<Response>) :
            c_2<Throwable> {
        override fun accept(t: Throwable) {
            emitter.onError(t)
            emitter.a()
        }
    }

    private class UpdateResponseCallback(private val emitter: e_2<Response>) : c_2<LoadUpdateInfoResponseValue> {
        override fun accept(t: LoadUpdateInfoResponseValue) {
            // The result is wrapped as-is, with no filtering, even when info is null.
            emitter.b(Response(t.info))
            emitter.a()
        }
    }

    fun execute(requestValues: RequestValues): d_2<Response> {
        return d_2.d<Response> { emitter -> updateInfo(requestValues, emitter) }
                .I(a_2.c())
                .z(b_2.b())
                .m {}
                .l {}
                .j {}
    }

    private fun updateInfo(
            requestValues: RequestValues,
            emitter: e_2<Response>
    ) {
        settingsRepository.getRemoteSettings(requestValues.force).F(
                UpdateResponseCallback(emitter),
                ErrorCallback(emitter)
        )
    }
}
