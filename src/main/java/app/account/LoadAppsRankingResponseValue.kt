/*
 * Immutable holder for optional PlayerData, constructible only within this module.
 */
package app.account

import world.letsgo.booster.android.data.bean.PlayerData

data class LoadAppsRankingResponseValue internal constructor(val appsData: PlayerData?)
