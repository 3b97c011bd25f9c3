/*
 * Parcelable notification payload built from an API response: the parser keeps only responses
 * carrying a standard dialog, toast or image dialog. The companion's CREATOR and writeToParcel
 * must stay in step, because the parcel holds no field names, only values in a fixed order.
 */
package world.letsgo.booster.android.data.bean

import android.os.Parcel
import android.os.Parcelable
import app.logging.AppLogger
import com.google.gson.GsonBuilder
import app.log.Logger2
import org.json.JSONObject

data class ApiNotificationDialog(
    var apiUri: String? = null,
    var data: Data? = null,
    var isImgAlt: Boolean? = false
) : Parcelable {
    companion object {
        fun parseFromJson(api_uri: String?, jsonObject: JSONObject?): ApiNotificationDialog? {
            try {
                // A null jsonObject becomes the text "null", which Gson reads as null, so the
                // elvis returns null early.
                val mData: Data =
                    GsonBuilder().create().fromJson(jsonObject.toString(), Data::class.java)
                        ?: return null
                val notificationData: NotificationData? = mData.notificationData
                val notificationDialog: NotificationDialog? =
                    if (notificationData != null) notificationData.notificationDialog else null
                // Rejects the payload when none of the three dialog kinds is present; a single
                // toast is enough to keep it.
                if (notificationDialog?.standardDialog == null && (notificationDialog == null || notificationDialog.toast == null) && (notificationDialog == null || notificationDialog.imageDialog == null)) {
                    return null
                }
                return ApiNotificationDialog(api_uri, mData, false)
            } catch (e: Exception) {
                Logger2.log(AppLogger.formatTryCatch("Api ErrorDialog Json Parse", e.message.toString()))
            }
            return null
        }

        @JvmField
        val CREATOR: Parcelable.Creator<ApiNotificationDialog> =
            object : Parcelable.Creator<ApiNotificationDialog> {
                override fun createFromParcel(parcel: Parcel): ApiNotificationDialog {
                    // The read order must match writeToParcel: URI, a presence flag and then Data,
                    // a presence flag and then the boolean as 0 or 1.
                    return ApiNotificationDialog(
                        parcel.readString(),
                        if (parcel.readInt() == 0) null else Data.CREATOR.createFromParcel(parcel),
                        if (parcel.readInt() == 0) null else parcel.readInt() != 0
                    )
                }

                override fun newArray(i: Int): Array<ApiNotificationDialog?> {
                    return arrayOfNulls(i)
                }
            }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Nullable fields are preceded by a 1 or 0 presence flag; a null isImgAlt writes only the 0
     * flag and skips the value.
     */
    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(this.apiUri)
        if (this.data == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            this.data!!.writeToParcel(parcel, i)
        }
        if (this.isImgAlt == null) {
            parcel.writeInt(0)
            return
        }
        parcel.writeInt(1)
        parcel.writeInt(if (this.isImgAlt!!) 1 else 0)
    }
}
