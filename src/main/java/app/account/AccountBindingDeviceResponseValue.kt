/*
 * Immutable holder for an optional AccountBaseInfo, constructible only within this module.
 */
package app.account

import world.letsgo.booster.android.data.bean.AccountBaseInfo

data class AccountBindingDeviceResponseValue internal constructor(val accountBaseInfo: AccountBaseInfo?)
