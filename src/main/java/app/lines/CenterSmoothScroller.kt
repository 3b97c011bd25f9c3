/*
 * Smooth scroll that ends with the target view centered. When the target is laid out,
 * onTargetFound measures how far its middle is from the list's middle on the scrolling axis. It
 * then replaces the default action with a decelerating scroll over that distance.
 */
package app.lines

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView

// Smooth scroller that stops with the target view centered in the list.
class CenterSmoothScroller(context: Context) : LinearSmoothScroller(context) {
    /**
     * Subtracts the list's center from the view's center, both as decorated positions. For
     * example, a view starting at 300 and 100 tall has its center at 350, and a list with 0 start
     * padding and 400 of space has its center at 200, so the result is 150. A positive value
     * scrolls forward, a negative one backward.
     */
    fun distanceToCenter(layoutManager: RecyclerView.LayoutManager, view: View, helper: OrientationHelper): Int {
        return helper.getDecoratedStart(view) + helper.getDecoratedMeasurement(view) / 2 -
                (if (layoutManager.clipToPadding) helper.startAfterPadding + helper.totalSpace / 2 else helper.end / 2)
    }

    /**
     * Vertical is checked first, so a layout manager that scrolls both ways is treated as
     * vertical. A manager that scrolls neither way gives null.
     */
    private fun createOrientationHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper? {
        if (layoutManager.canScrollVertically()) return OrientationHelper.createVerticalHelper(layoutManager)
        if (layoutManager.canScrollHorizontally()) return OrientationHelper.createHorizontalHelper(layoutManager)
        return null
    }

    override fun onTargetFound(targetView: View, state: RecyclerView.State, action: RecyclerView.SmoothScroller.Action) {
        val layoutManager = this.layoutManager
        if (layoutManager != null) {
            val helper = createOrientationHelper(layoutManager)!!
            val distanceToCenter = distanceToCenter(layoutManager, targetView, helper)
            val time = calculateTimeForDeceleration(distanceToCenter)
            // If the computed time is zero or less, the action is left unchanged and the default
            // snapping applies.
            if (time > 0)
            if (layoutManager.canScrollVertically())
                action.update(0, distanceToCenter, time, mDecelerateInterpolator) else action.update(distanceToCenter, 0, time, mDecelerateInterpolator)
        }
    }
}
