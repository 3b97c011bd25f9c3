/*
 * Turns each AttrContent in an RxJava stream into the upload observable built by the app-wide
 * DeviceAttrUploader, fitting flatMap-style operators.
 */
package world.letsgo.booster.android.application

import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import app.App
import app.usecase.DeviceAttrUploader

/**
 * 将 AttrContent 包装成设备属性上传请求。
 */
object AttrContentMapper : Function<DeviceAttrOperate.AttrContent, ObservableSource<DeviceAttrUploader.DeviceAttrResult>> {
    /**
     * Each call wraps the content in a new request and builds a fresh observable.
     */
    override fun apply(content: DeviceAttrOperate.AttrContent): ObservableSource<DeviceAttrUploader.DeviceAttrResult> =
        App.getInstance().getDeviceAttrUploader().createDeviceAttrObservable(
            DeviceAttrUploader.DeviceAttrRequest(content)
        )
}
