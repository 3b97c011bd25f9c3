/*
 * Builds service log lines for general operations, and for an attempted operation together with
 * the exception it raised. Each call just returns the formatted text.
 */
package app.logging

/**
 * Log templates for Service-related operations
 */
object ServiceLogger {

    val instance: ServiceLogger
        get() = this

    // ==================== Service Operation Logs ====================

    fun formatServiceOperate(message: String): String =
        String.format(
            "Service General Operate: %s",
            message
        )

    fun formatServiceTry(operation: String, exception: String): String =
        String.format(
            "Service Try=%s Exception=%s",
            operation,
            exception
        )
}
