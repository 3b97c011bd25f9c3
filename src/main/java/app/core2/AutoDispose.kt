/*
 * Adds this Disposable to the observer, and throws unless the observer is bound.
 */
package app.core2

import io.reactivex.disposables.Disposable

fun Disposable.autoDispose(autoDisposable: AutoDisposeLifecycleObserver){
    autoDisposable.addDisposable(this)
}
