/*
 * Reports false from a(). Its b creates a platform Magnifier on the given view and wraps it in
 * a_2, without using style, density or initialZoom.
 */
package v

import android.view.View
import android.widget.Magnifier

object a1_2 : u0_2 {
    private val c = false

    override fun a(): Boolean = c

    override fun b(
        style: k0_2,
        view: View,
        density: o2.e_2,
        initialZoom: Float,
    ): a_2 {
        val android = Magnifier(view)
        return a_2(android)
    }

    open class a_2(magnifier: Magnifier) : t0_2 {
        private val a: Magnifier = magnifier

        override fun b(sourceCenter: Long, magnifierCenter: Long, zoom: Float) {
            // Only sourceCenter reaches show, split into its two coordinates by b1.f_2.o and p.
            a.show(b1.f_2.o(sourceCenter), b1.f_2.p(sourceCenter))
        }

        override fun c() = a.update()

        override fun dismiss() = a.dismiss()

        /**
         * Packs the magnifier's current width and height into a single Long through o2.q_2.a.
         */
        override fun a(): Long = o2.q_2.a(a.width, a.height)

        fun d(): Magnifier = a
    }
}
