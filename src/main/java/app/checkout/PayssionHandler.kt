/*
 * Adapts Payssion response callbacks onto an Rx emitter, so one response or one error ends the
 * stream. onStart and onFinish do nothing.
 */
package app.checkout

import io.reactivex.rxjava3.core.ObservableEmitter
import com.payssion.android.sdk.model.PayssionResponse
import com.payssion.android.sdk.model.PayssionResponseHandler

class PayssionHandler(private val emitter: ObservableEmitter<PayssionResponse>) : PayssionResponseHandler {
    override fun onStart() {}
    override fun onFinish() {}

    override fun onSuccess(response: PayssionResponse?) {
        // A null success response becomes an error whose message is the text null.
        if (response != null) {
            emitter.onNext(response)
            emitter.onComplete()
        } else {
            emitter.onError(Throwable("null"))
            emitter.onComplete()
        }
    }

    /**
     * With a null throwable an error is built from the status code and message.
     */
    override fun onError(statusCode: Int, message: String?, e: Throwable?) {
        if (e != null) {
            emitter.onError(e)
            emitter.onComplete()
        } else {
            // For example, status 500 with message timeout gives 500: timeout, and a null message
            // prints as null.
            emitter.onError(Throwable("$statusCode: $message"))
            emitter.onComplete()
        }
    }
}
