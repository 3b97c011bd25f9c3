package app.format

import app.logging.ApiAgentLogger
import app.logging.AppLogger

/**
 * Log lines of the API agent and of data-store errors, under the names the callers of this
 * version use. Each one gives the same line as the matching ApiAgentLogger / AppLogger template.
 */
object LogFormatter {

    fun format(error: String): String = AppLogger.formatAppError(error)

    fun formatInfo(message: String): String = AppLogger.formatGeneralOperate(message)

    fun formatEvent(message: String): String = AppLogger.formatGeneralOperate(message)

    fun formatMessage(message: String): String = ApiAgentLogger.formatApiTo(message)

    fun formatError(exceptionMsg: String): String = ApiAgentLogger.formatApiException(exceptionMsg)

    fun formatAgentCreated(params: String, result: String): String = ApiAgentLogger.formatApiInit(params, result)

    fun formatWarmApi(params: String, result: String): String = ApiAgentLogger.formatWarmApi(params, result)

    fun formatCrash(crashInfo: String): String = ApiAgentLogger.formatFalconCallbackCrash(crashInfo)

    fun formatIdConflict(gid: String, rid: String): String = ApiAgentLogger.formatIdConflict(gid, rid)

    // The agent reports a new rid with a message, without the gid
    fun formatRidUpdate(rid: String, message: String): String =
        String.format("falconApi Callback UpdateRid, Rid=%s, Message=%s", rid, message)
}
