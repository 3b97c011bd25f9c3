package app.notification

import event.UpdateConfigResult
import logformat.Formatter
import app.log.LogWriter
import org.greenrobot.eventbus.EventBus

/**
 * Error consumer for updateVpnService. A failure there yields the same UpdateConfigResult(false)
 * as the null-config path.
 */
internal object LoadConfigErrorHandler : Mb.c_2<Throwable> {

    fun reportConfigLoadError(it: Throwable){
        LogWriter.write( Formatter.error("loadVpnConfig", it.message.toString()))
        EventBus.getDefault().post(UpdateConfigResult(false))
    }

    override fun accept(obj: Throwable) {
        reportConfigLoadError(obj)
    }
}
