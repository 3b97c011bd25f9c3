/*
 * Sets up Umeng push messaging. preInit passes the app key and channel to the SDK ahead of full
 * setup. initPush points the push agent at this app's package, initialises the SDK with key and
 * message secret, sets the service class for incoming messages, and registers for a device token.
 * TokenCallback stores a non-null token in preferences or logs the failure.
 */
package app.push

import app.log.DebugLog
import app.log.Logger2
import app.logging.AppLogger
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.PushAgent
import com.umeng.message.api.UPushRegisterCallback
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.push.UmengCustomPushMessage

class UmengPushSetup (){
    companion object

    class TokenCallback : UPushRegisterCallback {
        override fun onSuccess(token: String?) {
            // A null token is skipped, so any token stored earlier stays in place.
            token?.let {
                DebugLog.debug("Umeng", "User DeviceToken: $it")
                LetsApplication.preferences().putString("UserUmengToken", it)
            }
        }

        override fun onFailure(code: String?, description: String?) {
            val log = AppLogger.formatThirdPartySdk("Umeng", "get Token", "Fail $code $description")
            Logger2.log(log)
        }
    }


    fun initPush() {
        val context = LetsApplication.appContext()

        val pushAgent = PushAgent.getInstance(context)
        pushAgent.setResourcePackageName(context.packageName)

        //初始化
        //参数：Context,友盟后台申请的 Appkey，渠道名，设备类型（这里传的是手机），推送密钥
        UMConfigure.init(context,
            context.getString(R.string.umeng_app_key),
            "Umeng",
            UMConfigure.DEVICE_TYPE_PHONE, context.getString(R.string.umeng_message_secret))

        //获取消息推送代理示例
        val mPushAgent = PushAgent.getInstance(context)
        //注册推送服务，每次调用register方法都会回调该接口
        mPushAgent.setPushIntentServiceClass(world.letsgo.booster.android.push.UmengCustomPushMessage::class.java)

        // The outcome reaches a fresh TokenCallback made for this call.
        mPushAgent.register(TokenCallback())

    }

    fun preInit() {
        val context = LetsApplication.appContext()
        UMConfigure.preInit(context,context.getString(R.string.umeng_app_key),"Umeng")
    }
}
