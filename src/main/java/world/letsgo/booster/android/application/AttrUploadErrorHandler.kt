/*
 * Error callback for the device attribute upload stream: it logs the failure message and releases
 * the uploading flag.
 */
package world.letsgo.booster.android.application

import app.log.Logger2
import io.reactivex.rxjava3.functions.Consumer

object AttrUploadErrorHandler : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Logger2.log("DeviceAttrOperate", "AttrApi Upload Result,Error=" + throwable.message)
        // Clearing the flag here lets a later upload start after a failure.
        DeviceAttrOperate.setUploading(false)
    }
}
