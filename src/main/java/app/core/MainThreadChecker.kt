package app.core

import android.os.Looper

object MainThreadChecker {
    fun shouldRunInBackground(tag: String? = null, operate: String): Boolean {
        return !isMainThread
    }

    val isMainThread: Boolean
        get() = Looper.getMainLooper().thread.id == Thread.currentThread().id
}
