/*
 * Forwards each q1.r_2 value to a fixed handler and to any callback of the same type found in
 * scope under key y_2.a(). The class also provides itself under that same key.
 */
package v

class a0_2(
	handler: (q1.r_2?) -> Unit,
) : r1.d_2, r1.j_2<(q1.r_2?) -> Unit>, (q1.r_2?) -> Unit {
	private val a: (q1.r_2?) -> Unit = handler
	private var b: ((q1.r_2?) -> Unit)? = null
	private var c: q1.r_2? = null

	override fun G0(scope: r1.k_2) {
		@Suppress("UNCHECKED_CAST")
		val function = scope.u(y_2.a()) as ((q1.r_2?) -> Unit)?
		if (function != b) {
			b = function
		}
	}

	/**
	 * Stores the latest value in c, then calls its own handler before the callback from scope.
	 */
	fun b(coordinates: q1.r_2?) {
		c = coordinates
		a(coordinates)
		b?.invoke(coordinates)
	}

	override val value: (q1.r_2?) -> Unit
		get() = this

	override val key: r1.l_2<(q1.r_2?) -> Unit>
		get() = y_2.a()

	override fun invoke(coordinates: q1.r_2?) {
		b(coordinates)
	}
}
