package app.format

import app.logging.AppLogger

/**
 * General log lines for the log file, under the names the callers of this version use. Each one
 * gives the same line as the matching AppLogger template.
 */
object LogFormatter2 {

    val instance: LogFormatter2
        get() = this

    // "general Operate: ..."
    fun format(message: String): String = AppLogger.formatGeneralOperate(message)

    // An operation and the message of the exception it caught
    fun format(operate: String, exceptionMsg: String): String = AppLogger.formatTryCatch(operate, exceptionMsg)

    fun formatWithTag(operate: String, exceptionMsg: String): String = AppLogger.formatTryCatch(operate, exceptionMsg)

    // A third-party SDK, the option called on it and its result
    fun formatWithTag(sdk: String, option: String, result: String): String =
        AppLogger.formatThirdPartySdk(sdk, option, result)

    fun formatTagged(operate: String, exceptionMsg: String): String = AppLogger.formatTryCatch(operate, exceptionMsg)

    fun formatAction(operate: String, exceptionMsg: String): String = AppLogger.formatTryCatch(operate, exceptionMsg)

    fun formatMessage(error: String): String = AppLogger.formatAppError(error)

    fun formatMessage(operate: String, exceptionMsg: String): String = AppLogger.formatTryCatch(operate, exceptionMsg)

    fun formatError(error: String): String = AppLogger.formatAppError(error)

    fun formatRemoteConfig(sdk: String, option: String, result: String): String =
        AppLogger.formatThirdPartySdk(sdk, option, result)

    // A line the web page wrote to its console
    fun formatConsole(message: String): String = AppLogger.formatGeneralOperate(message)
}
