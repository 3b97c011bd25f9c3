package app.log

import android.util.Log

/**
 * Debug console log: each call writes one tag/message line to logcat. The log files are written
 * by Logger2 / LogWriter, not here.
 */
object DebugLog {
    fun log(tag: String, msg: String) { Log.d(tag, msg) }

    fun d(tag: String, msg: String) { Log.d(tag, msg) }

    fun debug(tag: String, msg: String) { Log.d(tag, msg) }

    fun info(tag: String, msg: String) { Log.i(tag, msg) }

    fun e(tag: String, msg: String) { Log.e(tag, msg) }

    fun error(tag: String, msg: String) { Log.e(tag, msg) }
}
