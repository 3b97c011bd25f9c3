/*
 * Ties RxJava disposables to a lifecycle. bind() registers the observer and creates the container,
 * addDisposable() collects subscriptions, and ON_DESTROY disposes them all at once.
 */
package world.letsgo.booster.android.pages.base

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

class AutoDisposable : LifecycleObserver {

    private lateinit var mCompositeDisposable: CompositeDisposable

    /**
     * bind() must run first. Until it does, the lateinit container is unset and this throws UninitializedPropertyAccessException.
     */
    fun addDisposable(disposable: Disposable) {
        if (!::mCompositeDisposable.isInitialized) {
            throw UninitializedPropertyAccessException("must bind AutoDisposable to a Lifecycle first")
        }
        mCompositeDisposable.add(disposable)
    }

    fun bind(lifecycle: Lifecycle) {
        lifecycle.addObserver(this)
        // A second bind() swaps in a new, empty container, so anything added before that call is
        // no longer tracked here.
        mCompositeDisposable = CompositeDisposable()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // If bind() never ran, this read of the lateinit field throws
        // UninitializedPropertyAccessException.
        mCompositeDisposable.dispose()
    }
}
