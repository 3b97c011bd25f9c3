/*
 * Turns Falcon SDK events into log text: deal success and failure callbacks with their state and
 * JSON, state transitions, start and stop results, link info, exceptions, general messages and SDK
 * event callbacks. Every function is a pure wrapper over String.format that returns the string. No
 * state is shared between the functions, and unlike several sibling objects this one has no
 * instance accessor.
 */
package app.logging

/**
 * Log templates for Falcon SDK related operations
 */
object FalconLogger {

    // ==================== Falcon Callback and General Logs ====================

    fun formatDealFailed(state: String, json: String): String =
        String.format(
            "falcon callback onDealFailed State=%s JsonStr=%s",
            state,
            json
        )

    /**
     * The emitted text says onDealSucceed, not onDealSucceeded, so log searches must match that
     * spelling.
     */
    fun formatDealSucceeded(state: String, json: String): String =
        String.format(
            "falcon callback onDealSucceed State=%s JsonStr=%s",
            state,
            json
        )

    fun formatOperateException(operate: String, error: String): String =
        String.format(
            "falcon exception Operate=%s Error=%s",
            operate,
            error
        )

    fun formatGeneralLog(generalLog: String): String =
        String.format(
            "falcon general Log=%s",
            generalLog
        )

    fun formatLinkInfo(linkInfo: String): String =
        String.format(
            "falcon Link Info, info=%s",
            linkInfo
        )

    // ==================== Falcon Lifecycle Logs ====================

    fun formatStartLog(isStartConfig: String, startParameters: String, result: String): String =
        String.format(
            "falcon Start=%s, Parameters=%s, Result:%s",
            isStartConfig,
            startParameters,
            result
        )

    /**
     * The new state comes first: formatStateChanged("Running", "Idle") gives falcon callback
     * onStateChanged CurrentState=Running OldState=Idle.
     */
    fun formatStateChanged(currentState: String, oldState: String): String =
        String.format(
            "falcon callback onStateChanged CurrentState=%s OldState=%s",
            currentState,
            oldState
        )

    /**
     * Uses a colon rather than an equals sign: formatStop("ok") returns falcon stop, Result:ok.
     */
    fun formatStop(result: String): String =
        String.format(
            "falcon stop, Result:%s",
            result
        )

    fun formatEventCallback(classify: String, info: String): String =
        String.format(
            "SDK Event Callback, classify:%s, info:%s",
            classify,
            info
        )
}
