package world.letsgo.booster.android.data.bean

import json.JsonField

/**
 * Every field defaults to null, so absent values must be handled by callers.
 */
data class QrSaveInfo(
    @JsonField("dialog")
    var qrDialog: String? = null,
    @JsonField("qr")
    var qrImg: String? = null,
    @JsonField("download")
    var qrDownLoad: String? = null,
    @JsonField("banner")
    var qrBanner: String? = null,
)
