/*
 * Holds one PayResultListener in a lazily created shared holder, so code that starts a payment can
 * store a listener that other code later reads back.
 */
package world.letsgo.booster.android.pro.wxapi

import app.pay.PayResultListener

class WxPayCallbackHolder {
    /**
     * Null until setCallback first runs; each later call replaces the stored listener.
     */
    private var callback: PayResultListener? = null

    fun getCallback(): PayResultListener? {
        return callback
    }

    fun setCallback(callback: PayResultListener) {
        this.callback = callback
    }

    companion object {
        private var instance: WxPayCallbackHolder? = null
        fun getInstance(): WxPayCallbackHolder {
            if (instance == null) {
                synchronized(WxPayCallbackHolder::class.java) {
                    // Checked again under the lock, since another thread may have created the
                    // holder while this one waited.
                    if (instance == null) {
                        instance = WxPayCallbackHolder()
                    }
                }
            }

            return instance!!
        }
    }
}
