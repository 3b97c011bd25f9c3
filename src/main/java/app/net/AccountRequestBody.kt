package app.net

import com.google.gson.annotations.SerializedName

/** Body of PATCH app36/device; Gson leaves out the null fields. */
class AccountRequestBody(
    @SerializedName("brand") val brand: String?,
    @SerializedName("type") val model: String?,
    @SerializedName("push_token") val umengToken: String?,
    @SerializedName("apps") val apps: List<String>?,
    @SerializedName("country") val appCreate: String?,
    @SerializedName("source_battery") val batteryFlag: Boolean?,
    @SerializedName("mcc_mnc") val mccCode: String?,
)
