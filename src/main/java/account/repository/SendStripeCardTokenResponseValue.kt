/*
 * Wraps an optional CardMessage as a response value; equality delegates to CardMessage's equals,
 * two null messages count as equal, and a null message hashes to 0.
 */
package account.repository

import world.letsgo.booster.android.data.bean.CardMessage

class SendStripeCardTokenResponseValue(val cardMsg: CardMessage?) {
    override fun equals(other: Any?): Boolean {
        when {
            this === other -> return true
            other !is SendStripeCardTokenResponseValue -> return false
            cardMsg != other.cardMsg -> return false
        }
        return true
    }

    override fun hashCode(): Int {
        return cardMsg?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "SendStripeCardTokenResponseValue(cardMsg=$cardMsg)"
    }
}
