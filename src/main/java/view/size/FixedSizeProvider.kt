/*
 * SizeProvider that always returns the size given at construction. Two providers are equal when
 * their sizes are equal.
 */
package view.size

class FixedSizeProvider(val size: Size) : SizeProvider {
    override suspend fun resolve() = size

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is FixedSizeProvider && size == other.size
    }

    override fun hashCode() = size.hashCode()
}
