/*
 * Error callback that discards every throwable it receives and logs nothing.
 */
package home

internal object IgnoreErrorHandler : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {}
}
