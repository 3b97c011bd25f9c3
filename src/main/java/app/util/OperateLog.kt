package app.util

import app.log.Logger2
import app.logging.AppLogger

/**
 * Writes one "general Operate" line to the log file for a data-store operation.
 */
object OperateLog {

    fun logGeneralOperate(operate: String) {
        Logger2.log(AppLogger.formatGeneralOperate(operate))
    }
}
