/*
 * Stateless singleton function that returns null on every call; FlowCombine passes it to
 * combineInternal as the array factory.
 */
package app.flow.combine

object NullSupplier : () -> Nothing? {
    override fun invoke(): Nothing? {
        return null
    }
}
