/*
 * An EdgeEffect that releases itself once the distance accumulated through a() goes beyond 1 dp in
 * either direction. Any pull, absorb or release resets the running total to zero.
 */
package v

import android.content.Context
import android.widget.EdgeEffect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.abs

class b0_2(
    context: Context
) : EdgeEffect(context) {
    /**
     * The 1 dp threshold is converted to pixels once, at construction.
     */
    private val a: Float = Density(context).run { 1.dp.toPx() }
    private var b = 0f

    fun a(distance: Float) {
        // With density 2 the threshold is 2 px: calls with 1.5 and then 1.0 give a total of 2.5,
        // which triggers onRelease, and onRelease also resets b to zero.
        b += distance
        if (abs(b) > a) {
            onRelease() // clears EdgeEffect
        }
    }

    override fun onAbsorb(velocity: Int) {
        b = 0f
        super.onAbsorb(velocity)
    }

    override fun onPull(deltaDistance: Float) {
        b = 0f
        super.onPull(deltaDistance)
    }

    override fun onPull(deltaDistance: Float, displacement: Float) {
        b = 0f
        super.onPull(deltaDistance, displacement)
    }

    override fun onRelease() {
        b = 0f
        super.onRelease()
    }
}
