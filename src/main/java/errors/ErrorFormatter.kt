package errors

import world.letsgo.booster.android.exception.APIResponseException
import world.letsgo.booster.android.exception.BaseException

/**
 * Turns a Throwable into the one-line text that goes into the "Result" of the error events.
 */
object ErrorFormatter {

    /** The message of the error, led by its code when it carries one. */
    fun format(error: Throwable): String {
        val message = error.message ?: error.javaClass.simpleName
        return when (error) {
            is APIResponseException -> "${error.code}(${error.errorCode ?: ""}): $message"
            is BaseException -> "${error.code}: $message"
            else -> message
        }
    }

    /** As format, with the class of the error in front, and the first cause after it. */
    fun decorateThrowable(error: Throwable): String {
        val cause = error.cause
        val text = error.javaClass.simpleName + " " + format(error)
        return if (cause == null || cause === error) text else text + " <- " + format(cause)
    }
}
