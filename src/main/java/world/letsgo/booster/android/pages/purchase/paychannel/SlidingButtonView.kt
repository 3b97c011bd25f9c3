/*
 * Acts as a swipe-to-reveal button built on a horizontal scroll row. Dragging slides the row, and
 * on release it snaps either fully open or back to zero. The reveal range is the width of the
 * child R.id.O, which is found on the first measure and stored in maxScroll on each changed
 * layout. A SwipeListener hears every down or move and every snap to open, and close lets callers
 * shut an open row.
 */
package world.letsgo.booster.android.pages.purchase.paychannel

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.TextView
import world.letsgo.booster.android.R

class SlidingButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : HorizontalScrollView(context, attrs, defStyleAttr) {
    var maxScroll: Int = 0
    private var listener: SwipeListener? = null
    private var opened: Boolean = false
    private var viewFound: Boolean = false
    /**
     * When this is false, every touch is consumed without scrolling the row or notifying the
     * listener.
     */
    var canTouch: Boolean = true
    private var contentView: TextView? = null

    init {
        overScrollMode = OVER_SCROLL_NEVER
    }

    /** Decide open/close when finger up */
    private fun settle() {
        // Half of maxScroll is the threshold: with maxScroll 160, scrollX 80 opens the row and
        // scrollX 79 closes it.
        if (scrollX >= maxScroll / 2) {
            smoothScrollTo(maxScroll, 0)
            opened = true
            listener?.onOpened(this)
        } else {
            smoothScrollTo(0, 0)
            opened = false
        }
    }

    /** Closes the button if it is open */
    fun close() {
        if (!opened) return
        smoothScrollTo(0, 0)
        opened = false
    }

    fun setSlidingButtonListener(listener: SwipeListener?) {
        this.listener = listener
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // A changed layout returns the row to the closed scroll position and re-reads the range.
        if (changed) {
            scrollTo(0, 0)
            // The width of the content view is the scroll range
            maxScroll = contentView?.width ?: 0
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The lookup runs only once, and later measures reuse the cached view. The view stays null
        // if no R.id.O child exists, which leaves maxScroll at 0.
        if (!viewFound) {
            contentView = findViewById(R.id.O)
            viewFound = true
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Disable scrolling
        if (!canTouch) return true

        when (ev.action) {
            // Down and move events notify the listener, then fall through to the superclass so the
            // row follows the finger.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                listener?.onTouchDown(this)
            }

            // Returning here keeps the up or cancel event from HorizontalScrollView, so settle's
            // smooth scroll alone decides where the row ends.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                settle()
                return true
            }
        }

        return super.onTouchEvent(ev)
    }

    interface SwipeListener {
        fun onTouchDown(view: SlidingButtonView)
        fun onOpened(view: View)
    }
}
