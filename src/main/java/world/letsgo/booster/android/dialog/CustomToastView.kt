/*
 * A closable message banner built as a FrameLayout. The companion creates and shows it, and
 * addToParent pins it to a parent's bottom edge with a dp margin. show sets the text and schedules
 * a dismiss on the main-thread handler. dismiss runs from that timer or from the close button; it
 * hides the view and notifies the listener. pendingHide is the single shared timer slot, cleared
 * before every reschedule and on detach.
 */
package world.letsgo.booster.android.dialog

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication

class CustomToastView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Bound to the main looper, so the delayed hide runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var dismissListener: OnDismissListener? = null
    private val messageView: TextView
    private val closeButton: ImageView
    /**
     * The one scheduled hide, kept so it can be removed; null when nothing is scheduled.
     */
    private var pendingHide: Runnable? = null

    init {
        // 加载布局并绑定视图
        val view = LayoutInflater.from(context).inflate(R.layout.view_custom_toast, this, true)
        // Both ids must exist in the layout, or construction throws.
        messageView = view.findViewById<TextView>(R.id.toast_message)!!
        closeButton = view.findViewById<ImageView>(R.id.toast_close)!!

        // 设置关闭按钮的点击事件
        closeButton.setOnClickListener { dismiss() }
    }

    // 显示通用 Toast
    fun show(message: String, duration: Long) {
        messageView.text = message
        visibility = VISIBLE

        // 在指定的 duration 后隐藏
        cancelPendingHide()
        pendingHide = Runnable { dismiss() }
        handler.postDelayed(pendingHide!!, duration)
    }

    // 隐藏通用 Toast
    fun dismiss() {
        // Stops a pending timer from firing again after a close click; the listener is still
        // notified on every call.
        cancelPendingHide()
        visibility = GONE
        dismissListener?.onDismiss()
    }

    /**
     * 取消之前创建的延迟隐藏消息
     */
    private fun cancelPendingHide(): Unit {
        val runnable = pendingHide
        if (runnable != null) {
            handler.removeCallbacks(runnable)
        }
        pendingHide = null
    }

    /**
     * 从视图树中移除Toast时，清理相关资源
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cancelPendingHide()
        clearDismissListener()
    }

    /**
     * 清理关闭监听器
     */
    private fun clearDismissListener() {
        dismissListener = null
    }

    fun setOnDismissListener(listener: OnDismissListener?) {
        dismissListener = listener
    }

    // 动态设置边距 setMargins: 接受两个 Int 参数，分别是左右边距。用于动态设置 View 的边距。
    fun setMargins(leftMargin: Int, rightMargin: Int) {
        val layoutParams = layoutParams as MarginLayoutParams
        layoutParams.setMargins(leftMargin, layoutParams.topMargin, rightMargin, layoutParams.bottomMargin)
        setLayoutParams(layoutParams)
    }

    interface OnDismissListener {
        fun onDismiss()
    }

    companion object {
        /**
         * 生成默认的 Toast
         */
        fun makeToast(context: Context, message: String, duration: Long): CustomToastView {
            val toastView = CustomToastView(context)
            toastView.show(message, duration)
            return toastView
        }

        /**
         * Scales by screen density and truncates: at density 1.5, 15.5dp gives 23.25 and returns
         * 23.
         */
        fun dpToPx(dp: Float): Int {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,  // 指定单位为dp
                dp,                           // 输入值
                LetsApplication.instance.resources.displayMetrics // 当前设备的显示度量
            ).toInt()                         // 将 Float 转换为 Int
        }

        /**
         * 动态添加自定义 Toast 到父布局底部
         */
        fun addToParent(parentView: ViewGroup, toastView: CustomToastView, dp: Float) {
            val layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM
                bottomMargin = dpToPx(dp)
            }

            parentView.addView(toastView, layoutParams)
        }
    }
}
