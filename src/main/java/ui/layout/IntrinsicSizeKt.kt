package ui.layout

import androidx.compose.ui.Modifier

/**
 * Sets the width of the content from its intrinsic width: the minimum one for
 * [IntrinsicSize.Min], the maximum one for [IntrinsicSize.Max].
 */
fun Modifier.intrinsicWidth(
    intrinsicSize: IntrinsicSize
) = this.then(
    when (intrinsicSize) {
        // The when has no else, so a new IntrinsicSize value will not compile until it is handled
        // here.
        IntrinsicSize.Min -> MinIntrinsicWidthModifier
        IntrinsicSize.Max -> MaxIntrinsicWidthModifier
    }
)
