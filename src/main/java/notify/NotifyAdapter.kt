/*
 * Shows a list of notifications as cards, with each card's colour and icon picked by its
 * attribute, and title and content rendered as Markdown through Markwon. The owner supplies the
 * list through the constructor or setNotifies and must then notify the adapter itself. bindItem
 * fills a recycled holder for one position and rebinds its three click targets, which all hide the
 * unread badge and forward the item to the registered OnNotifyClickListener.
 */
package notify

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.CardItemBinding
import io.noties.markwon.Markwon
import world.letsgo.booster.android.R
import world.letsgo.booster.android.data.bean.Notify

/**
 * The list may be null, which the adapter treats as an empty list.
 */
class NotifyAdapter(mContext: Context, notifies: List<Notify>?) : RecyclerView.Adapter<NotifyAdapter.NotifyViewHolder>() {
    private var clickListener: OnNotifyClickListener? = null
    private val context: Context
    /**
     * Created once per adapter and reused on every bind.
     */
    private val textStyler: Markwon?
    private var notifies: List<Notify>?

    init {
        this.context = mContext
        this.notifies = notifies
        textStyler = Markwon.create(mContext)
    }

    fun setOnNotifyClickListener(listener: OnNotifyClickListener) {
        this.clickListener = listener
    }

    /**
     * Picks styling from notify.attribute: "normal" gives R.color.e with R.drawable.g0, and
     * "discounts" gives R.color.m with R.drawable.d0. Any other value, for example "system", falls
     * to R.color.s with R.drawable.w0.
     */
    fun bindItem(holder: NotifyViewHolder, i: Int) {
        val list = this.notifies
        // get(i) throws if i is past the end, so the list must not shrink without the adapter
        // being notified.
        val notify: Notify? = if (list != null) list.get(i) else null
        if (notify != null) {
            when (notify.attribute) {
                "normal" -> {
                    holder.linearLeft.setBackgroundColor(
                        ContextCompat.getColor(
                            this.context, R.color.e
                        )
                    )
                    holder.typeIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                            this.context, R.drawable.g0
                        )
                    )
                }

                "discounts" -> {
                    holder.linearLeft.setBackgroundColor(
                        ContextCompat.getColor(
                            this.context, R.color.m
                        )
                    )
                    holder.typeIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                            this.context, R.drawable.d0
                        )
                    )
                }

                else -> {
                    holder.linearLeft.setBackgroundColor(
                        ContextCompat.getColor(
                            this.context, R.color.s
                        )
                    )
                    holder.typeIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                            this.context, R.drawable.w0
                        )
                    )
                }
            }
            // A null title or content leaves the text view as it was from its last bind.
            val title = notify.title
            if (title != null) {
                if (this.textStyler == null) {
                    holder.titleText.text = title
                } else {
                    textStyler.setMarkdown(holder.titleText, title)
                }
            }
            val content = notify.content
            if (content != null) {
                if (this.textStyler == null) {
                    holder.contentText.text = content
                } else {
                    textStyler.setMarkdown(holder.contentText, content)
                }
            }
            // The badge shows only for unread items, and it is reset on every bind so a recycled
            // holder does not keep the previous item's state.
            holder.readIcon.visibility = if (notify.hadRead) View.GONE else View.VISIBLE
            // Listeners are replaced on each bind so they capture the notify now bound to this
            // holder, not an earlier one.
            holder.contentText.setOnClickListener(View.OnClickListener { view: View ->
                this.onContentClick(
                    holder, notify, view
                )
            })
            holder.titleText.setOnClickListener(View.OnClickListener { view: View ->
                this.onTitleClick(
                    holder, notify, view
                )
            })
            // The whole card and both text views lead to the same handling.
            holder.cardView.setOnClickListener { view: View -> this.onReadClick(holder, notify, view) }
        }
    }

    /**
     * Hiding the badge changes only the view; notify.hadRead is left unchanged, so a later rebind
     * shows the badge again unless the listener's owner supplies updated data.
     */
    private fun onContentClick(holder: NotifyViewHolder, notify: Notify, view: View) {
        holder.readIcon.visibility = View.GONE
        this.clickListener?.onNotifyClick(notify)
    }

    private fun onTitleClick(holder: NotifyViewHolder, notify: Notify, view: View) {
        holder.readIcon.visibility = View.GONE
        this.clickListener?.onNotifyClick(notify)
    }

    private fun onReadClick(holder: NotifyViewHolder, notify: Notify, view: View) {
        holder.readIcon.visibility = View.GONE
        this.clickListener?.onNotifyClick(notify)
    }

    /**
     * A null list counts as zero items.
     */
    override fun getItemCount(): Int {
        val list = this.notifies
        return if (list != null && list != null) list.size else 0
    }

    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged or a similar method
     * afterwards, as NotifyFragment does.
     */
    fun setNotifies(list: List<Notify>?) {
        this.notifies = list
    }

    override fun onBindViewHolder(notifyViewHolder: NotifyViewHolder, i: Int) {
        bindItem(notifyViewHolder, i)
    }

    /**
     * attachToRoot is false because RecyclerView attaches the item view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): NotifyViewHolder {
        return NotifyViewHolder(
            CardItemBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false
            )
        )
    }

    /**
     * Looks up the card's views once from the binding so bindItem does not search for them on each
     * bind.
     */
    class NotifyViewHolder(itemView: CardItemBinding) : RecyclerView.ViewHolder(itemView.getRoot()) {
        val cardView: CardView = itemView.cardView
        val contentText: TextView = itemView.subtitleView
        val linearLeft: LinearLayout = itemView.infoLayout
        val readIcon: ImageView = itemView.badgeView
        val titleText: TextView = itemView.titleView
        val typeIcon: ImageView = itemView.iconView
    }

    interface OnNotifyClickListener {
        fun onNotifyClick(notify: Notify)
    }
}
