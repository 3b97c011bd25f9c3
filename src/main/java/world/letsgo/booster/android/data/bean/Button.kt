package world.letsgo.booster.android.data.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

// This data class represents the 'button' object
data class Button(
    // The name of the button
    @SerializedName("name")
    var btnName: String? = null,

    // The text displayed on the button
    @SerializedName("text")
    var btnText: String? = null,

    // The URL the button links to
    @SerializedName("url")
    var btnUrl: String? = null
) : Parcelable {

    /**
     * The field order here must match the reads in createFromParcel. writeString accepts null, so
     * null fields round-trip as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(btnName)
        parcel.writeString(btnText)
        parcel.writeString(btnUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes it as the static field that Parcelable requires.
     */
    companion object CREATOR : Parcelable.Creator<Button> {
        override fun createFromParcel(parcel: Parcel): Button {
            return Button(
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Button?> {
            return arrayOfNulls(size)
        }
    }
}
