package app.pages

import dl.c_2
import world.letsgo.booster.android.pages.base.AutoDisposable

/**
 * Hands this to the given AutoDisposable through addDisposable.
 */
fun c_2.addTo(autoDisposable: AutoDisposable) {
    autoDisposable.addDisposable(this)
}
