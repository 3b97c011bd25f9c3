package world.letsgo.booster.android.pages.purchase.paychannel

import io.reactivex.rxjava3.functions.Consumer
import app.log.LogWriter
import app.logging.PayLogger

object ConsumeErrorLogger : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        logConsumeFailure(t);
    }

    /**
     * Logs a failure that occurred during a consume operation.
     *
     * @param it The throwable representing the error that occurred.
     */
    fun logConsumeFailure(it: Throwable) {
        // Consume failures are only logged at error level under the GooglePay tag; nothing reaches
        // the user.
        var logMessage = PayLogger.formatPayException("GooglePay", "Consume ${it.message}")
        LogWriter.log(logMessage);
    }
}
