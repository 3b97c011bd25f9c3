/*
 * Receives WeChat SDK callbacks for a payment and turns the result into calls on the listener held
 * by WxPayCallbackHolder. Each intent, whether from creation or from onNewIntent, is handed to the
 * IWXAPI, which calls back into onResp. After any response, null or not, the activity logs it and
 * finishes, so it never stays on screen.
 */
package world.letsgo.booster.android.pro.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.log.Logger2
import app.logging.PayLogger
import app.pay.PayResultListener
import app.state.GlobalState
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    var wxApi: IWXAPI? = null
    var payCallback:PayResultListener?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The API object is built once here and onNewIntent reuses it, so a new intent that
        // arrives while it is still null is ignored.
        wxApi = WXAPIFactory.createWXAPI(this, GlobalState.region)
        wxApi?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent in step with the response now being handled.
        setIntent(intent)
        wxApi?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        if(resp!=null){
            // The listener is fetched on each response rather than at creation, and if the holder
            // has none, the callbacks below do nothing.
            payCallback = WxPayCallbackHolder.getInstance().getCallback()
            val p = PayLogger.instance.formatPayResult("WxPay","${resp.errCode} ${resp.transaction} ${resp.errStr} ${resp.openId}")
            Logger2.instance.log(p)
            if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
                // errCode 0 reports success and -2 reports cancellation. Both -1 and any other
                // code, for example -5, report failure with errStr.
                when(resp.errCode){
                    0->{
                        payCallback?.onPaySuccess()
                    }
                    -2->{
                        payCallback?.onPayCancel(resp.errCode)
                    }
                    -1->{
                        payCallback?.onPayFailed(resp.errCode,resp.errStr)
                    }
                    else->{
                        payCallback?.onPayFailed(resp.errCode,resp.errStr)
                    }
                }
            }
        }else{
            val p = PayLogger.instance.formatPayException("WxPay", "WXPay resp is null")
            Logger2.instance.log(p)
        }
        finish()
    }


}
