package app.logging

/**
 * Log templates for Debug operations
 */
object DebugLogger {

    // ==================== Debug Process Logs ====================

    fun formatDebugProcess(message: String): String =
        String.format(
            "SDK Debug Process=%s",
            message
        )

    // ==================== Debug Operation Logs ====================

    fun formatDebugOperate(operate: String, config: String): String =
        String.format(
            "SDK Debug Operate=%s Config=%s",
            operate,
            config
        )
}
