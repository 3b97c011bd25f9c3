package world.letsgo.booster.android.data.bean

import json.JsonKey

/**
 * ServiceData looks up items by sid and prices from the first item.
 */
data class ServiceContent(
    @JsonKey(value = "title") var serviceTitle: String? = null,
    @JsonKey(value = "desc") var serviceDialogContent: DialogContent? = null,
    @JsonKey(value = "items")var items: List<ServiceDetailItem>? = null

)
