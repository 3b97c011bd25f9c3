/*
 * Bundles a version string with an optional notice, age-partitioned ranking and default ranking,
 * parsed from JSON and passed through Parcels. fromJson hands each nested JSON object to that
 * class's own fromJson. writeToParcel writes the version, then a 0/1 presence flag followed by
 * each nested object's own parcel data. CREATOR reads these back in exactly that order, so the two
 * must change together.
 */
package world.letsgo.booster.android.data.bean

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

data class PlayerApps(
    var version: String? = null,
    var notice: Notice? = null,
    var partitionRanking: PartitionRanking? = null,
    var defaultRanking: DefaultRanking? = null
) : Parcelable {


    override fun describeContents(): Int {
        return 0
    }

    /**
     * Order is version, then notice, partitionRanking and defaultRanking, each as a flag plus
     * data. A null nested field writes only 0, and createFromParcel reads that back as null
     * without consuming anything more.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(version)
        out.let { parcel ->
            notice.let {noticeBean->
                if (noticeBean == null){
                    parcel.writeInt(0)
                }else{
                    parcel.writeInt(1)
                    noticeBean.writeToParcel(parcel, flags)
                }
            }
        }

        out.let { parcel ->
            partitionRanking.let {partitionRankingBean->
                if (partitionRankingBean == null){
                    parcel.writeInt(0)
                }else{
                    parcel.writeInt(1)
                    partitionRankingBean.writeToParcel(parcel, flags)
                }
            }
        }

        out.let { parcel ->
            defaultRanking.let {defaultRankingBean->
                if (defaultRankingBean == null){
                    parcel.writeInt(0)
                }else{
                    parcel.writeInt(1)
                    defaultRankingBean.writeToParcel(parcel, flags)
                }
            }
        }



    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PlayerApps> {
            // Each readInt consumes the flag written by the matching block in writeToParcel.
            // Reading the fields in any other order would misalign every later field.
            override fun createFromParcel(parcel: Parcel): PlayerApps {
                return PlayerApps().apply {
                    parcel.let { reply ->

                    version = reply.readString()

                        notice = if (reply.readInt()==0){
                            null
                        }else{
                            Notice.CREATOR.createFromParcel(reply)
                        }

                        partitionRanking = if (reply.readInt()==0){
                            null
                        }else{
                            PartitionRanking.CREATOR.createFromParcel(reply)
                        }

                        defaultRanking = if (reply.readInt()==0){
                            null
                        }else{
                            DefaultRanking.CREATOR.createFromParcel(reply)
                        }

                    }
                }
            }

            override fun newArray(size: Int): Array<PlayerApps?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Returns null only for a null input. A missing "version" key becomes an empty string
         * rather than null, because optString is used.
         */
        fun fromJson(jsonObject: JSONObject?): PlayerApps? {
            var data: PlayerApps? = null
            try {
                jsonObject?.let {
                    data = PlayerApps()
                    data?.version = jsonObject.optString("version")

                    data?.notice = Notice.fromJson(jsonObject.optJSONObject("notice"))

                    // The partitionRanking field is filled from the "ages_ranking" key, not from a
                    // key named after the field.
                    data?.partitionRanking = PartitionRanking.fromJson(jsonObject.optJSONObject("ages_ranking"))


                    data?.defaultRanking = DefaultRanking.fromJson(jsonObject.optJSONObject("default_ranking"))



                }
            } catch (e: JSONException) {

            }


            return data
        }

    }

}
