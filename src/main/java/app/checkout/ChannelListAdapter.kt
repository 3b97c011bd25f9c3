/*
 * Shows payment channels in a RecyclerView and tracks one selected row in selectedPosition, where
 * -1 means none. bindItem wires three tap targets on each row back to the adapter. Each tap
 * handler closes any open sliding row, then moves the selection through updateSelection and
 * reports the result to the ChannelClickListener. SlidingButtonView calls onOpened and
 * onTouchDown, which is how the adapter knows which row is open. selectedPosition is set during
 * binding, changed by updateSelection and shifted by removeItem.
 */
package app.checkout

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.SlidingItemBinding
import app.util.UiHelper
import world.letsgo.booster.android.R
import world.letsgo.booster.android.data.bean.ChannelItem
import world.letsgo.booster.android.pages.purchase.paychannel.SlidingButtonView

/**
 * Adapter for the list of payment channels; Stripe rows can be slid open
 * to reveal a delete action.
 */
class ChannelListAdapter(
    private val context: Context,
    private val darkTheme: Boolean
) : RecyclerView.Adapter<ChannelListAdapter.ChannelViewHolder>(), SlidingButtonView.SwipeListener {
    /**
     * Stores the same list reference given to setItems. The adapter flips isSelected flags on its
     * items and removes entries from it. It stays null until setItems is called, and in that state
     * getItemCount returns 0.
     */
    private var items: MutableList<ChannelItem>? = null
    private var listener: ChannelClickListener? = null
    private var recyclerView: RecyclerView? = null

    /**
     * Row index of the current selection, or -1 when there is none.
     */
    private var selectedPosition = -1
    /**
     * The row that onOpened last reported as open. Null means no row is open, which is all that
     * isSlidingViewOpen checks.
     */
    private var openedButton: SlidingButtonView? = null

    fun setListener(listener: ChannelClickListener) {
        this.listener = listener
    }

    /**
     * A null list is replaced by an empty one. No notify call is made and selectedPosition is not
     * reset, so the RecyclerView only shows the new list once it is notified.
     */
    fun setItems(items: MutableList<ChannelItem>?) {
        this.items = items ?: mutableListOf()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val binding = SlidingItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ChannelViewHolder(binding)
    }

    override fun getItemCount() = items?.size ?: 0

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        bindItem(holder, position)
    }

    /**
     * The cast assumes the callback comes from a SlidingButtonView. Any other view type throws
     * ClassCastException.
     */
    override fun onOpened(view: View) {
        openedButton = view as SlidingButtonView
    }

    /**
     * Touching a different row closes the one already open. Touching the open row itself leaves it
     * open.
     */
    override fun onTouchDown(buttonView: SlidingButtonView) {
        if (isSlidingViewOpen()) {
            if (openedButton != buttonView) {
                closeOpenedView()
            }
        }
    }

    /**
     * Only channels whose ucid is "stripe" in any case get the callback; other rows only have the
     * open row closed. isChecked passes the item's existing isSelected flag, which this tap does
     * not change.
     */
    fun onOptionClick(channelItem: ChannelItem, position: Int, view: View) {
        if (isSlidingViewOpen()) {
            closeOpenedView()
        }

        if (!channelItem.ucid.equals("stripe", true))
            return

        listener?.onChannelOptionChanged(channelItem, position, channelItem.isSelected)
    }

    /**
     * Tapping the row that is already selected returns early, so these taps never reach the
     * deselect branch of updateSelection.
     */
    fun onCardClick(position: Int, channelItem: ChannelItem, view: View) {
        if (isSlidingViewOpen()) {
            closeOpenedView()
        }
        if (selectedPosition == position)
            return

        updateSelection(selectedPosition, position)
        listener?.onChannelSelected(channelItem, position)

    }

    /**
     * Follows the same path as onCardClick but is reached from the checkbox instead of the card
     * body.
     */
    fun onItemClick(position: Int, channelItem: ChannelItem, view: View) {
        if (isSlidingViewOpen()) {
            closeOpenedView()
        }
        if (selectedPosition == position)
            return

        updateSelection(selectedPosition, position)
        listener?.onChannelSelected(channelItem, position)
    }

    // Selects, deselects or moves the selection and refreshes the affected rows.
    fun updateSelection(preSelectPosition: Int, position: Int) {
        // Throws IndexOutOfBoundsException for an out-of-range position. The tap handlers pass
        // bindingAdapterPosition only after ruling out NO_POSITION.
        val channelItem = items?.get(position)

        // Example: row 2 is selected and row 5 is tapped. Both preSelectPosition and
        // selectedPosition are 2, so the else branch sets item 5 true and item 2 false, and
        // selectedPosition becomes 5. Item 2 is then cleared again below, and rows 2 and 5 are
        // redrawn.
        if (selectedPosition == -1) {
            channelItem?.isSelected = true
            selectedPosition = position
        } else if (selectedPosition == position) {
            channelItem?.isSelected = false
            selectedPosition = -1
        } else {
            channelItem?.isSelected = true
            items?.get(selectedPosition)?.isSelected = false
            selectedPosition = position
        }
        // The previous row is cleared by the caller's index. When that index equals position, as
        // in the deselect case, the same row is notified twice.
        if (preSelectPosition != -1) {
            items?.get(preSelectPosition)?.isSelected = false
            notifyItemChanged(preSelectPosition)
        }
        notifyItemChanged(position)
    }


    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this@ChannelListAdapter.recyclerView = recyclerView
    }

    fun isSlidingViewOpen(): Boolean {
        return openedButton != null
    }

    /**
     * Clearing the reference makes isSlidingViewOpen false until onOpened reports another row.
     */
    fun closeOpenedView() {
        openedButton?.close()
        openedButton = null
    }

    fun bindItem(holder: ChannelViewHolder, position: Int) {
        // Skips binding when the list is unset or empty.
        if (items == null || items?.size == 0)
            return

        // Registers the adapter so this row's onOpened and onTouchDown calls reach it.
        holder.channelItemRoot.setSlidingButtonListener(this)

        // Sets the content container to the full screen width from UiHelper on every bind.
        holder.channelItemLayout.container.layoutParams.width = UiHelper.getScreenWidth(context)

        // Looked up by the holder's current adapter position, which the click handlers below also
        // read when tapped.
        items?.get(holder.bindingAdapterPosition)?.let { channel ->
            if (channel.isSelected)
                // Each bound row whose item is flagged selected overwrites selectedPosition, so if
                // several items are flagged, the last one bound wins.
                selectedPosition = holder.bindingAdapterPosition

            // Only rows whose ucid is "stripe" in any case accept slide touches.
            holder.channelItemRoot.canTouch = channel.ucid.equals("stripe", true)

            holder.bind(context, channel, darkTheme)

            // The position is read again at tap time because removals can move the row after
            // binding. NO_POSITION means the holder no longer maps to an item, and the tap is
            // dropped. The channel itself is the one captured at bind time.
            holder.optionCheckBox.setOnClickListener {
                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION)
                    this@ChannelListAdapter.onItemClick(pos, channel, it)
            }

            holder.channelItemLayout.container.setOnClickListener {
                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION)
                    this@ChannelListAdapter.onCardClick(pos, channel, it)
            }

            holder.deleteCard.setOnClickListener {
                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION)
                    this@ChannelListAdapter.onOptionClick(channel, pos, it)
            }
        }
    }

    /**
     * Later rows shift down by one, and a kept selectedPosition follows its item. isReset clears it
     * to -1 but leaves the item flags as they are.
     */
    fun removeItem(position: Int, isReset: Boolean) {
        // removeAt throws for an out-of-range index. If items is null, nothing is removed, but
        // selectedPosition is still adjusted below.
        items?.let { it ->
            it.removeAt(position)
            notifyItemRemoved(position)
        }
        // Example: selectedPosition is 4. Removing row 1 makes it 3, removing row 4 sets it to -1,
        // and removing row 6 leaves it at 4.
        if (isReset)
            selectedPosition = -1
        else if (position == selectedPosition)
            selectedPosition = -1
        else if (position < selectedPosition)
            selectedPosition--
    }

    /**
     * onChannelSelected fires after the selection moves. onChannelOptionChanged fires from the
     * delete target of a stripe row.
     */
    interface ChannelClickListener {
        fun onChannelSelected(channel: ChannelItem, position: Int)
        fun onChannelOptionChanged(channel: ChannelItem, position: Int, isChecked: Boolean)
    }

    /**
     * Maps binding views to roles: contentView is the sliding root, titleView is the delete
     * target, and actions is the card holding the icon, name, note and checkbox.
     */
    class ChannelViewHolder(binding: SlidingItemBinding) : RecyclerView.ViewHolder(binding.root) {
        val channelItemRoot = binding.contentView
        val deleteCard = binding.titleView
        val channelItemLayout = binding.actions
        val channelIcon = channelItemLayout.iconView
        val channelName = channelItemLayout.subtitleView
        val channelNote = channelItemLayout.titleView
        val optionCheckBox = channelItemLayout.checkBox

        fun bind(context: Context, channelItem: ChannelItem, darkTheme: Boolean) {
            channelName.text = channelItem.name
            // The icon is chosen by an exact, case-sensitive ucid match, unlike the
            // case-insensitive stripe checks in the adapter. For example, a ucid of "Stripe"
            // slides but gets the fallback icon here.
            channelIcon.setImageDrawable(
                ContextCompat.getDrawable(
                    context, when (channelItem.ucid) {
                        "googleplay" -> {
                            R.drawable.U
                        }

                        "wechat" -> {
                            R.drawable.k2
                        }

                        "stripe" -> {
                            // Stripe card names are tested in order with case-insensitive
                            // substring matches, and the first match wins. A null name fails every
                            // test and falls to the default icon.
                            when {
                                channelItem.name?.contains("visa", true) == true -> R.drawable.h2
                                channelItem.name?.contains("JCB", true) == true -> R.drawable.G0
                                channelItem.name?.contains("Discover", true) == true -> R.drawable.F
                                channelItem.name?.contains(
                                    "Diners Club",
                                    true
                                ) == true -> R.drawable.E

                                channelItem.name?.contains(
                                    "American Express",
                                    true
                                ) == true -> R.drawable.d

                                channelItem.name?.contains(
                                    "MasterCard",
                                    true
                                ) == true -> R.drawable.T0

                                channelItem.name?.contains("UnionPay", true) == true -> R.drawable.X1
                                else -> R.drawable.Z1
                            }
                        }

                        "alipay" -> R.drawable.c
                        "unionpay" -> R.drawable.Y1
                        "paytm" -> R.drawable.j1
                        "webmoney" -> R.drawable.j2
                        else -> R.drawable.h1
                    }
                )
            )
            // Both the checked state and the checkbox drawable come from isSelected, with a
            // separate drawable pair for each theme.
            optionCheckBox.isChecked = channelItem.isSelected
            optionCheckBox.buttonDrawable = if (channelItem.isSelected) {
                ContextCompat.getDrawable(
                    context, if (darkTheme) {
                        R.drawable.q
                    } else {
                        R.drawable.o1
                    }
                )

            } else {
                ContextCompat.getDrawable(context, if (darkTheme) {
                    R.drawable.r
                } else {
                    R.drawable.p1
                })
            }

            // INVISIBLE rather than GONE keeps the note's space reserved in the layout when there
            // is no tag.
            if (!channelItem.tag.isNullOrEmpty()) {
                channelNote.visibility = View.VISIBLE
            } else {
                channelNote.visibility = View.INVISIBLE
            }
            channelNote.text = channelItem.tag
        }
    }
}
