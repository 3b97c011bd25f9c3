/*
 * Immutable value holding an optional AccountBaseInfo, with a public constructor.
 */
package app.account

import world.letsgo.booster.android.data.bean.AccountBaseInfo

data class DeleteCurrentAccount(val accountBaseInfo: AccountBaseInfo?)
