/*
 * Reads and writes the recommended-player PlayerData parcelable under PlayerRecommendApps2 in the
 * key-value store. Each save also deletes any entry left under PlayerRecommendApps.
 */
package app.repository

import account.repository.LoadAppsRankingResponseValue
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.PlayerData

class PlayerRecommendRepository {

    /**
     * Always emits, even when nothing is stored, wrapping whatever decodeParcelable returns for
     * the key; isForce is not read.
     */
    fun getPlayerRecommend(isForce: Boolean): Observable<LoadAppsRankingResponseValue> {
        return Observable.create<LoadAppsRankingResponseValue> { emitter ->

            val recommendData = LetsApplication.getStore().decodeParcelable("PlayerRecommendApps2", PlayerData::class.java)

            emitter.onNext(LoadAppsRankingResponseValue(recommendData))
            emitter.onComplete()


        }.subscribeOn(Schedulers.io())
    }


    companion object {
        private var instance: PlayerRecommendRepository? = null
            @JvmName("instanceValue") get() {
                if (field == null) {
                    synchronized(PlayerRecommendRepository::class.java) {
                        if (field == null) {
                            field = PlayerRecommendRepository()
                        }
                    }
                }
                return field
            }

        fun getInstance(): PlayerRecommendRepository {
            return instance!!
        }
    }

    /**
     * Null data writes nothing and leaves the older key untouched.
     */
    fun savePlayerRecommend(data: PlayerData?) {
        if(null != data) {
            val mmkv = LetsApplication.getStore()
            mmkv.encode("PlayerRecommendApps2", data)

            // Remove the entry still kept under the older key
            if (mmkv.decodeParcelable("PlayerRecommendApps", PlayerData::class.java) != null) {
                mmkv.remove("PlayerRecommendApps")
            }
        }
    }
}
