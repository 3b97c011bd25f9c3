/*
 * One purchasable item from a tier, mapped by Gson; numeric fields default to zero and display to
 * null when keys are missing.
 */
package world.letsgo.booster.android.data.bean

import com.google.gson.annotations.SerializedName

data class ServiceDetailItem(
    @SerializedName("sid") var sid: Int = 0,
    @SerializedName("price") var price: Double = 0.0,
    @SerializedName(value = "google_pay_pid") var googlePid: Int = 0,
    @SerializedName(value = "google_pay_price") var googlePrice: Double = 0.0,
    @SerializedName(value = "display") var disPlay: ServiceItemDisplay? = null
)
