package ui.layout

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.HorizontalAlignmentLine
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.NoInspectorInfo
import androidx.compose.ui.platform.isDebugInspectorInfoEnabled
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import kotlin.math.max

/**
 * Pads the content so that [alignmentLine] lies [firstPadding] from the start of the layout and
 * [secondPadding] from its end, along the axis the line is measured in. A side given as
 * [Dp.Unspecified] gets no padding.
 */
fun Modifier.paddingFrom(
    alignmentLine: AlignmentLine,
    firstPadding: Dp = Dp.Unspecified,
    secondPadding: Dp = Dp.Unspecified
): Modifier = this.then(
    PaddingFromAlignmentModifier(
        alignmentLine = alignmentLine,
        before = firstPadding,
        after = secondPadding,
        inspectorInfo = if (isDebugInspectorInfoEnabled) {
            { throw NullPointerException() }
        } else {
            NoInspectorInfo
        }
    )
)

/**
 * Pads the content so that its first baseline lies [top] below the top edge and its last
 * baseline lies [bottom] above the bottom edge. A side given as [Dp.Unspecified] is skipped.
 */
fun Modifier.paddingFromBaseline(
    top: Dp,
    bottom: Dp
): Modifier {
    var modifier = this
    // Each side becomes its own paddingFrom, so an Unspecified side adds no modifier at all.
    if (bottom != Dp.Unspecified) {
        modifier = modifier.then(
            Modifier.paddingFrom(
                alignmentLine = LastBaseline,
                secondPadding = bottom
            )
        )
    }
    if (top != Dp.Unspecified) {
        modifier = modifier.then(
            Modifier.paddingFrom(
                alignmentLine = FirstBaseline,
                firstPadding = top
            )
        )
    }
    return modifier
}

/**
 * Measures the content and pads it along the axis of [alignmentLine] so that the line keeps
 * [before] from the start and [after] from the end, within [constraints].
 */
internal fun MeasureScope.measureAndPlace(
    alignmentLine: AlignmentLine,
    before: Dp,
    after: Dp,
    measurable: Measurable,
    constraints: Constraints
): MeasureResult {
    // Measure the child with the minimum along the line's axis released
    val placeable = measurable.measure(
        if (alignmentLine.isLineAlignment) {
            constraints.copy(minHeight = 0)
        } else {
            constraints.copy(minWidth = 0)
        }
    )
    // A line the child does not provide counts as position 0
    val linePosition = placeable[alignmentLine].let { if (it != Int.MIN_VALUE) it else 0 }
    val axis = if (alignmentLine.isLineAlignment) placeable.height else placeable.width
    val axisMax = if (alignmentLine.isLineAlignment) constraints.maxHeight else constraints.maxWidth
    // Padding is the wanted distance minus where the line already sits, e.g. 24px wanted with the
    // line at 10 gives 14. It never goes negative and never grows past the room left under the
    // maximum.
    val beforePadding = ((if (before != Dp.Unspecified) before.roundToPx() else 0) - linePosition)
        .coerceIn(0, axisMax - axis)
    val afterPadding = ((if (after != Dp.Unspecified) after.roundToPx() else 0) - axis + linePosition)
        .coerceIn(0, axisMax - axis - beforePadding)
    val width = if (alignmentLine.isLineAlignment) {
        placeable.width
    } else {
        // The child was measured with its minimum released, so the incoming minimum is applied
        // again here to the padded size.
        max(placeable.width + beforePadding + afterPadding, constraints.minWidth)
    }
    val height = if (alignmentLine.isLineAlignment) {
        max(placeable.height + beforePadding + afterPadding, constraints.minHeight)
    } else {
        placeable.height
    }
    return layout(width, height) {
        // Without a [before] padding the child is pushed to the far side, keeping [after]
        val x = if (alignmentLine.isLineAlignment) {
            0
        } else {
            if (before != Dp.Unspecified) {
                beforePadding
            } else {
                width - afterPadding - placeable.width
            }
        }
        val y = if (!alignmentLine.isLineAlignment) {
            0
        } else {
            if (before != Dp.Unspecified) {
                beforePadding
            } else {
                height - afterPadding - placeable.height
            }
        }
        placeable.place(x, y)
    }
}

// A horizontal line has a y position, so its padding goes along the vertical axis
internal val AlignmentLine.isLineAlignment: Boolean
    get() = this is HorizontalAlignmentLine
