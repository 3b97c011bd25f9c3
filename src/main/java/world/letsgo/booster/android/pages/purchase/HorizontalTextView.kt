/*
 * Draws one line of text. When the text is wider than the view, two copies separated by a 25 px
 * gap scroll left in a loop. The text width is measured in the constructor and again in setText,
 * and setText also rewinds both offsets to zero. At offset zero, onDraw waits one second before
 * startScroll begins the motion. After that, each frame moves both copies 2 px and invalidates
 * again. The starting flag gates this loop, and resetScroll re-arms it.
 */
package world.letsgo.booster.android.pages.purchase

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView

class HorizontalTextView : AppCompatTextView {
    private var paint: Paint? = null

    private var text: String = ""

    private var textWidth = 0f

    private var scrollOffset = 0f

    private var mirrorOffset = 0f

    private val gap = 25f

    /**
     * While this is false, onDraw paints the current frame but neither schedules nor continues the
     * scrolling.
     */
    var starting: Boolean = false

    /**
     * Set by onDraw, and true only while the measured text is wider than the view.
     */
    var scrolling = false
        private set

    constructor(context: Context) : super(context) {
        initPaint(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initPaint(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        initPaint(context)
    }

    private fun initPaint(context: Context) {
        paint = getPaint()
        paint?.color = textColors.getColorForState(drawableState, 0)

        text = getText().toString()
        if (TextUtils.isEmpty(text)) return

        textWidth = paint?.measureText(text) ?: 0f
        starting = true
    }

    /**
     * Moves the offset off zero to 1, so the next onDraw advances the text instead of scheduling
     * another delay. It also places the second copy one text width plus the gap to the right.
     */
    private fun startScroll(v: HorizontalTextView) {
        v.scrollOffset = 1f
        v.mirrorOffset = -v.textWidth - v.gap
        v.starting = true
        v.invalidate()
    }

    fun resetScroll() {
        starting = true
        invalidate()
    }

    fun setScrollText(newT: String) {
        text = newT
    }

    override fun onDraw(canvas: Canvas) {
        val fm = paint!!.fontMetricsInt
        // Centres the baseline vertically. For example, with height 40, top -30 and bottom 8,
        // textY is (40 - 8 + 30) / 2 = 31.
        val textY = (height - fm.bottom - fm.top) / 2
        if (textWidth <= width) {
            scrolling = false
            canvas.drawText(text, 0f, textY.toFloat(), paint!!)
            return
        } else {
            scrolling = true
            canvas.drawText(text, -scrollOffset, textY.toFloat(), paint!!)
            canvas.drawText(text, -mirrorOffset, textY.toFloat(), paint!!)

            // Do nothing when it is not started
            if (!starting) return

            // Offset zero means the text is rewound. A single delayed start is posted, and
            // clearing starting stops further redraw requests until that start runs.
            if (scrollOffset == 0f) {
                this.postDelayed({
                    this.startScroll(this)
                }, 1000)

                starting = false
                return
            }

            // The distance to translate the canvas
            val translate = 2f
            scrollOffset += translate
            mirrorOffset += translate
            // With textWidth 300, the first copy wraps when its offset reaches 301. It jumps to
            // -350, which draws it at x 350. The second copy is at x 25 at that moment and stays
            // there, so the two copies swap roles.
            if (scrollOffset > textWidth) {
                scrollOffset = -textWidth - translate * gap
                mirrorOffset = -gap
            }
            invalidate()
        }
    }

    override fun setText(text: CharSequence, type: TextView.BufferType) {
        super.setText(text, type)

        this.text = text.toString()
        val textW = getPaint().measureText(text.toString())
        textWidth = textW
        scrollOffset = 0f
        // The second copy starts one text width plus the gap to the right, for example at x 325
        // for 300 px of text.
        mirrorOffset = -textW - gap

        resetScroll()
    }

    override fun setTextColor(color: Int) {
        super.setTextColor(color)

        paint!!.color = color
        resetScroll()
    }

    override fun isFocused(): Boolean {
        return true
    }

    override fun setGravity(gravity: Int) {
        super.setGravity(gravity)
    }
}
