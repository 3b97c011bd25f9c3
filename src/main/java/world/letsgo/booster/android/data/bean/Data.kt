/*
 * Lets an optional NotificationData travel inside a Parcel by first writing an int flag: 0 for
 * null, and 1 when the nested data follows. The write and read sides must keep this same order.
 */
package world.letsgo.booster.android.data.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Data(
        @SerializedName("data") var notificationData: NotificationData? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (notificationData == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            notificationData?.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Data> {
        override fun createFromParcel(parcel: Parcel): Data {
            // The flag is read before the nested creator runs, so the parcel position lines up
            // with what writeToParcel wrote.
            return Data(
                    if (parcel.readInt() == 0) null else NotificationData.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<Data?> {
            return arrayOfNulls(size)
        }
    }
}
