package app.pay

/**
 * What a WeChat Pay result is told to: success, cancel (with the SDK's code) or failure (code and
 * the SDK's message). Written for the build: WXPayEntryActivity names it and the tree has no copy.
 */
interface PayResultListener {
    fun onPaySuccess()

    fun onPayCancel(errCode: Int)

    fun onPayFailed(errCode: Int, errStr: String?)
}
