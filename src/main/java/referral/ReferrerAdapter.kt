/*
 * Binds referrer records to rows that show a masked id, a styled reward duration and a date.
 * bindItem drives each row: the id goes through maskReferGid, the reward hours go through
 * buildGivenDaysText, which picks the hours or days unit and hands off to buildSpannedText for
 * sizes and colours, and the timestamp in seconds becomes a year-month-day date.
 */
package referral

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.binding.StatsBinding
import world.letsgo.booster.android.R
import world.letsgo.booster.android.data.bean.Referrer
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ReferrerAdapter(val context: Context, val referrers: List<Referrer>?)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ReferrerViewHolder =
        ReferrerViewHolder(StatsBinding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false))

    override fun getItemCount(): Int = referrers?.size ?: 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        bindItem(holder as ReferrerViewHolder, position)

    fun bindItem(holder: ReferrerViewHolder, i: Int) {
        // A null list gives a count of zero and makes binding a no-op.
        val referrer = referrers?.get(i) ?: return

        holder.userGiveView.text = String.format(context.getString(R.string.w4), maskReferGid(referrer.referGid))
        holder.givenDaysView.text = buildGivenDaysText(referrer.referGivenTime)

        // referTime is in seconds and Date takes milliseconds; for example, 1000 seconds becomes
        // 1000000 ms.
        val disDate = Date(referrer.referTime.times(1000L))
        holder.timeHappenView.text = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(disDate)
    }

    /**
     * Replaces the last two characters with XX, so "12345" becomes "123XX" and "ab" becomes "XX".
     * A one-character string makes substring throw, and it is returned unchanged.
     */
    fun maskReferGid(raw: String): String = if (raw.isEmpty()) {
        raw
    } else {
        try {
            raw.substring(0, raw.length.minus(2)) + "XX"
        } catch (e: Exception) {
            raw
        }
    }

    /**
     * Under 24 hours the hour count is shown; otherwise days with at most one decimal, so 36 hours
     * gives "1.5" and 48 gives "2".
     */
    fun buildGivenDaysText(hrs: Int): SpannableStringBuilder = if (hrs < 24) {
        buildSpannedText(context.getString(R.string.z4),
            hrs.toString(), context.getString(R.string.B5), context.getString(R.string.x4))
    } else {
        val days = DecimalFormat("#.#").format(hrs.div(24.0))
        buildSpannedText(context.getString(R.string.z4),
            days, context.getString(R.string.A5), context.getString(R.string.x4))
    }

    /**
     * Builds the text as a prefix, then the number and a space, then the unit and reward name.
     * Span ranges come from the lengths: with a 4-character prefix and the number "12", the colour
     * and 1.2x span cover 4 to 7, and the 0.85x and black spans start at 6, the space after the
     * number, and run to the end.
     */
    fun buildSpannedText(
        decodedText: String,
        decodedNumber: String,
        numberUnit: String,
        rewardName: String
    ): SpannableStringBuilder {
        return SpannableStringBuilder(decodedText).apply {
            setSpan(RelativeSizeSpan(1.0f), 0, decodedText.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            append("$decodedNumber ")
            setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context, R.color.s)),
                decodedText.length,
                length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            setSpan(RelativeSizeSpan(1.2f), decodedText.length, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            append("$numberUnit ")
            append(rewardName)
            setSpan(
                RelativeSizeSpan(0.85f),
                decodedText.length + decodedNumber.length,
                length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            setSpan(
                ForegroundColorSpan(Color.parseColor("#000000")),
                decodedText.length + decodedNumber.length,
                length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
    }

    /**
     * Caches the three text views from the inflated StatsBinding so that binding a row does no
     * lookups.
     */
    class ReferrerViewHolder(itemView: StatsBinding) : RecyclerView.ViewHolder(itemView.root) {
        val userGiveView: TextView = itemView.tvUserGive
        val givenDaysView: TextView = itemView.tvGivenDays
        val timeHappenView: TextView = itemView.tvTimeHappen
    }
}
