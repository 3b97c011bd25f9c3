/*
 * Builds account-related display pieces: a check for meaningful string values, a styled
 * remaining-time line, the account observable, a background push of account data to Intercom, and
 * the level badge, label and colour on a CustomProfileView. The methods work independently, except
 * that subscribeAttributes reuses getUserObservable and hands results to IntercomAttributeConsumer
 * and errors to IntercomErrorConsumer. Level and state strings are compared after lowercasing in
 * the default locale.
 */
package app.core2

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import androidx.core.content.ContextCompat
import app.core.ViewUtils
import app.domain.UseCaseProvider
import app.log.LogWriter
import app.format.LogFormatter2
import io.reactivex.Observable
import app.usecase.AccountUseCase
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.pages.base.CustomProfileView
import java.util.Locale

class AccountViewHelper {

    /**
     * False for null, for empty and for a lone dash in any case, so "-" gives false and "0" gives
     * true.
     */
    fun isValidValue(value: String?): Boolean =
        !(value?.isEmpty() ?: true || value.equals("-", true))

    /**
     * Returns the expired text when the state is expired in any letter case. Otherwise it formats
     * level, amount and unit into the template, then enlarges and colours the amount, with a
     * different colour when ViewUtils reports isToday.
     */
    fun buildRemainingTimeText(
        context: Context,
        remainingTime: Long,
        accountLevel: String?,
        accountState: String?
    ): SpannableString {
        val userState = accountState?.lowercase(Locale.getDefault())
        return if (userState == "expired") {
            SpannableString(context.getString(R.string.x6))
        } else {
            val log = LogFormatter2.instance.format("user remaining time=$remainingTime")
            LogWriter.instance.log(log)

            val (time, unit, isToday) = ViewUtils.splitRemainingTime(remainingTime)
            val text = String.format(
                context.getString(R.string.F3),
                accountLevel,
                time.toString(),
                unit
            )

            val spannableString = SpannableString(text)
            val numberStr = time.toString()
            // Only the first match is styled. If the formatted text lacks the number, no span is
            // added and the plain text is returned.
            if (text.contains(numberStr)) {
                val start = text.indexOf(numberStr)
                val end = start + numberStr.length
                val color = if (isToday) {
                    ContextCompat.getColor(context, R.color.l)
                } else {
                    ContextCompat.getColor(context, R.color.x)
                }
                spannableString.setSpan(
                    ForegroundColorSpan(color),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                    RelativeSizeSpan(1.5f),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            spannableString
        }
    }

    /**
     * Each call hands a fresh AccountRequest to the account use case and returns its observable.
     */
    fun getUserObservable(): Observable<AccountUseCase.AccountResult> {
        return UseCaseProvider.getInstance().getAccountUseCase()
            .execute(AccountUseCase.AccountRequest(false, true))
    }

    /**
     * Results go to IntercomAttributeConsumer and failures go only to IntercomErrorConsumer's log.
     */
    fun subscribeAttributes() {
        getUserObservable()
            .subscribeOn(cc.a_2.c())
            .observeOn(cc.a_2.c())
            .subscribe(IntercomAttributeConsumer, IntercomErrorConsumer)
    }

    fun setAccountLevel(
        customProfileView: CustomProfileView,
        isWhiteVersion: Boolean,
        level: String?
    ) {
        // Example: "PLATINUM" with isWhiteVersion false gives the e2 badge, the y6 label and the
        // second colour. Null or any unknown level falls to the last branch in both tables.
        val targetLevel = level?.lowercase(Locale.getDefault())
        val resId = if (isWhiteVersion) {
            when (targetLevel) {
                "standard" -> {
                    R.drawable.L0
                }
                "platinum" -> {
                    R.drawable.N0
                }
                else -> {
                    R.drawable.M0
                }
            }
        } else {
            when(targetLevel) {
                "standard" -> {
                    R.drawable.c2
                }
                "platinum" -> {
                    R.drawable.e2
                }
                else -> {
                    R.drawable.d2
                }
            }
        }

        val (accountStateResId, colorIntValue) =  when (targetLevel) {
            "standard" -> {
                R.string.z6 to Color.parseColor("#2686EA")
            }
            "platinum" -> {
                R.string.y6 to Color.parseColor("#DE5586")
            }
            else -> {
                R.string.n to Color.parseColor("#595E73")
            }
        }

        // Resources come from the application instance, not from the view's context.
        customProfileView.setAccountLevelImage(ContextCompat.getDrawable(
            LetsApplication.instance,
            resId
        ))
        customProfileView.setAccountState(
            ContextCompat.getString(
                LetsApplication.instance,
                accountStateResId
            )
        )

        customProfileView.setAccountStateColor(colorIntValue)
    }
}
