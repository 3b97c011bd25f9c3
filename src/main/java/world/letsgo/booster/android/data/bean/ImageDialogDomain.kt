/*
 * Gson-mapped wrapper for one "media" value that is also Parcelable; it is written as one string
 * and read back the same way.
 */
package world.letsgo.booster.android.data.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ImageDialogDomain(
    @SerializedName("media")
    var imgMedia: String? = null
    ): Parcelable {
    /**
     * Reads the single string written by writeToParcel.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()) {
            }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(imgMedia)

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ImageDialogDomain> {
        override fun createFromParcel(parcel: Parcel): ImageDialogDomain {
            return ImageDialogDomain(parcel)
        }

        override fun newArray(size: Int): Array<ImageDialogDomain?> {
            return arrayOfNulls(size)
        }
    }



}
