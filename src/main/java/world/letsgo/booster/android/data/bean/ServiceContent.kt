/*
 * One service tier mapped by Gson: title, dialog description and item list, each null when
 * missing.
 */
package world.letsgo.booster.android.data.bean

import com.google.gson.annotations.SerializedName

data class ServiceContent(
    @SerializedName(value = "title") var serviceTitle: String? = null,
    @SerializedName(value = "desc") var serviceDialogContent: DialogContent? = null,
    @SerializedName(value = "items")var items: List<ServiceDetailItem>? = null

)
