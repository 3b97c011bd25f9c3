package app.net

import com.google.gson.annotations.SerializedName

/** Body of POST app36/device (device login); Gson leaves out the null fields. */
class RegisterDeviceRequestBody(
    @SerializedName("alias") val alias: String,
    @SerializedName("root") val root: Int,
    @SerializedName("client_id") val androidId: String?,
    @SerializedName("brand") val brand: String?,
    @SerializedName("type") val model: String?,
    @SerializedName("virtual") val emulatorFlag: Boolean,
    @SerializedName("mcc_mnc") val mccCode: String?,
    @SerializedName("reg_type") val regType: Int,
)
