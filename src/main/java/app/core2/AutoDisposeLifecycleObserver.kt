/*
 * Collects Disposables and disposes them all when the bound lifecycle reaches onDestroy.
 * bindLifecycle must run before addDisposable, which otherwise throws. It must also run before
 * destruction, since onDestroy reads the lateinit field.
 */
package app.core2

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class AutoDisposeLifecycleObserver: DefaultLifecycleObserver {
    private lateinit var mCompositeDisposable: CompositeDisposable

    fun addDisposable(disposable: Disposable) {
        if (!::mCompositeDisposable.isInitialized) {
            throw UninitializedPropertyAccessException("must bind AutoDisposable to a Lifecycle first")
        }
        mCompositeDisposable.add(disposable)
    }

    /**
     * Registers first, then creates the container that later disposables join.
     */
    fun bindLifecycle(lifecycle: Lifecycle) {
        lifecycle.addObserver(this)
        mCompositeDisposable = CompositeDisposable()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        mCompositeDisposable.dispose()
    }
}
