/*
 * Immutable pair of Compose colours for neutral and emphasised borders.
 */
package io.intercom.android.sdk.ui.theme

import androidx.compose.ui.graphics.Color

data class IntercomBorderColors(val neutral: Color, val emphasis: Color)
