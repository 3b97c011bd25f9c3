/*
 * Shows a list of payment channels as swipeable rows with a single checked choice, and reports
 * taps to a ChannelListener. The adapter tracks the checked row in selectedPosition and keeps it
 * in step with each item's isSelected flag, both on bind and in selectItem. Rows report swipe
 * events back through SlidingListener, so at most one row stays open. Any tap first closes that
 * open row. Only rows whose ucid is "stripe" can be swiped, and only they forward delete taps.
 */
package world.letsgo.booster.android.pages.purchase.paychannel

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.binding.CheckableItemBinding
import app.binding.SlidingItemBinding
import app.core.ViewUtils
import world.letsgo.booster.android.R
import world.letsgo.booster.android.data.bean.ChannelItem

class ChannelAdapter(
    private var mContext: Context,
    private var isCompact: Boolean
) : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>(), SlidingButtonView.SlidingListener {

    /**
     * Null until setItems runs, so getItemCount reports 0 and bindItem returns early.
     */
    private var items: MutableList<ChannelItem>? = null
    /**
     * Index of the checked row, or -1 when none is checked.
     */
    private var selectedPosition = -1
    /**
     * The one swiped-open row, set by onSlideOpened and cleared by closeOpenedView.
     */
    private var openedView: SlidingButtonView? = null
    private var recyclerView: RecyclerView? = null
    private var listener: ChannelListener? = null

    interface ChannelListener {
        fun onChannelSelected(channelItem: ChannelItem, position: Int)
        fun onStripeCardClick(channelItem: ChannelItem, position: Int, flag: Boolean)
    }

    fun setListener(listener: ChannelListener) {
        this.listener = listener
    }

    /**
     * A null list is replaced by an empty one. This does not notify the adapter, so the caller
     * must refresh the view.
     */
    fun setItems(list: MutableList<ChannelItem>?) {
        this.items = list ?: ArrayList()
    }

    fun hasOpenedView(): Boolean {
        return openedView != null
    }

    fun closeOpenedView() {
        openedView?.close()
        openedView = null
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    /**
     * The cast throws if a view other than a SlidingButtonView reports itself as opened.
     */
    override fun onSlideOpened(button: View) {
        openedView = button as SlidingButtonView
    }

    /**
     * Touching a different row closes the open one; touching the open row itself leaves it open.
     */
    override fun onSlideTouched(button: SlidingButtonView) {
        if (hasOpenedView() && openedView != button) {
            closeOpenedView()
        }
    }

    /**
     * With notify set the selection is simply cleared. Otherwise it is shifted to follow the list:
     * with row 4 checked, removing row 2 leaves selectedPosition at 3, and removing row 4 clears
     * it.
     */
    fun removeItem(position: Int, notify: Boolean) {
        items?.let {
            it.removeAt(position)
            notifyItemRemoved(position)
        }
        if (notify) {
            selectedPosition = -1
        } else if (position == selectedPosition) {
            selectedPosition = -1
        } else if (position < selectedPosition) {
            selectedPosition--
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        return ChannelViewHolder(
            SlidingItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        bindItem(holder, position)
    }

    fun bindItem(itemViewHolder: ChannelViewHolder, position: Int) {
        if (items.isNullOrEmpty()) {
            return
        }
        itemViewHolder.itemRoot.setSlidingButtonListener(this)
        // The content part of each row is sized to the full screen width.
        itemViewHolder.includedBinding.contentLayout.layoutParams.width = ViewUtils.getScreenWidth(mContext)
        val adapterPosition = itemViewHolder.bindingAdapterPosition
        // The item is read at bindingAdapterPosition, which the click lambdas also read when tapped.
        val channelItem = items!![adapterPosition]
        // Binding a row that is already flagged selected restores selectedPosition, for example
        // after setItems.
        if (channelItem.isSelected) {
            selectedPosition = adapterPosition
        }
        // Only saved Stripe cards can be swiped open to reveal the delete action.
        itemViewHolder.itemRoot.canTouch = channelItem.ucid.equals("stripe", ignoreCase = true)
        itemViewHolder.bind(mContext, channelItem, isCompact)
        // The checkbox and the content area both lead to the same selection logic. Each lambda
        // reads the position at tap time and ignores taps on rows that are being removed.
        itemViewHolder.checkBox.setOnClickListener {
            val pos = itemViewHolder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) onItemRootClick(this, pos, channelItem, it)
        }
        itemViewHolder.includedBinding.contentLayout.setOnClickListener {
            val pos = itemViewHolder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) onCheckboxClick(this, pos, channelItem, it)
        }
        itemViewHolder.deleteButton.setOnClickListener {
            val pos = itemViewHolder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) onItemExtraClick(this, channelItem, pos, it)
        }
    }

    /**
     * Callers pass the current selectedPosition as position and the tapped row as
     * previousPosition. For example, with row 2 checked and row 5 tapped, row 5 is flagged, row 2
     * is unflagged, selectedPosition becomes 5, and both rows are redrawn. With nothing checked,
     * position is -1, so only the tapped row is redrawn.
     */
    fun selectItem(position: Int, previousPosition: Int) {
        val channelItem = items?.get(previousPosition)
        when (selectedPosition) {
            -1 -> {
                channelItem?.isSelected = true
                selectedPosition = previousPosition
            }
            // Reached when the tapped row is already the checked one, which toggles it off.
            previousPosition -> {
                channelItem?.isSelected = false
                selectedPosition = -1
            }
            else -> {
                channelItem?.isSelected = true
                items?.get(selectedPosition)?.isSelected = false
                selectedPosition = previousPosition
            }
        }
        if (position == -1) {
            notifyItemChanged(previousPosition)
            return
        }
        // Clears the old row again after the else branch, so its checkbox redraws unchecked.
        items?.get(position)?.isSelected = false
        notifyItemChanged(position)
        notifyItemChanged(previousPosition)
    }

    class ChannelViewHolder(itemView: SlidingItemBinding) : RecyclerView.ViewHolder(itemView.root) {

        val itemRoot: SlidingButtonView = itemView.channelItemRoot
        val deleteButton: TextView = itemView.deleteCard
        val includedBinding: CheckableItemBinding = itemView.includeChannelItemLayout
        private val channelIcon: ImageView = includedBinding.imgChannelIcon
        private val channelName: TextView = includedBinding.tvChannelName
        private val channelNote: TextView = includedBinding.tvChannelExtraNote
        val checkBox: CheckBox = includedBinding.cbChannelOption

        fun bind(context: Context, channelItem: ChannelItem, isCompact: Boolean) {
            this.channelName.text = channelItem.name

            // The ucid is matched exactly and case-sensitively; unknown ucids get the fallback
            // icon.
            val drawable = ContextCompat.getDrawable(
                context,
                when (channelItem.ucid) {
                    "paytm" -> R.drawable.l1
                    "googleplay" -> R.drawable.X
                    "alipay" -> R.drawable.c
                    "wechat" -> R.drawable.p2
                    "unionpay" -> R.drawable.a2
                    "webmoney" -> R.drawable.o2
                    "stripe" -> {
                        // For cards, the brand is taken from the display name, and the first match
                        // wins. A name containing both "Visa" and "MasterCard" gets the Visa icon,
                        // while a null name gets the last fallback.
                        when {
                            channelItem.name?.contains("visa", ignoreCase = true) == true ->
                                R.drawable.m2
                            channelItem.name?.contains("JCB", ignoreCase = true) == true ->
                                R.drawable.A0
                            channelItem.name?.contains("Discover", ignoreCase = true) == true ->
                                R.drawable.J
                            channelItem.name?.contains("Diners Club", ignoreCase = true) == true ->
                                R.drawable.I
                            channelItem.name?.contains("American Express", ignoreCase = true) == true ->
                                R.drawable.d
                            channelItem.name?.contains("MasterCard", ignoreCase = true) == true ->
                                R.drawable.T0
                            channelItem.name?.contains("UnionPay", ignoreCase = true) == true ->
                                R.drawable.Z1
                            else -> R.drawable.b2
                        }
                    }
                    else -> R.drawable.h1
                }
            )

            this.channelIcon.setImageDrawable(drawable)

            val checked = channelItem.isSelected
            this.checkBox.isChecked = checked

            // The checkbox image depends on both checked state and compact mode, giving four
            // images in all.
            if (checked) {
                this.checkBox.buttonDrawable = ContextCompat.getDrawable(
                    context,
                    if (isCompact) R.drawable.p else R.drawable.q1
                )
            } else {
                this.checkBox.buttonDrawable = ContextCompat.getDrawable(
                    context,
                    if (isCompact) R.drawable.q else R.drawable.r1
                )
            }

            // INVISIBLE rather than GONE keeps the note's space, so rows with and without a tag
            // keep the same layout. A null tag is also hidden.
            if (channelItem.tag?.isEmpty() == false) {
                channelNote.visibility = View.VISIBLE
            } else {
                channelNote.visibility = View.INVISIBLE
            }

            channelNote.text = channelItem.tag
        }
    }

    companion object {
        private fun onCheckboxClick(
            adapter: ChannelAdapter,
            position: Int,
            channelItem: ChannelItem,
            view: View
        ) {
            // Closes a swiped row before handling the tap, so selection never happens behind an
            // open delete action.
            if (adapter.hasOpenedView()) {
                adapter.closeOpenedView()
            }
            // Tapping the row that is already checked does nothing, so a tap never unchecks the
            // current choice.
            if (adapter.selectedPosition != position) {
                adapter.selectItem(adapter.selectedPosition, position)
                adapter.listener?.onChannelSelected(channelItem, position)
            }
        }

        private fun onItemExtraClick(
            adapter: ChannelAdapter,
            channelItem: ChannelItem,
            position: Int,
            view: View
        ) {
            if (adapter.hasOpenedView()) {
                adapter.closeOpenedView()
            }
            // Here "stripe" is compared ignoring case, which matches the canTouch rule in
            // bindItem. The listener also gets whether the card being deleted is the checked one.
            if (channelItem.ucid.equals("stripe", ignoreCase = true)) {
                adapter.listener?.onStripeCardClick(channelItem, position, channelItem.isSelected)
            }
        }

        private fun onItemRootClick(
            adapter: ChannelAdapter,
            position: Int,
            channelItem: ChannelItem,
            view: View
        ) {
            if (adapter.hasOpenedView()) {
                adapter.closeOpenedView()
            }
            // Same flow as onCheckboxClick. The listener is told only after the adapter's own
            // selection state is updated.
            if (adapter.selectedPosition != position) {
                adapter.selectItem(adapter.selectedPosition, position)
                adapter.listener?.onChannelSelected(channelItem, position)
            }
        }
    }
}
