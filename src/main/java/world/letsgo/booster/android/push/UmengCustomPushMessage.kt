package world.letsgo.booster.android.push

import android.content.Context
import android.content.Intent
import app.log.DebugLog
import app.log.Logger2
import app.logging.AppLogger
import com.umeng.message.UTrack
import com.umeng.message.UmengMessageService
import com.umeng.message.entity.UMessage
import org.android.agoo.common.AgooConstants
import org.json.JSONObject

/**
 * The service Umeng hands every push message to once it is set with
 * PushAgent.setPushIntentServiceClass (UmengPushSetup / UmengPushInitializer). It reads the
 * message from the intent's body, reports its arrival to Umeng and logs it; a message that cannot
 * be read is logged as a failure.
 */
class UmengCustomPushMessage : UmengMessageService() {

    override fun onMessage(context: Context, intent: Intent) {
        try {
            val body = intent.getStringExtra(AgooConstants.MESSAGE_BODY) ?: return
            val message = UMessage(JSONObject(body))
            UTrack.getInstance(context).trackMsgArrival(message)
            DebugLog.debug("Umeng", "push message ${message.msg_id} ${message.display_type}: ${message.custom}")
            Logger2.log(AppLogger.formatThirdPartySdk("Umeng", "push message", "Receive ${message.msg_id} ${message.display_type}"))
        } catch (e: Exception) {
            Logger2.log(AppLogger.formatThirdPartySdk("Umeng", "push message", "Fail ${e.message}"))
        }
    }
}
