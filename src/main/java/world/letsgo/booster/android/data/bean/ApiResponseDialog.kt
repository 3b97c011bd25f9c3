/*
 * Models the dialog block of an API response. parseFromJson takes the "dialog" sub-object out of a
 * JSONObject and maps it through Gson by the serialized names. The object can also travel through
 * a Parcel: writeToParcel writes the name and then a presence flag before each nullable field, and
 * CREATOR must read the values back in exactly that order.
 */
package world.letsgo.booster.android.data.bean

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import app.log.Logger2
import app.logging.AppLogger
import org.json.JSONObject

// This data class represents the 'dialog' object
data class ApiResponseDialog (
    // The name of the dialog
    @SerializedName("name")
    var name: String? = null,

    // The mainshow flag
    @SerializedName("mainshow")
    var mainshow: Boolean? = false, // Boolean allows for nullable or direct representation of true/false

    // The standard dialog object
    @SerializedName("standard")
    var dialog: StandardDialog? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        // A nullable Boolean takes one or two ints: null writes 0, true writes 1 then 1, and false
        // writes 1 then 0.
        mainshow.let {
            if (it == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                out.writeInt(if (it) 1 else 0) // Convert Boolean to Int for Parcelable
            }
        }
        dialog.let {
            if (it == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                // The nested dialog writes its own fields right after its flag, so the reader must
                // pass the parcel to the StandardDialog creator at this same position.
                it.writeToParcel(out, flags)
            }
        }
    }

    companion object {
        // Use a companion object to create instances of ApiResponseDialog from a JSONObject
        fun parseFromJson(jsonObject: JSONObject?): ApiResponseDialog? {
            // A null input or a missing key returns null without logging; only a parse failure
            // below is logged.
            if (jsonObject == null || !jsonObject.has("dialog")) { // Check if dialog exists
                return null
            }
            try {
                val dialogJson = jsonObject.optJSONObject("dialog")
                val gson = GsonBuilder().create()
                // If "dialog" holds a value that is not an object, optJSONObject gives null, and
                // Gson returns null for the empty string instead of throwing.
                val jsonString = dialogJson?.toString() ?: ""
                return gson.fromJson(jsonString, ApiResponseDialog::class.java)
            } catch (e: Exception) {
                val msg = "Api ErrorDialog Json Parse"
                val errorMsg = AppLogger.instance.formatTryCatch(msg, e.message.toString())
                Logger2.instance.log(errorMsg)
                return null
            }
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<ApiResponseDialog> {
            override fun createFromParcel(parcel: Parcel): ApiResponseDialog {
                // Kotlin evaluates arguments left to right, so the reads follow the write order:
                // name, then the mainshow flag and value, then the dialog flag and body.
                return ApiResponseDialog(
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                    if (parcel.readInt() == 0) null else parcelableCreator<StandardDialog>().createFromParcel(parcel)
                )
            }

            override fun newArray(size: Int): Array<ApiResponseDialog?> {
                return arrayOfNulls(size)
            }
        }


    }
}
