/*
 * Handles the push registration result. A failure is written to the log with its error code and
 * description. A non-null token is logged and saved under "UserUmengToken" in
 * LetsApplication.store.
 */
package world.letsgo.booster.android.application

import com.umeng.message.api.UPushRegisterCallback
import app.format.LogFormatter2
import app.log.LogWriter
import app.log.Logger2

class UmengRegisterCallback : UPushRegisterCallback {

    override fun onFailure(errorCode: String?, errorDesc: String?) {
        LogWriter.log(
            LogFormatter2.formatWithTag(
                "Umeng",
                "get Token", "Fail $errorCode $errorDesc"
            )
        )
    }

    override fun onSuccess(deviceToken: String?) {
        if (deviceToken != null) {
            Logger2.info("Umeng", "User DeviceToken: $deviceToken")
            LetsApplication.store.putString("UserUmengToken", deviceToken)
        }
    }
}
