package world.letsgo.booster.android.data.bean

import json.JsonKey

/**
 * sid is matched as text by getServiceDetailItem; the first item's price feeds vipPriceDiff.
 */
data class ServiceDetailItem(
    @JsonKey("sid") var sid: Int = 0,
    @JsonKey("price") var price: Double = 0.0,
    @JsonKey(value = "google_pay_pid") var googlePid: Int = 0,
    @JsonKey(value = "google_pay_price") var googlePrice: Double = 0.0,
    @JsonKey(value = "display") var disPlay: ServiceItemDisplay? = null
)
