/*
 * Draws a divider drawable below and to the right of each visible grid item and reserves matching
 * space around items, leaving no space after the last row and last column. onDraw runs
 * drawVertical and then drawHorizontal over the attached children, and getItemOffsets sets each
 * item's right and bottom insets. isLastRow and isLastColumn decide those edges from the adapter
 * position, the span count and the item count. Their rules differ for a GridLayoutManager and for
 * a vertical or horizontal StaggeredGridLayoutManager, and with any other layout manager neither
 * test is true. If the drawable cannot be loaded, every size is 0 and nothing is drawn.
 */
package app.device.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import world.letsgo.booster.android.R

/**
 * -----------------------------------------------------------------------
 * describe: 网格分割线
 * -----------------------------------------------------------------------
 */
class GridDividerDecoration(context: Context) : RecyclerView.ItemDecoration() {

    /**
     * Loaded once in init and may be null. Every use goes through a null check with a size of 0 as
     * the fallback.
     */
    private var divider: Drawable?

    init {
        divider = ContextCompat.getDrawable(context, R.drawable.W)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        drawVertical(c, parent)
        drawHorizontal(c, parent)
    }

    /**
     * Returns -1 for layout managers that are not grids. isLastRow and isLastColumn use the span
     * only inside their grid branches, so -1 never reaches a modulo.
     */
    private fun getSpanCount(parent: RecyclerView): Int {
        var spanCount = -1
        val layoutManager = parent.layoutManager
        if (layoutManager is GridLayoutManager) {
            spanCount = layoutManager.spanCount
        } else if (layoutManager is StaggeredGridLayoutManager) {
            spanCount = layoutManager.spanCount
        }
        return spanCount
    }

    private fun drawVertical(c: Canvas, parent: RecyclerView) {
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child: View = parent.getChildAt(i)
            val params: RecyclerView.LayoutParams =
                child.layoutParams as RecyclerView.LayoutParams
            var left: Int = child.getLeft() - params.leftMargin
            // The strip runs from the child's left margin edge to past its right margin by the
            // divider width, so it also covers the corner where it meets the vertical divider
            // drawn by drawHorizontal.
            var right: Int = child.getRight() + params.rightMargin + (divider?.intrinsicWidth ?: 0)
            val top: Int = child.getBottom() + params.bottomMargin
            var bottom: Int = top + (divider?.intrinsicHeight ?: 0)

            // 最后一行不绘制底部
            val spanCount = getSpanCount(parent)
            if (isLastRow(
                    parent,
                    parent.getChildAdapterPosition(child),
                    spanCount,
                    parent.adapter?.itemCount ?: 0
                )
            ) {
                // Setting bottom equal to top gives empty bounds, so nothing shows below last-row
                // items.
                bottom = top
            }
            divider?.setBounds(left, top, right, bottom)
            divider?.draw(c)
        }
    }

    private fun drawHorizontal(c: Canvas, parent: RecyclerView) {
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child: View = parent.getChildAt(i)
            val params: RecyclerView.LayoutParams =
                child.layoutParams as RecyclerView.LayoutParams
            val top: Int = child.getTop() - params.topMargin
            val bottom: Int = child.getBottom() + params.bottomMargin
            // Vertical strips are drawn for every child, last column included; only the offsets
            // leave out the last column.
            val left: Int = child.getRight() + params.rightMargin
            val right: Int = left + (divider?.intrinsicWidth ?: 0)
            divider?.setBounds(left, top, right, bottom)
            divider?.draw(c)
        }
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        val spanCount: Int = getSpanCount(parent)
        var childCount: Int = parent.adapter?.itemCount ?: 0
        val itemPosition: Int = parent.getChildAdapterPosition(view)
        // bottom holds the divider width and becomes the right inset below, and right holds the
        // height and becomes the bottom inset.
        var bottom: Int = divider?.intrinsicWidth ?: 0
        var right: Int = divider?.intrinsicHeight ?: 0

        // 如果是最后一列，则不需要绘制右边
        bottom =
            if (isLastColumn(parent, itemPosition, spanCount, childCount)) 0 else bottom
        // 如果是最后一行，则不需要绘制底部
        right =
            if (isLastRow(parent, itemPosition, spanCount, childCount)) 0 else right
        // Example with a GridLayoutManager of 3 spans and 7 items: position 2 gets no right inset,
        // position 6 gets a right inset but no bottom inset, and position 4 gets both.
        outRect.set(0, 0, bottom, right)
    }

    private fun isLastColumn(
        parent: RecyclerView,
        pos: Int,
        spanCount: Int,
        childCount: Int,
    ): Boolean {
        val layoutManager = parent.layoutManager
        if (layoutManager is GridLayoutManager) {
            // Each item counts as one span, so with 3 spans positions 2, 5 and 8 are last in their
            // row.
            if ((pos + 1) % spanCount == 0) {
                return true
            }
        } else if (layoutManager is StaggeredGridLayoutManager) {
            // A vertical staggered grid uses the same modulo test. A horizontal one treats the
            // trailing block of items as the last column.
            if (layoutManager.orientation == StaggeredGridLayoutManager.VERTICAL) {
                if ((pos + 1) % spanCount == 0) {
                    return true
                }
            } else {
                // Positions from childCount minus the remainder (or the span, when no remainder) onward count as last.
                if (pos >= childCount - (if (childCount % spanCount == 0) spanCount else childCount % spanCount)) {
                    return true
                }
            }
        }
        return false
    }

    private fun isLastRow(
        parent: RecyclerView,
        pos: Int,
        spanCount: Int,
        childCount: Int,
    ): Boolean {
        val layoutManager = parent.layoutManager
        if (layoutManager is GridLayoutManager) {
            val remainder = childCount % spanCount
            // The last row starts at the item count minus the remainder, or minus a full span when
            // the items fill the rows evenly. With 3 spans, 10 items start it at 9 and 9 items
            // start it at 6.
            if (pos >= if (remainder == 0) childCount - spanCount else childCount - remainder) {
                return true
            }
        } else if (layoutManager is StaggeredGridLayoutManager) {
            if (layoutManager.orientation == StaggeredGridLayoutManager.VERTICAL) {
                if (pos >= childCount - (if (childCount % spanCount == 0) spanCount else childCount % spanCount)) {
                    return true
                }
            } else {
                // In a horizontal staggered grid every spanCount-th position counts as last row;
                // with 2 spans these are positions 1, 3, 5 and so on.
                return (pos + 1) % spanCount == 0
            }
        }
        return false
    }

    companion object {
        private val ATTRS =
            intArrayOf(android.R.attr.listDivider)
    }
}
