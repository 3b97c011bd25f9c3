/*
 * Resolves to a square whose sides equal the larger of the display's pixel width and height, so
 * the result does not change with orientation.
 */
package view.size

import android.content.Context
import kotlin.math.max

class ScreenSizeProvider(private val context: Context) : SizeProvider {

    override suspend fun resolve(): Size {
        val displayMetrics = context.resources.displayMetrics
        // For a 1080×2400 display, both sides become 2400.
        val size = max(displayMetrics.widthPixels, displayMetrics.heightPixels).toDimension()
        return Size(size, size)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is ScreenSizeProvider && context == other.context
    }

    override fun hashCode() = context.hashCode()
}
