/*
 * Turns optional Dp bounds into pixel constraints, measures the single child within them, and
 * places it at the origin at the child's measured size. measureConstraints does the Dp-to-pixel
 * conversion and runs again in every measure and intrinsic call, so the density at that call
 * decides the pixels. In measure, enforceIncoming chooses between two modes: clamping these bounds
 * into the parent's constraints, or letting the specified bounds override the parent while the
 * unspecified ones inherit it. The intrinsic queries look only at these bounds and never at
 * incoming constraints.
 */
package ui.layout

import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.LayoutModifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.InspectorInfo
import androidx.compose.ui.platform.InspectorValueInfo
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrain
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp

/**
 * Constrains the content to the given minimum and maximum width and height. A bound given as
 * [Dp.Unspecified] is left open; with [enforceIncoming] the incoming constraints take priority.
 */
class IntrinsicSizeModifier(
    val minWidth: Dp = Dp.Unspecified,
    val minHeight: Dp = Dp.Unspecified,
    val maxWidth: Dp = Dp.Unspecified,
    val maxHeight: Dp = Dp.Unspecified,
    val enforceIncoming: Boolean,
    inspectorInfo: InspectorInfo.() -> Unit
) : InspectorValueInfo(inspectorInfo), LayoutModifier {

    /**
     * An unspecified maximum becomes Constraints.Infinity, and a negative one becomes 0. A minimum
     * is clamped into 0..max, and a minimum that lands on Infinity drops to 0, so an infinite
     * minimum is never built. Example at density 2: minWidth 50dp and maxWidth 40dp give 100px and
     * 80px, so the result is a fixed 80px width.
     */
    private fun Density.measureConstraints(): Constraints {
        val maxWidth = if (maxWidth != Dp.Unspecified) {
            maxWidth.coerceAtLeast(0.dp).roundToPx()
        } else {
            Constraints.Infinity
        }
        val maxHeight = if (maxHeight != Dp.Unspecified) {
            maxHeight.coerceAtLeast(0.dp).roundToPx()
        } else {
            Constraints.Infinity
        }
        val minWidth = if (minWidth != Dp.Unspecified) {
            minWidth.roundToPx().coerceAtMost(maxWidth).coerceAtLeast(0).let {
                if (it != Constraints.Infinity) it else 0
            }
        } else {
            0
        }
        val minHeight = if (minHeight != Dp.Unspecified) {
            minHeight.roundToPx().coerceAtMost(maxHeight).coerceAtLeast(0).let {
                if (it != Constraints.Infinity) it else 0
            }
        } else {
            0
        }
        return Constraints(
            minWidth = minWidth,
            maxWidth = maxWidth,
            minHeight = minHeight,
            maxHeight = maxHeight
        )
    }

    override fun MeasureScope.measure(
        measurable: Measurable,
        constraints: Constraints
    ): MeasureResult {
        val wrappedConstraints = measureConstraints()
        // constrain keeps each of these bounds inside the parent's range, so the parent wins any
        // conflict.
        val resolvedConstraints = if (enforceIncoming) {
            constraints.constrain(wrappedConstraints)
        } else {
            // Unspecified bounds fall back to the incoming ones, kept consistent with the specified ones
            Constraints(
                minWidth = if (minWidth != Dp.Unspecified) {
                    wrappedConstraints.minWidth
                } else {
                    // Example at density 1: with a parent minWidth of 200px, maxWidth 100dp and no
                    // minWidth, maxWidth is 100 and minWidth 200 is lowered to 100. The result is
                    // a fixed 100px width, and min never exceeds max.
                    constraints.minWidth.coerceAtMost(wrappedConstraints.maxWidth)
                },
                maxWidth = if (maxWidth != Dp.Unspecified) {
                    wrappedConstraints.maxWidth
                } else {
                    // An unspecified maximum is raised to meet a specified minimum. For example,
                    // minWidth 150dp at density 1 against a parent max of 120px yields 150..150.
                    constraints.maxWidth.coerceAtLeast(wrappedConstraints.minWidth)
                },
                minHeight = if (minHeight != Dp.Unspecified) {
                    wrappedConstraints.minHeight
                } else {
                    constraints.minHeight.coerceAtMost(wrappedConstraints.maxHeight)
                },
                maxHeight = if (maxHeight != Dp.Unspecified) {
                    wrappedConstraints.maxHeight
                } else {
                    constraints.maxHeight.coerceAtLeast(wrappedConstraints.minHeight)
                }
            )
        }
        val placeable = measurable.measure(resolvedConstraints)
        // The layout takes the child's measured size and places the child at the top-left with no
        // offset.
        return layout(placeable.width, placeable.height) {
            placeable.place(0, 0)
        }
    }

    override fun IntrinsicMeasureScope.minIntrinsicWidth(
        measurable: IntrinsicMeasurable,
        height: Int
    ): Int {
        val wrappedConstraints = measureConstraints()
        // When the width is fixed (min equals max), that width is returned without asking the
        // child; otherwise the child's intrinsic is clamped into the bounds. The other three
        // intrinsic queries follow the same pattern on their own axis.
        return if (wrappedConstraints.hasFixedWidth) {
            wrappedConstraints.maxWidth
        } else {
            wrappedConstraints.constrainWidth(measurable.minIntrinsicWidth(height))
        }
    }

    override fun IntrinsicMeasureScope.minIntrinsicHeight(
        measurable: IntrinsicMeasurable,
        width: Int
    ): Int {
        val wrappedConstraints = measureConstraints()
        return if (wrappedConstraints.hasFixedHeight) {
            wrappedConstraints.maxHeight
        } else {
            wrappedConstraints.constrainHeight(measurable.minIntrinsicHeight(width))
        }
    }

    override fun IntrinsicMeasureScope.maxIntrinsicWidth(
        measurable: IntrinsicMeasurable,
        height: Int
    ): Int {
        val wrappedConstraints = measureConstraints()
        return if (wrappedConstraints.hasFixedWidth) {
            wrappedConstraints.maxWidth
        } else {
            wrappedConstraints.constrainWidth(measurable.maxIntrinsicWidth(height))
        }
    }

    override fun IntrinsicMeasureScope.maxIntrinsicHeight(
        measurable: IntrinsicMeasurable,
        width: Int
    ): Int {
        val wrappedConstraints = measureConstraints()
        return if (wrappedConstraints.hasFixedHeight) {
            wrappedConstraints.maxHeight
        } else {
            wrappedConstraints.constrainHeight(measurable.maxIntrinsicHeight(width))
        }
    }

    /**
     * Equality covers the four bounds and enforceIncoming; the inspector info plays no part.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is IntrinsicSizeModifier) return false

        return minWidth == other.minWidth &&
            minHeight == other.minHeight &&
            maxWidth == other.maxWidth &&
            maxHeight == other.maxHeight &&
            enforceIncoming == other.enforceIncoming
    }

    override fun hashCode(): Int {
        var result = minWidth.hashCode()
        result = 31 * result + minHeight.hashCode()
        result = 31 * result + maxWidth.hashCode()
        result = 31 * result + maxHeight.hashCode()
        result = 31 * result
        return result
    }
}
