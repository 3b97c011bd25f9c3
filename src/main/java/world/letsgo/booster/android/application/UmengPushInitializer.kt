/*
 * Sets up Umeng push with the key and secret taken from string resources. preInit() passes only
 * the key. initPush() does the full init, routes messages to UmengCustomPushMessage and requests a
 * device token.
 */
package world.letsgo.booster.android.application

import com.umeng.commonsdk.UMConfigure
import com.umeng.message.PushAgent
import world.letsgo.booster.android.R
import world.letsgo.booster.android.push.UmengCustomPushMessage

class UmengPushInitializer {

    fun initPush(){
        val context = LetsApplication.getContext()
        PushAgent.getInstance(context).setResourcePackageName(context.packageName)
        UMConfigure.init(context, context.getString(R.string.umeng_app_key), "Umeng", UMConfigure.DEVICE_TYPE_PHONE,context.getString(R.string.umeng_message_secret))
        val pushAgent = PushAgent.getInstance(context)
        //注册推送服务
        pushAgent.setPushIntentServiceClass(UmengCustomPushMessage::class.java)
        // The token is not returned here; it arrives later through UmengRegisterCallback.
        pushAgent.register(UmengRegisterCallback())
    }

    fun preInit(){
        val context = LetsApplication.getContext()
        UMConfigure.preInit(context, context.getString(R.string.umeng_app_key), "Umeng")
    }
}
