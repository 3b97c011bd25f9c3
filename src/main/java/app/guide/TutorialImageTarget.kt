package app.guide

import P3.b_2
import android.graphics.drawable.Drawable
import android.view.View

// Shows the replay button once the tutorial animation has ended.
class TutorialImageTarget(private val fragment: TutorialDialogFragment) : b_2() {
    override fun b(drawable: Drawable) {
        super.b(drawable)
        // If the fragment's view is gone, binding is null and nothing changes.
        fragment.binding?.container?.visibility = View.VISIBLE
    }
}
