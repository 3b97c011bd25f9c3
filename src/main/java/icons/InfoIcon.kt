/*
 * Builds the outlined info glyph once, on the first read of infoIcon, and keeps it in a file-level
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
private var cachedInfoIcon: c_2? = null

// Outlined info icon, built on first use and cached afterwards.
val i0.a_2.b_2.infoIcon: c_2
    get() {
        // Any read after the first returns here without rebuilding.
        if (cachedInfoIcon != null) {
            return cachedInfoIcon!!
        }
        // The 24.0f values match the 24x24 units of the path coordinates below.
        val builder = c_2.a_2("Outlined.Info", h_2.k(24.0f), h_2.k(24.0f), 24.0f, 24.0f, 0L, 0, 96, null)
        val fillType = q_2.b()
        val fill = p3_2(f2_2.b.a(), null)
        val strokeCap = q3_2.b.a()
        val strokeJoin = r3_2.b.a()
        // Path commands of the glyph in 24x24 viewport units.
        val path = d_2()
        path.j(11.0f, 7.0f)
        path.g(2.0f)
        path.n(2.0f)
        path.g(-2.0f)
        path.b()
        path.j(11.0f, 11.0f)
        path.g(2.0f)
        path.n(6.0f)
        path.g(-2.0f)
        path.b()
        path.j(12.0f, 2.0f)
        path.c(6.48f, 2.0f, 2.0f, 6.48f, 2.0f, 12.0f)
        path.l(4.48f, 10.0f, 10.0f, 10.0f)
        path.l(10.0f, -4.48f, 10.0f, -10.0f)
        path.k(17.52f, 2.0f, 12.0f, 2.0f)
        path.b()
        path.j(12.0f, 20.0f)
        path.d(-4.41f, 0.0f, -8.0f, -3.59f, -8.0f, -8.0f)
        path.l(3.59f, -8.0f, 8.0f, -8.0f)
        path.l(8.0f, 3.59f, 8.0f, 8.0f)
        path.l(-3.59f, 8.0f, -8.0f, 8.0f)
        path.b()
        // The finished path and the fill and stroke values above are combined, and the result of
        // f() is cached for every later read.
        cachedInfoIcon = c_2.a_2.d(builder, path.e(), fillType, "", fill, 1.0f, null, 1.0f, 1.0f, strokeCap, strokeJoin, 1.0f, 0.0f, 0.0f, 0.0f, 14336, null)
            .f()
        return cachedInfoIcon!!
    }
