/*
 * Models a notification payload that Gson maps from JSON. It holds a name, a mainshow flag and
 * three optional parts: a standard dialog, a toast and an image dialog. It is made Parcelable by
 * hand, so writeToParcel and createFromParcel must handle name, mainshow, standardDialog, toast
 * and imageDialog in that same order.
 */
package world.letsgo.booster.android.data.bean

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

import com.google.gson.annotations.SerializedName

data class NotificationDialog(
        @SerializedName("name") var name: String? = null,
        @SerializedName("mainshow") var mainshow: Boolean? = false,
        @SerializedName("standard") var standardDialog: StandardDialog? = null,
        @SerializedName("toast") var toast: ToastData? = null,
        @SerializedName("image") var imageDialog: ImageDialog? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    // Each nullable field is preceded by a presence flag (0 = null, 1 = present)
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        // Copying the mutable property into a local lets the null check smart-cast it.
        val mainshow = this.mainshow
        if (mainshow == null)
            dest.writeInt(0)
        else {
            dest.writeInt(1)
            // For example, true is written as 1 then 1, false as 1 then 0, and null as a single 0.
            dest.writeInt(if (mainshow) 1 else 0)
        }
        val standardDialog = this.standardDialog
        if (standardDialog == null)
            dest.writeInt(0)
        else {
            dest.writeInt(1)
            standardDialog.writeToParcel(dest, flags)
        }
        val toast = this.toast
        if (toast == null)
            dest.writeInt(0)
        else {
            dest.writeInt(1)
            toast.writeToParcel(dest, flags)
        }
        val imageDialog = this.imageDialog
        if (imageDialog == null)
            dest.writeInt(0)
        else {
            dest.writeInt(1)
            imageDialog.writeToParcel(dest, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<NotificationDialog> {
        override fun createFromParcel(parcel: Parcel): NotificationDialog {
            val name = parcel.readString()
            // Named arguments are evaluated in source order, so each presence flag is read before
            // its payload, matching the write order.
            return NotificationDialog(
                    name = name,
                    mainshow = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                    standardDialog = if (parcel.readInt() == 0) null else parcelableCreator<StandardDialog>().createFromParcel(parcel),
                    toast = if (parcel.readInt() == 0) null else ToastData.CREATOR.createFromParcel(parcel),
                    imageDialog = if (parcel.readInt() == 0) null else ImageDialog.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<NotificationDialog?> {
            return arrayOfNulls(size)
        }
    }
}
