/*
 * Sizes and draws a text view to the exact bounding box of its glyphs, leaving out padding and the
 * font's spare space above and below. onMeasure fills a reused Rect with the text bounds and sets
 * the measured size from it; onDraw reads that Rect, so nothing is drawn before a measure pass.
 */
package world.letsgo.booster.android.pages.home.faq

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Draws exact text bounds without any padding
 */
class NoPaddingTextView : AppCompatTextView {
    constructor(context: Context?) : super(context!!)
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context!!, attrs, defStyle)

    private var textBounds: Rect? = null
    override fun onDraw(canvas: Canvas) {
        val text = text.toString()
        val paddingLeft = textBounds?.left
        val paddingTop = textBounds?.top
        val textPaint = this.paint
        textPaint.color = currentTextColor
        if (paddingLeft != null && paddingTop != null) {
            // Shifting by the negated corner puts the box at the origin: with left 2 and top -30
            // the baseline lands at y 30, x -2.
            canvas.drawText(text, -paddingLeft.toFloat(), -paddingTop.toFloat(), textPaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val bounds = textBounds ?: Rect().also { textBounds = it }
        paint.getTextBounds(text.toString(), 0, text.length, bounds)
        setMeasuredDimension(bounds.width(), bounds.height())
    }

}
