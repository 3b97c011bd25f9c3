/*
 * Builds a Size from two ints through toDimension, and tests a Size against Size.UNSPECIFIED.
 */
package view.size

fun sizeOf(width: Int, height: Int) = Size(width.toDimension(), height.toDimension())

fun Size.isUnspecified() = this == Size.UNSPECIFIED
