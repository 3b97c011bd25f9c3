package app.util

import android.content.Context
import android.telephony.TelephonyManager
import world.letsgo.booster.android.application.LetsApplication

/**
 * The carrier code (MCC + MNC) sent with the device requests. It is sent until a request has
 * carried it ("Tag_Uploaded_Mcc"); the value read from the phone is kept until refresh().
 */
object CarrierInfo {

    private var mccMnc: String? = null

    /** The MCC + MNC of the network, or null when it was already sent or is not known. */
    @Synchronized
    fun getMccMnc(): String? {
        if (LetsApplication.store.decodeBool("Tag_Uploaded_Mcc", false)) return null
        if (mccMnc == null) {
            val telephony = LetsApplication.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val operator = telephony?.networkOperator
            mccMnc = if (operator.isNullOrEmpty()) null else operator
        }
        return mccMnc
    }

    /** Forgets the value read, so the next request reads it from the phone again. */
    @Synchronized
    fun refresh() {
        mccMnc = null
    }
}
