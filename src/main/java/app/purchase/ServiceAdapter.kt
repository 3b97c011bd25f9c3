/*
 * Shows the standard and platinum plans of one ServiceData as a single RecyclerView list of cards,
 * with the two lists interleaved. Each card is styled by its plan and by the user's level.
 * onBindViewHolder takes platinum items for even positions and standard items for odd ones,
 * reading them through two running indices held in the adapter. It passes each item to
 * ServiceViewHolder.bind, which sets backgrounds, colours, text visibility and the corner discount
 * badge. A listener set through setOnItemClickListener receives the bound item and its position
 * when a card is tapped.
 */
package app.purchase

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.MarqueeCardBinding
import world.letsgo.booster.android.R
import world.letsgo.booster.android.data.bean.Account
import world.letsgo.booster.android.data.bean.ServiceData
import world.letsgo.booster.android.data.bean.ServiceDetailItem
import world.letsgo.booster.android.pages.purchase.LeanTextView
import world.letsgo.booster.android.pages.purchase.HorizontalTextView

/**
 * 服務內容項目 RecyclerView 的适配器类。
 *
 */
class ServiceAdapter(
    private val mContext: Context,
    private val serviceData: ServiceData?,
) : RecyclerView.Adapter<ServiceAdapter.ServiceViewHolder>() {
    // 用于跟踪 standardList 和 platinumList 的索引，索引从 0 开始
    private var standardIndex = 0
    /**
     * Both indices only grow: each successful bind of that kind advances one, and nothing here
     * resets them. So the item a position shows depends on how many binds of its kind ran before
     * it, not on the position alone.
     */
    private var platinumIndex = 0

    // 監聽器，用於通知點擊事件
    private var itemClickListener: OnItemClickListener? = null

    // 定義一個監聽器介面
    interface OnItemClickListener {
        /**
         * The only call in this adapter passes null for type.
         */
        fun onItemClick(item: ServiceDetailItem, position: Int, type: String?) // 傳入 item、position 和 type
    }

    // 用于持有 RecyclerView 项目视图的 ViewHolder 类。
    class ServiceViewHolder(
        itemView: MarqueeCardBinding,
    ) : RecyclerView.ViewHolder(itemView.root) {
        /**
         * The holder looks up its views once from the binding; the card views come from the nested
         * item binding, and the marquee from the outer one.
         */
        val itemRoot: FrameLayout = itemView.container
        val card: CardView = itemView.item.card
        val itemFrame: FrameLayout = itemView.item.container
        val typeText: TextView = itemView.item.badge
        val priceText: TextView = itemView.item.subtitle
        val averageText: TextView = itemView.item.title
        val discountText: LeanTextView = itemView.item.price
        val leftTopLayout: LinearLayout = itemView.item.details
        val flagText: HorizontalTextView = itemView.marquee

        /**
         * Most views are written in every call. typeText's colour is set only for a platinum user
         * on a standard card, and flagText only when a flag exists; otherwise they keep whatever
         * the view already had.
         */
        fun bind(
            context: Context,
            userLevel: String?,
            isStandard: Boolean,
            item: ServiceDetailItem?,
        ) {
            // 設置 item 背景
            if (isStandard) {
                // standardList 的項目，platinum用戶使用 a2，一般用戶使用 s
                itemFrame.background = (
                    if (userLevel ==
                        "platinum"
                    ) {
                        // userLevel must equal "platinum" exactly; null or any other value selects
                        // R.drawable.s.
                        ContextCompat.getDrawable(context, R.drawable.a2)
                    } else {
                        ContextCompat.getDrawable(context, R.drawable.s)
                    }
                )
            } else {
                itemFrame.background = ContextCompat.getDrawable(context, R.drawable.q1)
            }
            // 設置 typeText 自動調整：文字自動調整大小，使其寬度和容器平行並填滿容器
            TextViewCompat.setAutoSizeTextTypeWithDefaults(
                typeText,
                TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM,
            )
            // With uniform auto-size from 1 sp to 100 sp in 1 sp steps, the badge text scales to
            // fill the badge's bounds.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                typeText,
                1, // 最小字體大小（單位由最後一個參數決定）
                100, // 最大字體大小（單位由最後一個參數決定）
                1, // 字體大小的最小增減值（單位由最後一個參數決定）
                TypedValue.COMPLEX_UNIT_SP, // 字體大小的單位
            )
            // typeText 文字個數為零時隱藏
            typeText.visibility = ( if (item?.disPlay?.title.isNullOrEmpty()) View.GONE else View.VISIBLE )
            // A null item or disPlay gives a null title, which hides the view through the check
            // above.
            typeText.text = item?.disPlay?.title
            // typeText 文字顏色
            if (isStandard) {
                // standardList 的項目，platinum用戶更換文字顏色
                if (userLevel == "platinum") {
                    typeText.setTextColor(ContextCompat.getColor(context, R.color.q))
                }
            }
            // priceText 文字個數為零時隱藏
            priceText.visibility = ( if (item?.disPlay?.subTitle.isNullOrEmpty()) View.GONE else View.VISIBLE )
            priceText.text = item?.disPlay?.subTitle
            // The size is reset to 17 sp on every bind, whatever the layout declares.
            priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            // The colour follows the same three-way rule as averageText: standard with platinum
            // user gives q, standard with any other user gives f, and premium gives u.
            priceText.setTextColor(
                if (isStandard) {
                    if (userLevel == "platinum") {
                        ContextCompat.getColor(context, R.color.q)
                    } else {
                        ContextCompat.getColor(context, R.color.f)
                    }
                } else {
                    ContextCompat.getColor(context, R.color.u)
                },
            )
            // averageText 文字個數為零時隱藏
            averageText.visibility = ( if (item?.disPlay?.average.isNullOrEmpty()) View.GONE else View.VISIBLE )
            averageText.text = item?.disPlay?.average
            // averageText 文字顏色，standard 有分一般用戶和platinum 用戶
            averageText.setTextColor(
                ContextCompat.getColor(
                    context,
                    if (!isStandard) {
                        R.color.u // premium服務
                    } else {
                        if (userLevel == "platinum") {
                            R.color.q // standard服務，platinum用戶
                        } else {
                            R.color.f // standard服務，一般用戶
                        }
                    },
                ),
            )
            // flagText
            if (!item?.disPlay?.flag.isNullOrEmpty()) {
                val layoutParams = flagText.layoutParams as FrameLayout.LayoutParams
                // leftMargin 取決於 discountText 文字個數是否為零
                layoutParams.leftMargin = if (item?.disPlay?.disCount.isNullOrEmpty()) 30 else 100
                // rightMargin 取決於 discountText 文字個數是否為零
                layoutParams.rightMargin = if (item?.disPlay?.disCount.isNullOrEmpty()) 30 else 100
                flagText.layoutParams = layoutParams
                // marquee 文字在 platinum 用戶的 standard 項目上隱藏
                flagText.visibility = ( if (((userLevel == "platinum") && isStandard)) View.GONE else View.VISIBLE )
                flagText.text = item?.disPlay?.flag
            }
            // premium 或 standard 其中之一，discountText 文字個數為零時隱藏
            if (!item?.disPlay?.disCount.isNullOrEmpty()) {
                // The badge follows the same rule as the marquee: it is hidden for a platinum user
                // on a standard card.
                leftTopLayout.visibility = ( if (isStandard && (userLevel == "platinum")) View.GONE else View.VISIBLE )
                leftTopLayout.background =(
                    if (isStandard) {
                        ContextCompat.getDrawable(context, R.drawable.t0) // standard
                    } else {
                        ContextCompat.getDrawable(context, R.drawable.r0) // premium
                    }
                )
                // Passes 315 to LeanTextView.setDegrees on every bind that has a discount.
                discountText.setDegrees(315) // 旋轉角度 315 度
                discountText.setTextColor(if (isStandard)ContextCompat.getColor(context, R.color.f) else ContextCompat.getColor(context, R.color.u))
                discountText.text = item?.disPlay?.disCount
            } else {
                // With no discount text, the whole corner layout is hidden, so its background and
                // text are not updated.
                leftTopLayout.visibility = View.GONE
            }
        }
    }

    // 設定監聽器的方法
    fun setOnItemClickListener(listener: OnItemClickListener) {
        itemClickListener = listener
    }

    /**
     * 在指定的 ViewGroup 中创建新的 ViewHolder（当 RecyclerView 需要一个新的 ViewHolder 时被调用）。
     * @param group 将包含此新创建的 View 的 ViewGroup。
     * @param viewType 新 View 的视图类型。
     * @return 一个新的 ServiceViewHolder，用于持有 View。
     */
    override fun onCreateViewHolder(
        group: ViewGroup,
        viewType: Int,
    ): ServiceViewHolder {
        // attachToParent is false because RecyclerView adds the item view to the list itself.
        val itemView =
            MarqueeCardBinding.inflate(
                LayoutInflater.from(group.context),
                group,
                false,
            )
        return ServiceViewHolder(itemView)
    }

    /**
     * 返回在 RecyclerView 中显示的项目总数。
     * @return 项目总数。
     */
    override fun getItemCount(): Int = (serviceData?.standardContent?.items?.size ?:0) + (serviceData?.platinumContent?.items?.size ?: 0)

    // 用于在指定位置将数据绑定到 RecyclerView 项目视图的 ViewHolder 的方法。
    override fun onBindViewHolder(
        itemViewHolder: ServiceViewHolder,
        position: Int,
    ) {
        // When there is no data, nothing is bound and no click listener is set, so the holder
        // keeps its earlier contents.
        if (serviceData == null) {
            return
        }
        // 确保 standardList 和 platinumList 存在
        val standardList = serviceData.standardContent?.items
        val standardListSize = standardList?.size ?: 0
        // Both lists must be non-empty before anything is bound. For example, with 3 standard
        // items and 0 platinum items, getItemCount returns 3, but every bind returns here.
        if (standardListSize < 1) {
            return
        }
        // 確保 platinum 方案存在
        val platinumList = serviceData.platinumContent?.items
        val platinumListSize = platinumList?.size ?: 0
        if (platinumListSize < 1) {
            return
        }
        // 偶数位置放置 platinum 項目，奇数位置放置 standard 項目
        val itemService: ServiceDetailItem? =
            if (position % 2 == 0) {
                // Example with 3 platinum and 2 standard items: the count is 5. On the first pass,
                // positions 0, 2 and 4 take platinum indices 0, 1 and 2, and positions 1 and 3
                // take standard indices 0 and 1.
                if ((platinumList != null) && (platinumIndex < platinumList.size)) {
                    val item = platinumList[platinumIndex]
                    itemViewHolder.bind(
                        mContext,
                        Account().userCurrentLevel,
                        false,
                        item, // 传入 Item 参数
                    )
                    // The index advances only after a successful bind, so it never passes the
                    // list's size.
                    platinumIndex++
                    item
                } else {
                    // Once a list's index reaches its size, the holder is left unbound and its
                    // card click does nothing.
                    null
                }
            } else {
                if ((standardList != null) && (standardIndex < standardList.size)) {
                    val item = standardList[standardIndex]
                    itemViewHolder.bind(
                        mContext,
                        Account().userCurrentLevel,
                        true,
                        item, // 传入 Item 参数
                    )
                    standardIndex++
                    item
                } else {
                    null
                }
            }
        // 當item卡片被點擊時，觸發監聽器
        itemViewHolder.card.setOnClickListener {
            // The listener is read at click time, so one set after binding still receives clicks.
            // The item and position are the ones captured at this bind.
            itemService?.let { it1 -> itemClickListener?.onItemClick(it1, position, null) }  // 通知點擊事件
        }
    }
}
