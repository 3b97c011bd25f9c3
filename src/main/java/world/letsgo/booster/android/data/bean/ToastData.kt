/*
 * Holds toast text and a duration, mapped from JSON keys. It is parcelled as a string followed by
 * a long, and createFromParcel reads them back in that order.
 */
package world.letsgo.booster.android.data.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ToastData(
    @SerializedName("text") val text: String? = null,
    @SerializedName("duration") val duration: Long = 3
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(text)
        dest.writeLong(duration)
    }

    companion object CREATOR : Parcelable.Creator<ToastData> {
        override fun createFromParcel(parcel: Parcel): ToastData {
            return ToastData(parcel.readString(), parcel.readLong())
        }

        override fun newArray(size: Int): Array<ToastData?> {
            return arrayOfNulls(size)
        }
    }
}
