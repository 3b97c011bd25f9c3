/*
 * Fills a RecyclerView with service cards from a ServiceData by interleaving its platinum and
 * standard item lists. onBindViewHolder passes each position to bindItem. bindItem picks a list by
 * the parity of the position and takes that list's next item through a counter. It then hands the
 * item to ServiceViewHolder.bind for styling and routes card clicks to the registered
 * ItemClickListener. The two counters are adapter state that only ever grow. In bind, colors,
 * backgrounds and badge visibility depend on the flag passed in and on whether the user level is
 * exactly "platinum".
 */
package app.purchase

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView

import app.binding.MarqueeBinding
import world.letsgo.booster.android.R
import world.letsgo.booster.android.data.bean.Account
import world.letsgo.booster.android.data.bean.ServiceData
import world.letsgo.booster.android.data.bean.ServiceDetailItem

class ServiceItemAdapter(
    private val context: Context,
    private val serviceData: ServiceData?
) : RecyclerView.Adapter<ServiceItemAdapter.ServiceViewHolder>() {

    private var clickListener: ItemClickListener? = null

    /**
     * Next index into standardContent items. It advances once for each odd-position bind that
     * finds an item and is never reset or derived from the position.
     */
    private var standardIndex = 0
    /**
     * Next index into platinumContent items. It advances once for each even-position bind that
     * finds an item and is never reset.
     */
    private var platinumIndex = 0
    
    /**
     * Only one listener is kept, so a later call replaces the earlier one. With no listener, card
     * clicks do nothing.
     */
    fun setClickListener(listener: ItemClickListener) {
        this.clickListener = listener
    }

    interface ItemClickListener {
        /**
         * This adapter always passes null as tag. The position is the one captured when the card
         * was bound.
         */
        fun onItemClick(item: ServiceDetailItem, position: Int, tag: String?)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServiceViewHolder {
        val binding = MarqueeBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ServiceViewHolder(binding)
    }

    private fun bindItem(holder: ServiceViewHolder, position: Int) {
        // Both lists need at least one item. Otherwise the holder is left as it was, with no new
        // data and no new click listener.
        val data = serviceData ?: return
        if ((data.standardContent?.items?.size ?: 0) < 1) return
        if ((data.platinumContent?.items?.size ?: 0) < 1) return

        // Item bound at this position, read later by the click listener
        var boundItem: ServiceDetailItem? = null

        // The item comes from the counter, not from the position. With 3 platinum items and 1
        // standard item, positions 0 and 2 get platinum items 0 and 1 and position 1 gets standard
        // item 0. Position 3 finds standardIndex 1 not below size 1, so it binds nothing and
        // boundItem stays null.
        if (position % 2 == 0) {
            data.platinumContent?.items?.let { items ->
                if (platinumIndex < items.size) {
                    val currentItem = items[platinumIndex]
                    boundItem = currentItem

                    val userLevel = Account().userCurrentLevel
                    // Platinum items are passed with isPlatinum = false, so bind styles them with
                    // the standard drawable and colors.
                    holder.bind(context, userLevel, false, currentItem)

                    platinumIndex++
                }
            }
        } else {
            data.standardContent?.items?.let { items ->
                if (standardIndex < items.size) {
                    val currentItem = items[standardIndex]
                    boundItem = currentItem

                    val userLevel = Account().userCurrentLevel
                    // Standard items pass true, which in bind selects the platinum drawables and
                    // colors. When the level is "platinum", bind uses the member variants instead.
                    holder.bind(context, userLevel, true, currentItem)

                    standardIndex++
                }
            }
        }

        // A new listener replaces the old one on every bind. If no item was found, clicks on this
        // card are ignored.
        holder.getCard().setOnClickListener { view ->
            val serviceItem = boundItem
            if (serviceItem != null) {
                clickListener?.onItemClick(serviceItem, position, null)
            }
        }
    }

    override fun onBindViewHolder(holder: ServiceViewHolder, position: Int) {
        bindItem(holder, position)
    }

    /**
     * The count is the sum of both list sizes, and it is zero when serviceData or either content
     * is null. Once the list for a row's parity is used up, that row binds nothing.
     */
    override fun getItemCount(): Int {
        val standardItems = serviceData?.standardContent?.items
        val standardSize = if (standardItems != null) standardItems.size else 0
        val platItems = serviceData?.platinumContent?.items
        val platinumSize = if (platItems != null) platItems.size else 0
        return standardSize + platinumSize
    }

    class ServiceViewHolder(binding: MarqueeBinding) : RecyclerView.ViewHolder(binding.root) {
        val itemRoot = binding.container
        private val card = binding.card.cardServiceItem
        val itemFrame = binding.card.frameItemLayout
        val typeView = binding.card.tvServiceType
        val priceView = binding.card.tvServicePrice
        val averageView = binding.card.tvAverage
        val discountView = binding.card.tvDiscount
        val leftTopLayout = binding.card.linearLeftTop
        val flagView = binding.marqueeText

        /**
         * card is private and exposed only through this getter, which bindItem uses to attach the
         * click listener.
         */
        fun getCard() = card

        fun bind(
            context: Context,
            userLevel: String?,
            isPlatinum: Boolean,
            serviceItem: ServiceDetailItem?
        ) {
            // 设置背景
            val backgroundRes = when {
                // The string comparison is case-sensitive, and a null level falls through to the
                // plain platinum background.
                !isPlatinum -> R.drawable.bg_service_item_standard
                userLevel == "platinum" -> R.drawable.bg_service_item_platinum_member
                else -> R.drawable.bg_service_item_platinum
            }
            itemFrame.background = ContextCompat.getDrawable(context, backgroundRes)

            val displayInfo = serviceItem?.disPlay

            // 设置标题
            TextViewCompat.setAutoSizeTextTypeWithDefaults(typeView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
            // The title is auto-sized uniformly between 1 and 100 sp in 1 sp steps. This setting
            // is reapplied on every bind.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(typeView, 1, 100, 1, TypedValue.COMPLEX_UNIT_SP)

            val title = displayInfo?.title
            typeView.visibility = if (!title.isNullOrEmpty()) View.VISIBLE else View.GONE
            typeView.text = title

            // The title color is set only in the member case. In every other case the view keeps
            // whatever color it already had.
            if (isPlatinum && userLevel == "platinum") {
                typeView.setTextColor(ContextCompat.getColor(context, R.color.service_text_platinum_member))
            }

            // 设置副标题
            val subTitle = displayInfo?.subTitle
            priceView.visibility = if (!subTitle.isNullOrEmpty()) View.VISIBLE else View.GONE
            priceView.text = subTitle
            // The subtitle has a fixed 17 sp size, unlike the auto-sized title.
            priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            priceView.setTextColor(
                if (isPlatinum) {
                    if (userLevel == "platinum") ContextCompat.getColor(context, R.color.service_text_platinum_member)
                    else ContextCompat.getColor(context, R.color.service_text_platinum)
                } else {
                    ContextCompat.getColor(context, R.color.service_text_standard)
                }
            )

            // 设置平均价格
            val average = displayInfo?.average
            averageView.visibility = if (!average.isNullOrEmpty()) View.VISIBLE else View.GONE
            averageView.text = average
            averageView.setTextColor(
                if (!isPlatinum) ContextCompat.getColor(context, R.color.service_text_standard)
                else if (userLevel == "platinum") ContextCompat.getColor(context, R.color.service_text_platinum_member)
                else ContextCompat.getColor(context, R.color.service_text_platinum)
            )

            // 设置旗帜标签
            val flag = displayInfo?.flag
            // When flag is null or empty, flagView is not touched, so its visibility, margins and
            // text stay as they were.
            if (!flag.isNullOrEmpty()) {
                val layoutParams = flagView.layoutParams as FrameLayout.LayoutParams
                val hasDiscount = !displayInfo?.disCount.isNullOrEmpty()

                if (hasDiscount) {
                    // These margins are in pixels. The flag is inset 100 px per side when a
                    // discount is present and 30 px otherwise.
                    layoutParams.leftMargin = 100
                    layoutParams.rightMargin = 100
                } else {
                    layoutParams.leftMargin = 30
                    layoutParams.rightMargin = 30
                }

                flagView.layoutParams = layoutParams
                // The flag is hidden only when isPlatinum is true and the level is "platinum".
                flagView.visibility = if (userLevel == "platinum" && isPlatinum) View.GONE else View.VISIBLE
                flagView.text = displayInfo?.flag
            }

            // 设置折扣
            if (!displayInfo?.disCount.isNullOrEmpty()) {
                leftTopLayout.apply {
                    visibility = if (isPlatinum && userLevel == "platinum") View.GONE else View.VISIBLE
                    // The badge background depends on isPlatinum alone and ignores the user level.
                    background = if (isPlatinum) {
                        ContextCompat.getDrawable(context, R.drawable.bg_discount_platinum)
                    } else {
                        ContextCompat.getDrawable(context, R.drawable.bg_discount_standard)
                    }
                }

                discountView.setDegrees(315)
                // Unlike the other texts, the discount color has no member variant.
                discountView.setTextColor(
                    if (isPlatinum) ContextCompat.getColor(context, R.color.service_text_platinum)
                    else ContextCompat.getColor(context, R.color.service_text_standard)
                )
                discountView.text = serviceItem?.disPlay?.disCount
            } else {
                leftTopLayout.visibility = View.GONE
            }
        }
    }
}
