package world.letsgo.booster.android.application

import Jb.g_2
import Mb.Function
import app.App
import app.usecase.DeviceAttrUploader

/**
 * 将 AttrContent 包装成设备属性上传请求。
 */
object AttrContentMapper : Function<DeviceAttrOperate.AttrContent, g_2<*>> {
    /**
     * Wraps each content in a new DeviceAttrRequest and returns the uploader's result unchanged.
     */
    override fun apply(content: DeviceAttrOperate.AttrContent): g_2<*> =
        App.getInstance().getDeviceAttrUploader().upload(
            DeviceAttrUploader.DeviceAttrRequest(content)
        )
}
