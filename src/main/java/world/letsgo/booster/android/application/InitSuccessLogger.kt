package world.letsgo.booster.android.application

import app.log.LogWriter
import app.format.LogFormatter2

object InitSuccessLogger : Mb.c_2<Boolean> {
    /**
     * Logs a successful shared init that onCreate started through init.
     */
    override fun accept(success: Boolean) {
        LogWriter.instance.log(LogFormatter2.format("AppInit Success"))
    }
}
