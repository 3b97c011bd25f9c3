/*
 * Parses a JSON string that carries gid and rid. When both are present and either one differs from
 * the value on the application instance, it stores both as longs, sets the analytics user id and
 * posts a GidRidChangedMessage on the default EventBus. JSON parse errors are only logged.
 */
package message.model

import analytics2.AnalyticsTracker
import app.log.DebugLog
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject
import world.letsgo.booster.android.application.LetsApplication

class GidRidChangedMessage(
    var gid: String,
    var rid: String
): EventMessage(EventType.GID_RID_CHANGED, "") {
    companion object {
        fun handleJson(str: String?) {
            if (str.isNullOrEmpty())
                return
            try {
                val jsonObject = JSONObject(str)
                val gid1 = jsonObject.optString("gid")
                val rid1 = jsonObject.optString("rid")
                if (!gid1.isNullOrEmpty() && !rid1.isNullOrEmpty()) {
                    // The comparison is between strings, so a value such as "007" differs from a
                    // stored 7 (which prints as "7") and still causes an update.
                    if (LetsApplication.instance.gid.toString() != gid1 || LetsApplication.instance.rid.toString() != rid1) {
                        LetsApplication.instance.gid = gid1.toLong()
                        LetsApplication.instance.rid = rid1.toLong()
                        AnalyticsTracker.setUserId(LetsApplication.instance.gid)
                        EventBus.getDefault().post(GidRidChangedMessage(gid1, rid1))
                    }
                }
            }catch (e: JSONException){
                DebugLog.e("MessageGidRid", "str parse jsonObject error: ${e.message}")
            }
        }
    }
}
