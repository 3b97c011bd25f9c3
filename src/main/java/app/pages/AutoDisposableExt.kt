/*
 * Lets a Disposable chain into an AutoDisposable by handing itself to addDisposable.
 */
package app.pages

import io.reactivex.rxjava3.disposables.Disposable
import world.letsgo.booster.android.pages.base.AutoDisposable

fun Disposable.addTo(autoDisposable: AutoDisposable) {
    autoDisposable.addDisposable(this)
}
