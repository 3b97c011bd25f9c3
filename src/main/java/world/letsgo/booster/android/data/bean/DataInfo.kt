package world.letsgo.booster.android.data.bean

import com.google.gson.annotations.SerializedName
import world.letsgo.booster.android.application.LetsApplication

data class DataInfo(
    @SerializedName("username") var accountName: String? = null,
    @SerializedName("password") var accountPass: String? = null,
    @SerializedName("level") val accountLevel: String? = null,
    @SerializedName("edate") val accountEndDate: Long = 0,
    @SerializedName("devices") val deviceList: MutableList<DeviceItem>? = null
) {

    // Sorts in place: devices with a platform first, then the current device,
    // then known platforms before "unknown", then by platform name.
    fun sortDeviceList() {
        // Does nothing when deviceList is null.
        deviceList?.sortWith(
            compareBy<DeviceItem> {
                // False sorts before true, so devices with a non-empty platform come first.
                it.devicePlatform.isNullOrEmpty()
            }.thenByDescending {
                // Descending puts true first, so the device whose gid matches this app's gid leads
                // its group.
                it.deviceGid == LetsApplication.getInstance().gid.toString()
            }.thenBy {
                it.devicePlatform == "unknown"
            }.thenBy {
                it.devicePlatform
            }
        )
    }
}
