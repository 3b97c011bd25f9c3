/*
 * Immutable holder for optional UpdateInfo, constructible only within this module.
 */
package app.account

import world.letsgo.booster.android.data.bean.UpdateInfo

data class LoadUpdateInfoResponseValue internal constructor(val info: UpdateInfo?)
