package world.letsgo.booster.android.data.bean

import json.JsonKey

/**
 * Property names differ from their JSON keys, e.g. title is name and average is comment.
 */
data class ServiceItemDisplay(
    @JsonKey(value = "name") var title: String? = null,
    @JsonKey(value = "subtitle") var subTitle: String? = null,
    @JsonKey(value = "discount") var disCount: String? = null,
    @JsonKey(value = "comment") var average: String? = null,
    @JsonKey(value = "flag") var flag: String? = null

)
