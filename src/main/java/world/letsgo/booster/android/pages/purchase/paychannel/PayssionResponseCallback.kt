package world.letsgo.booster.android.pages.purchase.paychannel

import io.reactivex.rxjava3.core.ObservableEmitter
import com.payssion.android.sdk.model.PayssionResponse
import com.payssion.android.sdk.model.PayssionResponseHandler

/**
 * Adapts Payssion's callbacks to a stream that ends on the first response or error.
 */
class PayssionResponseCallback(private val emitter: ObservableEmitter<PayssionResponse>) : PayssionResponseHandler {
    /**
     * Handles an error that occurred during an operation.
     *
     * @param responseCode The response code associated with the error.
     * @param responseText A descriptive message about the error.
     * @param responseThrowable An optional Throwable that contains additional information about the error.
     */
    override fun onError(responseCode: Int, responseText: String?, responseThrowable: Throwable?) {
        if (responseThrowable != null) {
            emitter.onError(responseThrowable)
            emitter.onComplete()
        } else {
            emitter.onError(Throwable("$responseCode: $responseText"))
            emitter.onComplete()
        }
    }

    /**
     * Invoked when an operation completes successfully and provides a response.
     *
     * @param response The response object containing the result of the operation. Can be null if the response is not available.
     */
    override fun onSuccess(response: PayssionResponse?) {
        if (response == null) {
            // A null success response becomes an error with message "null", so subscribers never
            // receive a null value.
            emitter.onError(Throwable("null"));
            emitter.onComplete()
        } else {
            // A non-null response is emitted once, then the stream completes.
            emitter.onNext(response)
            emitter.onComplete()
        }
    }

    /**
     * Called when the operation starts.
     */
    override fun onStart() {
    }

    /**
     * Called when the operation finishes.
     */
    override fun onFinish() {
    }
}
