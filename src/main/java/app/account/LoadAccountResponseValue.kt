package app.account

import world.letsgo.booster.android.data.bean.Account

/**
 * userInfo and remoteApi are var, so hashCode changes if they are reassigned.
 */
data class LoadAccountResponseValue(
  internal var userInfo: Account,
  internal val bannerImgKey: String?,
  internal var remoteApi: Boolean
) {
  /** The account as the response handlers read it. */
  val account: Account get() = userInfo
}
