package world.letsgo.booster.android.application

import app.log.Logger2
import oo.c_2

object AttrUploadErrorHandler : c_2<Throwable> {
    /**
     * Clears the uploading flag on failure so it does not stay set.
     */
    override fun accept(throwable: Throwable) {
        Logger2.log("DeviceAttrOperate", "AttrApi Upload Result,Error=" + throwable.message)
        DeviceAttrOperate.setUploading(false)
    }
}
