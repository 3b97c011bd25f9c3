/*
 * Gson-mapped record of one device entry (gid, alias, platform, mobile flag) that derives display
 * data from it. The helpers compare the entry's gid with the gid held by LetsApplication to pick a
 * label, an icon and a colour hex string for the entry.
 */
package world.letsgo.booster.android.data.bean

import android.content.Context
import com.google.gson.annotations.SerializedName
import java.util.Locale
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication

data class DeviceItem(
        @SerializedName("gid")
        val deviceGid: String? = null,
        @SerializedName("alias")
        val deviceAlias: String? = null,
        @SerializedName("platform")
        val devicePlatform: String? = null,
        @SerializedName("is_mobile")
        val deviceIsMobile: Boolean? = null)
{
        fun canBindDevice(): Boolean {
                // Case is ignored, so "Unknown" also counts; a null platform gives false.
                return devicePlatform.equals("unknown", true);
        }

        /**
         * Branch order matters: the current-device check runs first, so the gid-mismatch branch
         * only sees other devices.
         */
        fun currentItemName(context: Context): String = when {
                isCurrentDevice() ->
                        context.getString(R.string.p2)
                deviceGid == null && canBindDevice() ->
                        context.getString(R.string.q2)
                // For another device the label is its alias, then its platform, then an empty
                // string.
                deviceGid != null && deviceGid != LetsApplication.getInstance().gid.toString() ->
                        deviceAlias ?: devicePlatform ?: ""
                else ->
                        context.getString(R.string.r2)
        }

        fun currentItemType(): Pair<Int, String> {
                // A non-null mobile flag decides the icon regardless of platform; all such entries
                // share one colour.
                if (deviceIsMobile != null) {
                        return Pair(
                                if(deviceIsMobile) R.drawable.n0 else R.drawable.k0,
                                "#4D4D4D")
                } else {
                        // Locale.US keeps lowercasing stable on every device locale, so "UNKNOWN"
                        // still matches; a null platform falls to else.
                        return when (devicePlatform?.lowercase(Locale.US)) {
                                "unknown" -> Pair(R.drawable.G, "#2686EA")
                                else -> Pair(R.drawable.h0, "#A1A5AC")
                        }
                }
        }

        fun deviceIsValid(): Boolean {
                // Null and empty gids are both invalid.
                return deviceGid != null && !deviceGid.isEmpty()
        }

        fun isCurrentDevice(): Boolean {
                return deviceGid == LetsApplication.getInstance().gid.toString()
        }


}
