/*
 * Maps each device attribute payload to the attribute upload API call, wrapping it in an upload
 * request first.
 */
package world.letsgo.booster.android.application

import api.ApiManager
import lo.g_2
import oo.d_2
import request.ApiRequest

object AttrUploadMapper : d_2<DeviceAttrOperate.AttrContent, g_2> {
    override fun apply(content: DeviceAttrOperate.AttrContent): g_2 {
        return ApiManager.getInstance().attrApi().upload(ApiRequest.UploadAttr(content))
    }
}
