/*
 * Builds the outlined edit glyph once, on the first read of editIcon, and keeps it in a file-level
 * var so later reads return the same object.
 */
package icons

import c1.f2_2
import c1.p3_2
import c1.q3_2
import c1.r3_2
import g1.c_2
import g1.d_2
import g1.q_2
import o2.h_2

/**
 * Set only by the getter below and never cleared.
 */
private var cachedEditIcon: c_2? = null

// Outlined edit icon, built on first use and cached afterwards.
val i0.a_2.b_2.editIcon: c_2
    get() {
        // Any read after the first returns here without rebuilding.
        if (cachedEditIcon != null) {
            return cachedEditIcon!!
        }
        // The 24.0f values match the 24x24 units of the path coordinates below.
        val builder = c_2.a_2("Outlined.Edit", h_2.k(24.0f), h_2.k(24.0f), 24.0f, 24.0f, 0L, 0, 96, null)
        val fillType = q_2.b()
        val fill = p3_2(f2_2.b.a(), null)
        val strokeCap = q3_2.b.a()
        val strokeJoin = r3_2.b.a()
        // Path commands of the glyph in 24x24 viewport units.
        val path = d_2()
        path.j(14.06f, 9.02f)
        path.i(0.92f, 0.92f)
        path.h(5.92f, 19.0f)
        path.h(5.0f, 19.0f)
        path.n(-0.92f)
        path.i(9.06f, -9.06f)
        path.j(17.66f, 3.0f)
        path.d(-0.25f, 0.0f, -0.51f, 0.1f, -0.7f, 0.29f)
        path.i(-1.83f, 1.83f)
        path.i(3.75f, 3.75f)
        path.i(1.83f, -1.83f)
        path.d(0.39f, -0.39f, 0.39f, -1.02f, 0.0f, -1.41f)
        path.i(-2.34f, -2.34f)
        path.d(-0.2f, -0.2f, -0.45f, -0.29f, -0.71f, -0.29f)
        path.b()
        path.j(14.06f, 6.19f)
        path.h(3.0f, 17.25f)
        path.h(3.0f, 21.0f)
        path.g(3.75f)
        path.h(17.81f, 9.94f)
        path.i(-3.75f, -3.75f)
        path.b()
        // The finished path and the fill and stroke values above are combined, and the result of
        // f() is cached for every later read.
        cachedEditIcon = c_2.a_2.d(builder, path.e(), fillType, "", fill, 1.0f, null, 1.0f, 1.0f, strokeCap, strokeJoin, 1.0f, 0.0f, 0.0f, 0.0f, 14336, null)
            .f()
        return cachedEditIcon!!
    }
