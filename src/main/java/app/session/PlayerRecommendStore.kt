/*
 * Keeps player recommendation data as a parcelable PlayerData under the PlayerRecommendApps2 key
 * of LetsApplication.kv. getPlayerRecommend reads it on the io scheduler and emits one response
 * and then completion. A null decode result is passed on inside the response rather than reported
 * as an error, so subscribers must handle null data. cachePlayerRecommend writes the data and
 * clears the entry under the older PlayerRecommendApps key.
 */
package app.session

import io.reactivex.rxjava3.core.Observable
import app.account.LoadAppsRankingResponseValue
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.PlayerData

class PlayerRecommendStore
{
    fun getPlayerRecommend(isRefresh: Boolean, isSilent: Boolean): Observable<LoadAppsRankingResponseValue>
    {
        return Observable
                .create<LoadAppsRankingResponseValue> { emitter ->
                    val data = LetsApplication.kv.decodeParcelable("PlayerRecommendApps2", PlayerData::class.java) as PlayerData?
                    emitter.onNext(LoadAppsRankingResponseValue(data))
                    emitter.onComplete()
                }
                .subscribeOn(Schedulers.io())
    }

    // Null data is ignored. After the new entry is written, the older key is removed only when it
    // still decodes to a PlayerData.
    fun cachePlayerRecommend(data: PlayerData?)
    {
        if (data == null) return

        LetsApplication.kv.let { mmkv ->
            mmkv.encode("PlayerRecommendApps2", data)
            if (mmkv.decodeParcelable("PlayerRecommendApps", PlayerData::class.java) != null) mmkv.remove("PlayerRecommendApps")
        }
    }

    companion object
    {
        private var instance: PlayerRecommendStore? = null
        // Creates the store on the first call. The field is checked again inside the class lock
        // before the store is constructed.
        fun getInstance(): PlayerRecommendStore
        {
            if (this.instance == null)
            {
                synchronized(PlayerRecommendStore::class.java)
                {
                    if (this.instance == null)
                    {
                        this.instance = PlayerRecommendStore()
                    }
                }
            }

            return instance!!
        }
    }
}
