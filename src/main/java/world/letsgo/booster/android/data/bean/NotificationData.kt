/*
 * Gson-mapped notification payload holding an optional dialog and an optional image domain, made
 * Parcelable by nesting each child's own parcel format. Each child is preceded by an int flag so
 * null children survive the round trip, and reading must follow the same order: dialog flag,
 * dialog, domain flag, domain.
 */
package world.letsgo.booster.android.data.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NotificationData(
        @SerializedName("dialog")
        val notificationDialog: NotificationDialog? = null,
        @SerializedName("domains")
        val imgReqHost: ImageDialogDomain? = null
        ) : Parcelable {

        companion object CREATOR : Parcelable.Creator<NotificationData> {
                override fun createFromParcel(parcel: Parcel): NotificationData {
                        return NotificationData(
                                parcel
                        )
                }

                override fun newArray(size: Int): Array<NotificationData?> {
                        return arrayOfNulls(size)
                }
        }

        /**
         * Flag 0 means null; any other value means the child's fields follow and are read by its
         * CREATOR.
         */
        constructor(parcel: Parcel) : this(
                if (parcel.readInt() == 0) null else NotificationDialog.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else ImageDialogDomain.CREATOR.createFromParcel(parcel)) {
        }

        /**
         * Writes 0 for a missing child, or 1 then the child's fields, matching what the Parcel
         * constructor expects.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
                if (notificationDialog == null)
                        parcel.writeInt(0)
                else {
                        parcel.writeInt(1)
                        notificationDialog.writeToParcel(parcel, flags)
                }
                if (imgReqHost == null)
                        parcel.writeInt(0)
                else {
                        parcel.writeInt(1)
                        imgReqHost.writeToParcel(parcel, flags)
                }
        }

        override fun describeContents(): Int {
                return 0
        }


}
