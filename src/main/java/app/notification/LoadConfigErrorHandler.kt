/*
 * Handles a failed VPN config load by logging the throwable's message as a loadVpnConfig exception
 * and posting a failed UpdateLineResultEvent on the default EventBus.
 */
package app.notification

import message.model.UpdateLineResultEvent
import app.logging.FalconLogger
import app.log.LogWriter
import org.greenrobot.eventbus.EventBus

internal object LoadConfigErrorHandler : Mb.c_2<Throwable> {

    fun reportConfigLoadError(it: Throwable){
        LogWriter.write( FalconLogger.formatOperateException("loadVpnConfig", it.message.toString()))
        EventBus.getDefault().post(UpdateLineResultEvent(false))
    }

    override fun accept(obj: Throwable) {
        reportConfigLoadError(obj)
    }
}
