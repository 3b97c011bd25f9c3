/*
 * Writes an error log line prefixed with AppInit and the throwable's message when app
 * initialisation fails.
 */
package world.letsgo.booster.android.application

import app.log.LogWriter
import app.format.LogFormatter2

object InitFailureLogger : io.reactivex.rxjava3.functions.Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        LogWriter.instance.log(LogFormatter2.formatError("AppInit ${throwable.message}"))
    }
}
