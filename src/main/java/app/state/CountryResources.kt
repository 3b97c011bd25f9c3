/*
 * Maps a short lowercase country code to a display name and to a flag drawable id, each through
 * its own when table over the same codes. getCountryName resolves a string resource through the
 * application instance and returns it as plain text. getCountryFlag returns the drawable id
 * without loading anything. Neither method throws on an unknown code: each falls back to a fixed
 * resource, so callers can pass any string and still get something to show. Adding a country means
 * adding a branch to both tables so that a name and a flag stay paired.
 */
package app.state

import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication

/**
 * Stateless singleton with no cache, so each call resolves the resource again. getCountryName
 * therefore returns text for whatever configuration the application's resources hold at that
 * moment, and it follows a locale change without any extra step.
 */
object CountryResources {
	/**
	 * Get the country name
	 *
	 * @param country the country code
	 * @return The country name
	 */
	fun getCountryName(country: String): String {
		// The application instance serves as the context, so no Activity is needed and the call
		// works from non-UI code as long as LetsApplication.instance is set. The else branch reads
		// the same instance directly rather than through this local.
		val context = LetsApplication.instance
		// Matching is exact and case-sensitive. "jp" yields the text of R.string.O2, while "JP", "
		// jp" or an empty string all reach else and yield R.string.P5. toString() turns the
		// CharSequence from getText into a String, dropping any styling spans the resource had.
		return when (country) {
			"ae" -> context.getText(R.string.m).toString()
			"af" -> context.getText(R.string.n).toString()
			"ar" -> context.getText(R.string.q).toString()
			"at" -> context.getText(R.string.r).toString()
			"au" -> context.getText(R.string.s).toString()
			"az" -> context.getText(R.string.t).toString()
			"bd" -> context.getText(R.string.u).toString()
			"be" -> context.getText(R.string.v).toString()
			"bh" -> context.getText(R.string.w).toString()
			"br" -> context.getText(R.string.x).toString()
			"by" -> context.getText(R.string.A).toString()
			"ca" -> context.getText(R.string.B).toString()
			"ch" -> context.getText(R.string.C).toString()
			"cl" -> context.getText(R.string.D).toString()
			"cn" -> context.getText(R.string.E).toString()
			"cr" -> context.getText(R.string.G).toString()
			"cu" -> context.getText(R.string.H).toString()
			"cz" -> context.getText(R.string.I).toString()
			"de" -> context.getText(R.string.K).toString()
			"dk" -> context.getText(R.string.V1).toString()
			"ec" -> context.getText(R.string.a2).toString()
			"er" -> context.getText(R.string.c2).toString()
			"es" -> context.getText(R.string.d2).toString()
			"et" -> context.getText(R.string.e2).toString()
			"fi" -> context.getText(R.string.f2).toString()
			"fl" -> context.getText(R.string.g2).toString()
			"fr" -> context.getText(R.string.h2).toString()
			"gr" -> context.getText(R.string.x2).toString()
			"hk" -> context.getText(R.string.F2).toString()
			"hu" -> context.getText(R.string.G2).toString()
			"id" -> context.getText(R.string.H2).toString()
			"ie" -> context.getText(R.string.I2).toString()
			"il" -> context.getText(R.string.J2).toString()
			"in" -> context.getText(R.string.K2).toString()
			"ir" -> context.getText(R.string.M2).toString()
			"it" -> context.getText(R.string.N2).toString()
			"jp" -> context.getText(R.string.O2).toString()
			"ke" -> context.getText(R.string.P2).toString()
			"kh" -> context.getText(R.string.Q2).toString()
			"kp" -> context.getText(R.string.R2).toString()
			"kr" -> context.getText(R.string.S2).toString()
			"la" -> context.getText(R.string.T2).toString()
			"lt" -> context.getText(R.string.W2).toString()
			"lu" -> context.getText(R.string.X2).toString()
			"ly" -> context.getText(R.string.Y2).toString()
			"mm" -> context.getText(R.string.l3).toString()
			"mo" -> context.getText(R.string.m3).toString()
			"mt" -> context.getText(R.string.n3).toString()
			"mu" -> context.getText(R.string.o3).toString()
			"mv" -> context.getText(R.string.p3).toString()
			"mx" -> context.getText(R.string.q3).toString()
			"my" -> context.getText(R.string.r3).toString()
			"ng" -> context.getText(R.string.t3).toString()
			"ni" -> context.getText(R.string.u3).toString()
			"nl" -> context.getText(R.string.v3).toString()
			"no" -> context.getText(R.string.w3).toString()
			"nz" -> context.getText(R.string.A3).toString()
			"pa" -> context.getText(R.string.F3).toString()
			"pe" -> context.getText(R.string.K3).toString()
			"ph" -> context.getText(R.string.L3).toString()
			"pk" -> context.getText(R.string.M3).toString()
			"pl" -> context.getText(R.string.N3).toString()
			"pt" -> context.getText(R.string.R3).toString()
			"rs" -> context.getText(R.string.n4).toString()
			"ru" -> context.getText(R.string.o4).toString()
			"rw" -> context.getText(R.string.p4).toString()
			"sa" -> context.getText(R.string.q4).toString()
			"sd" -> context.getText(R.string.r4).toString()
			"se" -> context.getText(R.string.s4).toString()
			"sg" -> context.getText(R.string.O4).toString()
			"sk" -> context.getText(R.string.P4).toString()
			"sy" -> context.getText(R.string.R4).toString()
			"th" -> context.getText(R.string.T4).toString()
			"tj" -> context.getText(R.string.X4).toString()
			"tm" -> context.getText(R.string.Y4).toString()
			"tn" -> context.getText(R.string.Z4).toString()
			"tr" -> context.getText(R.string.J5).toString()
			"tw" -> context.getText(R.string.L5).toString()
			"ua" -> context.getText(R.string.M5).toString()
			"ug" -> context.getText(R.string.N5).toString()
			"uk" -> context.getText(R.string.O5).toString()
			"us" -> context.getText(R.string.g6).toString()
			"uy" -> context.getText(R.string.l6).toString()
			"uz" -> context.getText(R.string.m6).toString()
			"ve" -> context.getText(R.string.n6).toString()
			"vn" -> context.getText(R.string.o6).toString()
			"za" -> context.getText(R.string.p6).toString()
			else -> LetsApplication.instance.getText(R.string.P5).toString()
		}
	}

	/**
	 * Get the country flag resource id
	 *
	 * @param country the country code
	 * @return The country flag resource id
	 */
	fun getCountryFlag(country: String): Int {
		// Keys and their order mirror getCountryName, so a code that finds a name also finds a
		// flag. For example, "us" returns R.drawable.b2, while "US" or any unlisted code returns
		// R.drawable.R1, on the same path as the name fallback. The returned Int is a resource id,
		// not a loaded image, so callers hand it to something that loads drawables, such as
		// ImageView.setImageResource.
		return when (country) {
			"ae" -> R.drawable.a
			"af" -> R.drawable.b
			"ar" -> R.drawable.e
			"at" -> R.drawable.f
			"au" -> R.drawable.g
			"az" -> R.drawable.i
			"bd" -> R.drawable.j
			"be" -> R.drawable.k
			"bh" -> R.drawable.l
			"br" -> R.drawable.p
			"by" -> R.drawable.t
			"ca" -> R.drawable.u
			"ch" -> R.drawable.v
			"cl" -> R.drawable.w
			"cn" -> R.drawable.x
			"cr" -> R.drawable.A
			"cu" -> R.drawable.B
			"cz" -> R.drawable.C
			"de" -> R.drawable.D
			"dk" -> R.drawable.G
			"ec" -> R.drawable.K
			"er" -> R.drawable.L
			"es" -> R.drawable.M
			"et" -> R.drawable.N
			"fi" -> R.drawable.P
			"fl" -> R.drawable.Q
			"fr" -> R.drawable.R
			"gr" -> R.drawable.V
			"hk" -> R.drawable.X
			"hu" -> R.drawable.Z
			"id" -> R.drawable.z0
			"ie" -> R.drawable.A0
			"il" -> R.drawable.B0
			"in" -> R.drawable.C0
			"ir" -> R.drawable.D0
			"it" -> R.drawable.F0
			"jp" -> R.drawable.H0
			"ke" -> R.drawable.I0
			"kh" -> R.drawable.J0
			"kp" -> R.drawable.K0
			"kr" -> R.drawable.L0
			"la" -> R.drawable.M0
			"lt" -> R.drawable.Q0
			"lu" -> R.drawable.R0
			"ly" -> R.drawable.S0
			"mm" -> R.drawable.U0
			"mo" -> R.drawable.V0
			"mt" -> R.drawable.W0
			"mu" -> R.drawable.X0
			"mv" -> R.drawable.Y0
			"mx" -> R.drawable.Z0
			"my" -> R.drawable.a1
			"ng" -> R.drawable.b1
			"ni" -> R.drawable.c1
			"nl" -> R.drawable.d1
			"no" -> R.drawable.e1
			"nz" -> R.drawable.g1
			"pa" -> R.drawable.i1
			"pe" -> R.drawable.k1
			"ph" -> R.drawable.l1
			"pk" -> R.drawable.m1
			"pl" -> R.drawable.n1
			"pt" -> R.drawable.r1
			"rs" -> R.drawable.v1
			"ru" -> R.drawable.w1
			"rw" -> R.drawable.x1
			"sa" -> R.drawable.y1
			"sd" -> R.drawable.z1
			"se" -> R.drawable.A1
			"sg" -> R.drawable.D1
			"sk" -> R.drawable.E1
			"sy" -> R.drawable.I1
			"th" -> R.drawable.J1
			"tj" -> R.drawable.K1
			"tm" -> R.drawable.L1
			"tn" -> R.drawable.M1
			"tr" -> R.drawable.N1
			"tw" -> R.drawable.O1
			"ua" -> R.drawable.P1
			"ug" -> R.drawable.Q1
			"uk" -> R.drawable.S
			"us" -> R.drawable.b2
			"uy" -> R.drawable.c2
			"uz" -> R.drawable.d2
			"ve" -> R.drawable.e2
			"vn" -> R.drawable.i2
			"za" -> R.drawable.l2
			else -> R.drawable.R1
		}
	}
}
