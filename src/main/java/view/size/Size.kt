package view.size

/**
 * Equality and hashing compare both Dimension values, which Px and Undefined support by value.
 */
data class Size(val width: Dimension, val height: Dimension) {

    companion object {
        /** A size whose width and height are both undefined. */
        @JvmField val UNSPECIFIED = Size(Dimension.Undefined, Dimension.Undefined)
    }
}
