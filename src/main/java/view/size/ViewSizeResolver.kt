/*
 * Resolves a view's size right away from its layout params and measured size when both sides are
 * usable. Otherwise it suspends until a pre-draw pass yields a size. Each side uses the same rule,
 * and padding is subtracted when subtree is true. The pre-draw listener is removed once a size is
 * found or the coroutine is cancelled.
 */
package view.size

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

interface ViewSizeResolver : SizeProvider {

    val view: View

    val subtree: Boolean

    override suspend fun resolve(): Size {
        // Use the current size if the view is already laid out.
        resolveSize()?.let { return it }
        return suspendCancellableCoroutine<Size> { continuation ->
            val viewTreeObserver = view.viewTreeObserver
            val onPreDrawListener = object : ViewTreeObserver.OnPreDrawListener {

                // Resuming a continuation twice throws, so this flag makes sure resume runs at
                // most once.
                private var isResumed = false

                override fun onPreDraw(): Boolean {
                    (resolveSize() ?: return true).let { size ->
                        removeOnPreDraw(viewTreeObserver, this)
                        if (!isResumed) {
                            this.isResumed = true
                            continuation.resume(size)
                        }
                    }
                    return true
                }
            }
            viewTreeObserver.addOnPreDrawListener(onPreDrawListener)
            // Cancelling removes the listener so it stops firing after the caller is no longer
            // waiting.
            continuation.invokeOnCancellation { removeOnPreDraw(viewTreeObserver, onPreDrawListener) }
        }
    }

    private fun resolveDimension(
            paramSize: Int,
            viewSize: Int,
            padding: Int
    ): Dimension? {
        // Example with padding 20: a param of 300 gives 280. MATCH_PARENT (-1) falls through to a
        // measured 500, which gives 480. A measured 0 returns null, meaning there is no usable
        // size yet.
        return when {
            paramSize == ViewGroup.LayoutParams.WRAP_CONTENT -> Dimension.Undefined
            paramSize - padding > 0 -> (paramSize - padding).toDimension()
            viewSize - padding > 0 -> (viewSize - padding).toDimension()
            else -> null
        }
    }

    private fun resolveHeight(): Dimension? {
        val padding = if (subtree) {
            view.paddingTop + view.paddingBottom
        } else {
            0
        }
        // A view without layout params is treated as MATCH_PARENT, so only its measured height
        // counts.
        return resolveDimension(
                view.layoutParams?.height ?: ViewGroup.LayoutParams.MATCH_PARENT,
                view.height,
                padding)
    }

    private fun resolveWidth(): Dimension? {
        val padding = if (subtree) {
            view.paddingLeft + view.paddingRight
        } else {
            0
        }
        return resolveDimension(
                view.layoutParams?.width ?: ViewGroup.LayoutParams.MATCH_PARENT,
                view.width,
                padding)
    }

    private fun resolveSize(): Size? {
        return Size(resolveWidth() ?: return null,
                resolveHeight() ?: return null
        )
    }

    private fun removeOnPreDraw(
            viewTreeObserver: ViewTreeObserver,
            onPreDrawListener: ViewTreeObserver.OnPreDrawListener
    ) {
        // If the observer captured earlier is no longer alive, the listener is removed through the
        // view's current observer instead.
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.removeOnPreDrawListener(onPreDrawListener)
        } else {
            view.viewTreeObserver.removeOnPreDrawListener(onPreDrawListener)
        }
    }
}
