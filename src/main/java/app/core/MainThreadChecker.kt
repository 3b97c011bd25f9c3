/*
 * Reports whether the caller is off the main thread by comparing its thread id with the main
 * looper's thread. The tag and message are ignored.
 */
package app.core

import android.os.Looper

object MainThreadChecker {
    fun shouldRunInBackground(tag: String? = null, message: String): Boolean {
        return !isMainThread
    }

    fun log(message: String): Boolean = shouldRunInBackground(message = message)

    val instance: MainThreadChecker
        get() = this

    val isMainThread: Boolean
        get() = Looper.getMainLooper().thread.id == Thread.currentThread().id
}
