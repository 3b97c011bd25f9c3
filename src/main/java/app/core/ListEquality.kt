package app.core

/**
 * Compares both lists element by element at the same positions.
 */
internal fun List<Any?>.elementsEqual(other: List<Any?>): Boolean {
    // The size check first keeps other[index] within bounds.
    if (this.size != other.size) return false
    return this.mapIndexed { index, element -> element == other[index] }.all { it }
}
