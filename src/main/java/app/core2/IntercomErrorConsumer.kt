/*
 * Logs Intercom update failures, and nothing is retried. A null message appears in the log as the
 * text null.
 */
package app.core2

import app.log.LogWriter
import app.format.LogFormatter2
import io.reactivex.functions.Consumer

object IntercomErrorConsumer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        val log = LogFormatter2.instance.formatMessage("Intercom Update Attribution ${it.message}")
        LogWriter.instance.log(log)
    }
}
