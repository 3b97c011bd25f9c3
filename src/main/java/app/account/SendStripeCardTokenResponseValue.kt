/*
 * Immutable holder for an optional CardMessage, with a public constructor.
 */
package app.account

import world.letsgo.booster.android.data.bean.CardMessage

data class SendStripeCardTokenResponseValue(val cardMsg: CardMessage?)
