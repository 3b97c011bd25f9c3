/*
 * Gson-mapped image dialog entry (file name, alt text, url) that also implements Parcelable so it
 * can be passed through Android Parcels. The Parcel constructor and writeToParcel must agree on
 * field order.
 */
package world.letsgo.booster.android.data.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ImageDialog(
        @SerializedName("filename")
        var filePath: String? = null,
        @SerializedName("alt")
        var alt: String? = null,
        @SerializedName("url")
        val url: String? = null
) : Parcelable{
        /**
         * Reads the three strings in the same order writeToParcel writes them; swapping either
         * side would shift values into the wrong fields.
         */
        constructor(parcel: Parcel) : this(
                parcel.readString(),
                parcel.readString(),
                parcel.readString()) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(filePath)
                parcel.writeString(alt)
                parcel.writeString(url)
        }

        override fun describeContents(): Int {
                return 0
        }

        /**
         * The companion is named CREATOR so Android's Parcelable lookup finds the creator as a
         * static field.
         */
        companion object CREATOR : Parcelable.Creator<ImageDialog> {
                override fun createFromParcel(parcel: Parcel): ImageDialog {
                        return ImageDialog(parcel)
                }

                override fun newArray(size: Int): Array<ImageDialog?> {
                        return arrayOfNulls(size)
                }
        }


}
