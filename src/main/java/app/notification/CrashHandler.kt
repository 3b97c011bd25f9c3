/*
 * Installs itself in front of the previous default uncaught-exception handler. On each crash it
 * launches a block that applies saved connection details and clears stored state. It then logs the
 * message through Wsproxy.encryptFile and LogWriter, and forwards the crash onward.
 */
package app.notification

import T8.h_2
import app.core2.CoroutineUtils
import app.log.LogWriter
import app.vpn.state.ConnectionDetails
import wsproxy.Wsproxy

class CrashHandler : Thread.UncaughtExceptionHandler {
    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    fun install() {
        // Captured first so the finally block can forward the crash; if no default handler was
        // set, crashes stop here.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        CoroutineUtils.launchBlock {
            val details = ConnectionDetails.loadConnection()
            if (details != null && details.hasServiceConnectedTimestamp()) {
                SqueezeManager.applyConnectionDetails(details)
            }
            ConnectionDetails.clearStoredState()
        }

        try {
            val message = "Unhandled exception occurred: ${throwable.message}"
            // runCatching keeps a failure here from skipping the log write below.
            runCatching {
                h_2.b().d(Throwable(message))
            }
            val encryptedData = Wsproxy.encryptFile(message.toByteArray())
            LogWriter.enqueue(encryptedData)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Always pass the crash on to the handler that was installed before this one
            previousHandler?.uncaughtException(thread, throwable)
        }
    }
}
