/*
 * Formats messages for payment SDK exceptions, operations and results, each tagged with the
 * payment SDK name passed as payName. The functions only build and return strings.
 */
package app.logging

/**
 * Log templates for Payment SDK related operations
 */
object PayLogger {

    val instance: PayLogger
        get() = this

    // ==================== Pay SDK Exception Logs ====================

    fun formatPayException(payName: String, exception: String): String =
        String.format(
            "App Pay SDK=%s Exception=%s",
            payName,
            exception
        )

    // ==================== Pay SDK Operation Logs ====================

    fun formatPayOperate(payName: String, Operate: String): String =
        String.format(
            "App Pay SDK=%s Operate=%s",
            payName,
            Operate
        )

    /**
     * formatPayResult("card", "success") gives App Pay Result SDK=card Result=success. The word
     * Result before SDK sets these lines apart from operation and exception lines.
     */
    fun formatPayResult(payName: String, result: String): String =
        String.format(
            "App Pay Result SDK=%s Result=%s",
            payName,
            result
        )
}
