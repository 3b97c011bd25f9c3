package world.letsgo.booster.android.pages.base

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import dl.a_2
import dl.c_2

import yl.m_2

class AutoDisposable : LifecycleObserver {

    private lateinit var mCompositeDisposable: a_2

    /**
     * bind() must run first. Until it does, the lateinit container is unset and this throws m_2.
     */
    fun addDisposable(disposable: c_2) {
        if (!::mCompositeDisposable.isInitialized) {
            throw m_2("must bind AutoDisposable to a Lifecycle first")
        }
        mCompositeDisposable.a(disposable)
    }

    fun bind(lifecycle: Lifecycle) {
        lifecycle.addObserver(this)
        // Created in bind(), so a second bind() replaces the container and drops disposables added
        // earlier.
        mCompositeDisposable = a_2()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        mCompositeDisposable.dispose()
    }
}
