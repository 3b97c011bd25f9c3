package app.checkout

/**
 * Wraps any () -> Unit; invoking it runs the wrapped action once.
 */
class DelegatingAction(private val action: () -> Unit) : () -> Unit {
    override fun invoke() {
        // Just delegate to the real implementation
        action()
    }
}
