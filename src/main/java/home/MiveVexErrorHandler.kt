/*
 * Logs a failure to show the anti-lost QR dialog with the throwable's message, and a null message
 * prints as "null".
 */
package home

import app.log.Logger2
import app.logging.AppLogger

internal object MiveVexErrorHandler : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        Logger2.instance.log(
            AppLogger.instance.formatAppError("Show Anti-Lost QR Dialog Failed ${e.message}")
        )
    }
}
