package world.letsgo.booster.android.data.bean

import json.JsonKey

/**
 * JSON keys "name" and "url" map onto these properties, not the property names.
 */
data class DialogButton(
    @JsonKey("name")
    var dialogButtonName: String? = null,
    @JsonKey("url")
    var dialogButtonUrl: String? = null
)
