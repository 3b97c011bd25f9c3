/*
 * Spins an image without end and never consumes touch events. startRotation builds an infinite,
 * linear ObjectAnimator over one full turn ending at the last recorded angle, and its update
 * listener stores each angle in the rotation field, so a later start resumes where the previous
 * spin stopped. stopRotation cancels the animator and detaches its listeners.
 */
package world.letsgo.booster.android.pages.home

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.abs

/**
 * 持续旋转且不响应触摸的图片
 */
class HomeImageView : AppCompatImageView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    private var rotator: ObjectAnimator? = null
    private var rotation = 0f

    private fun updateRotation(animation: ValueAnimator) {
        rotation = animation.animatedValue as Float
    }

    fun stopRotation() {
        rotator?.cancel()
        rotator?.removeAllListeners()
        clearAnimation()
    }

    fun startRotation(duration: Long) {
        // Example: a stored angle of -400 becomes -40, so the new turn runs from -400 to -40
        // degrees.
        if (abs(rotation) / 360 > 1) {
            rotation += 360
        }
        val rotator = ObjectAnimator.ofFloat(this, "Rotation", rotation - 360, rotation)
        rotator.duration = duration
        rotator.repeatMode = ValueAnimator.RESTART
        rotator.repeatCount = ValueAnimator.INFINITE
        rotator.interpolator = LinearInterpolator()
        rotator.addUpdateListener {
            updateRotation(it)
        }
        rotator.start()
        this.rotator = rotator
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }
}
