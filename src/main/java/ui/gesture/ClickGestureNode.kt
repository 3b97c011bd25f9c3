/*
 * Tracks one stylus or eraser pointer from its down event, and calls onLongPress only if the
 * pointer moves past the distance check before the wait loop gives up. After that it applies a()
 * to the rest of that pointer's changes. The handler stored in pointerInputNode does this work; U0
 * and B0 delegate to it, and Q0 keeps pressed up to date for the handler to read.
 */
package ui.gesture

import B0.e_2
import B0.s_2
import B0.u_2
import C.b
import C.d
import C.e
import Q0.B_2
import Q0.O_2
import Q0.U_2
import Q0.q_2
import W0.D0_2
import W0.l_2
import W0.n_2
import androidx.compose.foundation.text.handwriting.a_2
import androidx.compose.ui.focus.o_2
import androidx.compose.ui.input.pointer.PointerInputEventHandler

open class ClickGestureNode(
    var onLongPress: () -> Unit,
) : n_2(), D0_2, e_2, s_2 {

    private val pointerInputNode = k2(
        U_2.a(PointerInputEventHandler {
            d {
                val down = e(true, Q0.s_2.Initial)
                // Only stylus and eraser pointers start the gesture.
                if (down.n() != O_2.c() && down.n() != O_2.a()) {
                    return@d
                }
                // Bounds are half-open: for a width of 100, x from 0 up to just under 100 is
                // inside, and x = 100 is outside.
                val isInBounds = down.h().x >= 0f && down.h().x < a().width &&
                    down.h().y >= 0f && down.h().y < a().height
                // The loop reads events on the Initial pass when the node is pressed or the down
                // is inside the bounds, and on the Main pass otherwise.
                val eventPass = if (pressed || isInBounds) Q0.s_2.Initial else Q0.s_2.Main
                // Wait until the pointer moves past the slop before the timeout runs out.
                var dragChange: B_2?
                while (true) {
                    val event = I0(eventPass)
                    val change = event.c().firstOrNull { !it.p() && it.f() == down.f() && it.i() }
                    // dragChange stays null in three cases: no matching change for the down's
                    // pointer, the o() difference reaching viewConfiguration.c(), or event.b()
                    // being true.
                    if (change == null || change.o() - down.o() >= viewConfiguration.c() || event.b()) {
                        dragChange = null
                        break
                    }
                    if (change.h().p(down.h()).k() > viewConfiguration.d()) {
                        dragChange = change
                        break
                    }
                }
                if (dragChange == null) {
                    return@d
                }

                // The o_2.a call before the callback happens only when pressed is false.
                if (!pressed) {
                    o_2.a(this@ClickGestureNode)
                }
                onLongPress()
                dragChange.a()
                // Consume the rest of the gesture while the pointer stays down.
                while (true) {
                    val upEvent = I0(Q0.s_2.Initial)
                    val change = upEvent.c().firstOrNull { !it.p() && it.f() == down.f() && it.i() } ?: break
                    change.a()
                }
            }
        }))

    override fun U0() {
        pointerInputNode.U0()
    }

    override fun B0(
        pointerEvent: q_2,
        pass: Q0.s_2,
        bounds: Long,
    ) = pointerInputNode.B0(pointerEvent, pass, bounds)

    override fun F0(): Long = a_2.a().a(l_2.l(this))

    override fun Q0(state: u_2) {
        pressed = state.a()
    }

    /**
     * Starts false, so until Q0 runs, the pass choice depends only on bounds.
     */
    private var pressed: kotlin.Boolean = false
}
