/*
 * One side of a size, either a positive pixel count or undefined. Px compares and hashes by its
 * pixel value alone, so two Px of equal width are interchangeable as keys.
 */
package view.size

sealed class Dimension {

    class Px(val px: Int) : Dimension() {

        init {
            require(px > 0) { "px must be > 0." }
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            return other is Px && px == other.px
        }

        override fun hashCode() = px

        override fun toString() = px.toString()
    }

    object Undefined : Dimension() {
        override fun toString() = "Dimension.Undefined"
    }
}
