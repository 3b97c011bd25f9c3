/*
 * Reports whether the caller runs off the main looper's thread by comparing thread ids; option is
 * ignored.
 */
package app.util

import android.os.Looper

object ThreadChecker {
    fun isNotMainThread(option: String): Boolean {
        val mainThread = Looper.getMainLooper().thread
        val checking = Thread.currentThread()

        return mainThread.id != checking.id
    }

    fun verifyOffMain(option: String): Boolean = isNotMainThread(option)
}
