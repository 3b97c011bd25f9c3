package app.checkout

/**
 * Singleton action whose invocation has no effect.
 */
object NoOpAction4 : () -> Unit {
    override fun invoke() = Unit
}
