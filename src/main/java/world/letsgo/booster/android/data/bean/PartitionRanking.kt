/*
 * Holds an ordered list of age-group ranking entries, built from JSON and carried across Android
 * Parcels. fromJson reads the "children", "youth", "midlife" and "elder" sub-objects in that order
 * and keeps each one that ChildItem.fromJson turns into an item. writeToParcel and CREATOR use the
 * same field order, so any change to one must be made to the other.
 */
package world.letsgo.booster.android.data.bean

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

data class PartitionRanking(
    var items: MutableList<ChildItem>? = null
) : Parcelable {



    override fun describeContents(): Int {
        return 0
    }

    /**
     * Layout: an int flag of 0 for a null list; otherwise 1, then the count, then each ChildItem
     * in list order. Two items, for example, write 1, 2, item0, item1.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        val items = items
        if (items == null){
            out.writeInt(0)
        }else{
            out.writeInt(1)
            out.writeInt(items.size)
            for (item in items){
                item.writeToParcel(out, flags)
            }
        }
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<PartitionRanking> {
            // Mirrors writeToParcel: the flag is read first, and a size of n makes it call
            // ChildItem.CREATOR n times, so the reads stay aligned with what was written.
            override fun createFromParcel(parcel: Parcel): PartitionRanking {
                return PartitionRanking().apply {
                    parcel.let { reply ->
                        if (reply.readInt()==0){
                            items = null
                        }else{
                            val size = reply.readInt()
                            items = mutableListOf<ChildItem>().apply {
                                for (i in 0 until size){
                                    add(ChildItem.CREATOR.createFromParcel(reply))
                                }
                            }
                        }
                    }
                }
            }

            override fun newArray(size: Int): Array<PartitionRanking?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Returns null only for a null input. Otherwise the list is non-null but may be empty. If
         * a JSONException escapes while the list is being filled, the partly built object is still
         * returned.
         */
        fun fromJson(jsonObject: JSONObject?): PartitionRanking? {
            var data: PartitionRanking? = null
            try {
                jsonObject?.let {
                    data = PartitionRanking()
                    data?.items = mutableListOf()
                    // Keys are read in a fixed order, so list positions follow children, youth,
                    // midlife, elder, minus any that produced no item.
                    val childrenJson = jsonObject.optJSONObject("children")
                    val childrenItem = ChildItem.fromJson(childrenJson)
                    childrenItem?.let {
                        data?.items?.add(childrenItem)
                    }

                    val youthJson = jsonObject.optJSONObject("youth")
                    val youthItem = ChildItem.fromJson(youthJson)
                    youthItem?.let {
                        data?.items?.add(youthItem)
                    }

                    val midlifeJson = jsonObject.optJSONObject("midlife")
                    val midlifeItem = ChildItem.fromJson(midlifeJson)
                    midlifeItem?.let {
                        data?.items?.add(midlifeItem)
                    }

                    val elderJson = jsonObject.optJSONObject("elder")
                    val elderItem = ChildItem.fromJson(elderJson)
                    elderItem?.let {
                        data?.items?.add(elderItem)
                    }

                }
            } catch (e: JSONException) {

            }


            return data
        }

    }
}
