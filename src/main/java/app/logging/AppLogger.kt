/*
 * Produces message text for general app events: errors, caught exceptions, the start-up summary of
 * OS, version and language, third-party SDK results, free-form operations and the currently active
 * view. Each function returns a formatted string and keeps no state.
 */
package app.logging

/**
 * Log templates for general application operations and errors
 */
object AppLogger {

    val instance: AppLogger
        get() = this

    // ==================== App Error Logs ====================

    fun formatAppError(error: String): String =
        String.format(
            "App Error=%s",
            error
        )

    /**
     * Pairs the attempted operation with its exception message; formatTryCatch("loadConfig",
     * "timeout") returns App Try=loadConfig catch Exception=timeout.
     */
    fun formatTryCatch(operate: String, exceptionMsg: String): String =
        String.format(
            "App Try=%s catch Exception=%s",
            operate,
            exceptionMsg
        )

    // ==================== App Lifecycle Logs ====================

    fun formatAppStart(os: String, versionName: String, language: String): String =
        String.format(
            "App Start: OS=%s VersionName=%s Language=%s",
            os,
            versionName,
            language
        )

    // ==================== Third Party SDK Logs ====================

    fun formatThirdPartySdk(sdk: String, option: String, result: String): String =
        String.format(
            "App Third_Party SDK=%s Option=%s Result=%s",
            sdk,
            option,
            result
        )

    // ==================== General Operation Logs ====================

    fun formatGeneralOperate(log: String): String =
        String.format(
            "general Operate: %s",
            log
        )

    /**
     * Unlike the other templates here, this one puts spaces around the equals sign; viewName
     * "Home" gives Current Active View = Home.
     */
    fun formatActiveView(viewName: String): String =
        String.format(
            "Current Active View = %s",
            viewName
        )
}
