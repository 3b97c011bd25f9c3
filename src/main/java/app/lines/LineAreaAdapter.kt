/*
 * Shows a list of line-area codes as selectable cards. onCreateViewHolder inflates the binding and
 * attaches one click listener per holder. onBindViewHolder delegates to bindItem, which sets the
 * flag, label, checkbox icon and card background from the area saved under "user_select_line_area"
 * and from the account level. Clicks do not change the saved area here. They are only reported to
 * the OnLineAreaListener, and refresh redraws every row after the caller acts.
 */
package app.lines

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.ListItemBinding
import app.state.CountryResources
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.Account

class LineAreaAdapter(
    private val context: Context,
    private val lineAreas: List<String>?
) : RecyclerView.Adapter<LineAreaAdapter.LineAreaViewHolder>() {
    private var listener: OnLineAreaListener? = null

    fun bindItem(holder: LineAreaViewHolder, position: Int) {
        // With a null list the row is left untouched.
        val areas = lineAreas ?: return
        // The item is looked up by bindingAdapterPosition, not by the position argument.
        val adapterPosition = holder.bindingAdapterPosition
        val adapterItem = areas[adapterPosition]
        // Index 0 always gets the auto label and icon, whatever its code string is.
        if (adapterPosition == 0) {
            holder.nameView.text = context.getText(R.string.line_area_auto)
            holder.flagView.setImageResource(R.drawable.ic_line_area_auto)
        } else {
            holder.flagView.setImageResource(CountryResources.getCountryFlag(adapterItem))
            holder.nameView.text = context.resources.getString(R.string.line_area_format)
                .format(args = arrayOf(CountryResources.getCountryName(adapterItem)))
        }
        // A row is selected when the stored code equals its code exactly. "00" is returned when
        // nothing is stored.
        val isSelected =
            (LetsApplication.kv.getString("user_select_line_area", "00") == adapterItem)
        val checkBox = holder.checkBox
        // Standard-level accounts see a locked icon on every row except the first. The checked
        // state still follows the selection.
        if (Account().userCurrentLevel.equals("standard", ignoreCase = true) && position != 0) {
            checkBox.setButtonDrawable(ContextCompat.getDrawable(context, R.drawable.ic_line_locked))
        } else {
            checkBox.setButtonDrawable(ContextCompat.getDrawable(context, R.drawable.line_check_selector))
        }
        checkBox.isChecked = isSelected
        holder.cardView.background = ContextCompat.getDrawable(
            context,
            if (isSelected) R.drawable.bg_line_area_selected else R.drawable.bg_line_area_unselected
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LineAreaViewHolder {
        val vh = LineAreaViewHolder(
            ListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
        // The listener is attached once per holder and reads the position only at click time, so
        // recycled holders report the right row.
        bindClickListener(vh)
        return vh
    }

    fun refresh(position: Int) {
        notifyDataSetChanged()
    }

    fun bindClickListener(holder: LineAreaViewHolder) {
        holder.cardView.setOnClickListener {
            val position = holder.bindingAdapterPosition
            // A click that arrives while the holder has no adapter position, for example during a
            // removal, is ignored.
            if (position == androidx.recyclerview.widget.RecyclerView.NO_POSITION) return@setOnClickListener
            val areas = lineAreas ?: return@setOnClickListener
            val area = areas[position]
            val current = LetsApplication.kv.getString("user_select_line_area", "00")
            // A click on the row that is already saved does nothing, comparing case-insensitively.
            // So does a click when the stored value is null.
            if (current == null || area.equals(current, ignoreCase = true)) return@setOnClickListener
            val level = Account().userCurrentLevel
            // Expired is checked first, so it blocks every row including the first. Standard
            // blocks only rows after the first. Any other level reports the area and its position.
            when {
                level.equals("expired", ignoreCase = true) -> listener?.onExpiredRestricted()
                level.equals("standard", ignoreCase = true) && position != 0 -> listener?.onStandardRestricted()
                else -> listener?.onLineSelected(area, position)
            }
        }
    }

    class LineAreaViewHolder(itemView: ListItemBinding) : RecyclerView.ViewHolder(itemView.root) {
        val flagView: ImageView = itemView.imageView
        val nameView: TextView = itemView.textView
        val checkBox: CheckBox = itemView.checkBox
        val cardView: CardView = itemView.cardView
    }
    
    interface OnLineAreaListener {
        fun onLineSelected(lineArea: String, position: Int)
        fun onStandardRestricted()
        fun onExpiredRestricted()
    }

    override fun getItemCount(): Int {
        // A null list shows no rows.
        return lineAreas?.size ?: 0
    }

    fun setListener(listener: OnLineAreaListener) {
        // Only one listener is kept, and each call replaces the previous one.
        this.listener = listener
    }

    override fun onBindViewHolder(holder: LineAreaViewHolder, position: Int) {
        bindItem(holder, position)
    }
}
