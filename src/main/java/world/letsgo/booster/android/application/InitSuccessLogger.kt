/*
 * Writes a fixed AppInit Success log line for each received value; the Boolean is not inspected.
 */
package world.letsgo.booster.android.application

import app.log.LogWriter
import app.format.LogFormatter2

object InitSuccessLogger : io.reactivex.rxjava3.functions.Consumer<Boolean> {
    override fun accept(success: Boolean) {
        LogWriter.instance.log(LogFormatter2.format("AppInit Success"))
    }
}
