/*
 * Logs each received throwable's message, without its stack trace, under the RxJavaPlugins tag.
 */
package world.letsgo.booster.android.application

import app.log.LogWriter
import app.format.LogFormatter2

object RxErrorLogger : io.reactivex.rxjava3.functions.Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        LogWriter.instance.log(
            LogFormatter2.formatTagged("RxJavaPlugins", "${throwable.message}")
        )
    }
}
