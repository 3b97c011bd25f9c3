/*
 * Carries purchase details as a Parcelable: writeToParcel writes six fields in a fixed order, and
 * CREATOR reads them back in that same order, so both sides must change together.
 */
package world.letsgo.booster.android.pages.purchase.model

import android.os.Parcel
import android.os.Parcelable

class PurchaseInfo(
    val autoRenew: Boolean,
    val timestamp: Long,
    val inPurchaseFrom: String,
    val purchaseLevel: String,
    var pageCount: Int,
    var couponCode: String?
) : Parcelable {

    override fun describeContents() = 0;

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The Boolean is sent as an int, and reading treats any nonzero value as true.
        dest.writeInt(if (autoRenew) 1 else 0)
        dest.writeLong(timestamp)
        dest.writeString(inPurchaseFrom)
        dest.writeString(purchaseLevel)
        dest.writeInt(pageCount)
        dest.writeString(couponCode)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PurchaseInfo> = object : Parcelable.Creator<PurchaseInfo> {
            override fun createFromParcel(parcel: Parcel): PurchaseInfo {
                // The two middle strings are asserted non-null, so a null there throws, while
                // couponCode may come back null.
                return PurchaseInfo(
                    parcel.readInt() != 0,
                    parcel.readLong(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<PurchaseInfo?> {
                return arrayOfNulls(size)
            }

        }
    }
}
