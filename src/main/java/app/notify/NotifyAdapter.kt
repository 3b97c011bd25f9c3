package app.notify

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.binding.ItemNotifyBinding
import world.letsgo.booster.android.R
import world.letsgo.booster.android.data.bean.Notify

/**
 * Shows a list of Notify items. A null list counts as empty. After setNotifies the caller must
 * call notifyDataSetChanged itself.
 */
class NotifyAdapter(private val mContext: Context, private var notifies: List<Notify>?) : RecyclerView.Adapter<NotifyAdapter.NotifyViewHolder>() {

    fun bindNotify(holder: NotifyViewHolder, position: Int) {
        val notify = notifies?.get(position)
        notify?.let {
            // Only "normal" and "discounts" get their own color and icon. Any other attribute,
            // including null, falls back to the default pair.
            when (it.attribute) {
                "normal" -> {
                    holder.linearLeft.setBackgroundColor(ContextCompat.getColor(mContext, R.color.notify_normal))
                    holder.typeIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_notify_normal))
                }
                "discounts" -> {
                    holder.linearLeft.setBackgroundColor(ContextCompat.getColor(mContext, R.color.notify_discounts))
                    holder.typeIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_notify_discounts))
                }
                else -> {
                    holder.linearLeft.setBackgroundColor(ContextCompat.getColor(mContext, R.color.notify_default))
                    holder.typeIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_notify_default))
                }
            }
            notify.title?.let { holder.typeText.text = it }
            notify.content?.let { holder.contentText.text = it }
            // The unread dot follows hadRead each time a row is bound. A recycled holder therefore
            // never keeps the previous row's state.
            holder.readIcon.visibility = if (notify.hadRead) View.GONE else View.VISIBLE

            // The content, the title and the card all act the same way. The dot is hidden on the
            // view at once, but hadRead on the item is left as it was.
            holder.contentText.setOnClickListener {
                holder.readIcon.visibility = View.GONE
                listener?.onNotifyClick(notify)
            }
            holder.typeText.setOnClickListener {
                holder.readIcon.visibility = View.GONE
                listener?.onNotifyClick(notify)
            }
            holder.cardView.setOnClickListener {
                holder.readIcon.visibility = View.GONE
                listener?.onNotifyClick(notify)
            }
        }

    }

    /**
     * Returns 0 while no list has been set.
     */
    override fun getItemCount(): Int = if (notifies == null) 0 else notifies?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotifyViewHolder {
        val binding = ItemNotifyBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return NotifyViewHolder(binding)
    }

    /**
     * Clicks that happen before setListener is called hide the dot but reach no one.
     */
    private var listener: NotifyClickListener? = null

    fun setListener(listener: NotifyClickListener) {
        this.listener = listener
    }

    /**
     * Only swaps the reference and does not refresh the view.
     */
    fun setNotifies(notifies: List<Notify>?) {
        this.notifies = notifies
    }

    override fun onBindViewHolder(holder: NotifyViewHolder, position: Int) {
        bindNotify(holder, position)
    }

    interface NotifyClickListener {
        fun onNotifyClick(notify: Notify)
    }

    class NotifyViewHolder(itemView: ItemNotifyBinding) : RecyclerView.ViewHolder(itemView.root) {
        val cardView = itemView.cardViewAdapterItem
        val linearLeft = itemView.itemLinearLeft
        val typeIcon = itemView.imNotifyType
        val typeText = itemView.tvNotifyType
        val contentText = itemView.tvNotifyContent
        val readIcon = itemView.imgIsRead
    }
}
