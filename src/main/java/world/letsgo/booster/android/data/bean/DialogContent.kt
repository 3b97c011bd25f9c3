package world.letsgo.booster.android.data.bean

import json.JsonKey

/**
 * Reads JSON keys "title", "content" and "button". "button" holds a nested DialogButton object.
 */
data class DialogContent(
    @JsonKey("title")
    var dialogTitle: String? = null,
    @JsonKey("content")
    var dialogContent: String? = null,
    @JsonKey("button")
    var dialogButton: DialogButton? = null
)
