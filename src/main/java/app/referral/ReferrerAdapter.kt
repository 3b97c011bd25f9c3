/*
 * Binds each Referrer to a three-text row: a masked referrer id in a formatted string, a styled
 * reward-duration text and the referral date. getGoesDaysText picks the number and unit, and
 * build_ joins the four pieces with size and colour spans. The list is read only, never changed,
 * here, so changes made by its owner appear after that owner calls a notify method.
 */
package app.referral

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.TextViewsBinding
import world.letsgo.booster.android.R
import world.letsgo.booster.android.data.bean.Referrer
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ReferrerAdapter(val context: Context, val referrers: List<Referrer>?) : RecyclerView.Adapter<ReferrerAdapter.ReferrerViewHolder>() {

    class ReferrerViewHolder(itemView: TextViewsBinding) : RecyclerView.ViewHolder(itemView.root) {
        val givenDaysView = itemView.first
        val timeHappenView = itemView.second
        val userGiveView = itemView.third
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReferrerViewHolder {
        val binding = TextViewsBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ReferrerViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return referrers?.size ?: 0
    }


    override fun onBindViewHolder(viewItemViewHolder: ReferrerViewHolder, position: Int) {
        // With a null list the row is left with whatever text a previous bind put in it.
        val referrer = referrers?.get(position) ?: return
        viewItemViewHolder.userGiveView.text = String.format(context.getString(R.string.recommend_from_user), maskReferGid(referrer.referGid))
        viewItemViewHolder.givenDaysView.text = getGoesDaysText(referrer.referGivenTime)
        // referTime is in seconds and is scaled to milliseconds. It is formatted in the device's
        // default time zone, so 86400 shows as 1970-01-02 only in zones at or ahead of UTC.
        val formatTime = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(referrer.referTime * 1000L))
        viewItemViewHolder.timeHappenView.text = formatTime
    }

    /**
     * Styled spans: the title stays at normal size. The info and its trailing space are
     * highlighted at 1.2x. From the end of info to the end, the text is black at 0.85x. For title
     * "A" and info "2.5", the first range is 1..5 and the last starts at 4, so the space at index
     * 4 gets both styles.
     */
    fun build_(title:String,info:String,go:String,member:String):SpannableStringBuilder {
        val text = SpannableStringBuilder(title)
        text.setSpan(RelativeSizeSpan(1f), 0, title.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        text.append("$info ")
        text.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_highlight)), title.length, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        text.setSpan(RelativeSizeSpan(1.2f), title.length, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        text.append("$go ")
        text.append(member)
        text.setSpan(RelativeSizeSpan(0.85f), title.length + info.length, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        text.setSpan(ForegroundColorSpan(Color.parseColor("#000000")), title.length + info.length, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        return text
    }

    // Replaces the last two characters of the id with "XX"
    fun maskReferGid(gid: String):String {
        // An empty id is returned unchanged.
        if (gid.isEmpty()) return gid
        // "abcd" becomes "abXX" and "ab" becomes "XX". A one-character id gives substring(0, -1),
        // which throws, so it is returned unmasked.
        try {
            val sub = gid.substring(0, gid.length - 2)
            return "${sub}XX"
        } catch (e:Exception){
            return gid
        }
    }

    /**
     * The value is treated as hours. At 24 or more it is divided by 24 and shown with the day
     * unit, so 36 gives "1.5" days. Below 24 it is shown as is with the hour unit, so 12 gives
     * "12" hours.
     */
    fun getGoesDaysText(days:Int):SpannableStringBuilder {
        return if (days >= 24) {
            val hours = days.toDouble() / 24.0
            // The "#.#" pattern keeps at most one decimal and drops a trailing zero: 48 gives "2"
            // and 60 gives "2.5".
            val hoursStr = DecimalFormat("#.#").format(hours)
            (build_(context.getString(R.string.recommend_obtain),hoursStr, context.getString(R.string.time_unit_day), context.getString(R.string.recommend_member)))
        } else {
            (build_(context.getString(R.string.recommend_obtain),"${days}", context.getString(R.string.time_unit_hour), context.getString(R.string.recommend_member)))
        }
    }
}
