package app.checkout

/**
 * Singleton action whose invocation has no effect.
 */
object NoOpAction22 : () -> Unit {
    override fun invoke() = Unit
}
