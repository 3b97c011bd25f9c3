/*
 * Holds the optional PlayerData from a ranking load, compared by that payload alone.
 */
package account.repository

import world.letsgo.booster.android.data.bean.PlayerData

class LoadAppsRankingResponseValue(val appsData: PlayerData?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LoadAppsRankingResponseValue) return false

        if (appsData != other.appsData) return false

        return true
    }

    /**
     * Kotlin's nullable hashCode() gives 0 for a null appsData, which agrees with equals treating
     * two nulls as equal.
     */
    override fun hashCode(): Int {
        return appsData.hashCode()
    }

    override fun toString(): String {
        return "LoadAppsRankingResponseValue(appsData=$appsData)"
    }


}
