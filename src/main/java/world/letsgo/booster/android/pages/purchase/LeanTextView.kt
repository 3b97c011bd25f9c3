/*
 * Draws TextView content rotated about the view's centre and measures the view as a square. The
 * angle comes from the I0 degrees attribute, or from setDegrees, which triggers a redraw.
 */
package world.letsgo.booster.android.pages.purchase

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import world.letsgo.booster.android.R

class LeanTextView : AppCompatTextView {
    // The angle for lean text
    private var degrees = 0

    /**
     * This constructor reads no attributes, so the angle stays 0 and gravity is left unchanged.
     */
    constructor(context: Context) : super(context, null)

    constructor(context: Context, attrs: AttributeSet) : super(
        context,
        attrs,
        android.R.attr.textViewStyle
    ) {
        // obtain lean text attributes
        gravity = Gravity.CENTER
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.I0)
        // The value is read through getDimensionPixelOffset, so the attribute's dimension,
        // converted to whole pixels, becomes the angle in degrees.
        degrees = typedArray.getDimensionPixelOffset(R.styleable.I0_degrees, 0)
        typedArray.recycle()
    }

    // Set title text lean degree
    fun setDegrees(degree: Int) {
        degrees = degree
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        // The canvas is shifted by the padding before rotating about the centre. Save and restore
        // keep this transform from affecting later drawing.
        canvas.translate(compoundPaddingLeft.toFloat(), extendedPaddingTop.toFloat())
        canvas.rotate(degrees.toFloat(), width / 2f, height / 2f)
        super.onDraw(canvas)
        canvas.restore()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The default text is a rectangle
        setMeasuredDimension(measuredWidth, measuredWidth)
    }

}
