/*
 * Wraps an inflated profile layout in a FrameLayout and exposes its user icon and level text, with
 * setters for the icon drawable, the text and the text color.
 */
package world.letsgo.booster.android.pages.base

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import databinding.ViewCustomProfileBinding

class CustomProfileView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * 使用 View Binding 获取视图实例
     */
    var binding: ViewCustomProfileBinding = ViewCustomProfileBinding.inflate(LayoutInflater.from(context), this, true)

    val userIconImage: ImageView = binding.imgUserIconState
    val levelText: TextView = binding.tvUserCurrentLevel

    /**
     * 设置用户图标
     */
    fun setAccountLevelImage(resId: Drawable?) {
        // A null drawable leaves the current image unchanged.
        resId?.let { userIconImage.setImageDrawable(it) }
    }

    /**
     * 设置用户状态文案
     */
    fun setAccountState(state: String) {
        levelText.text = state
    }

    /**
     * 设置用户状态文字颜色
     */
    fun setAccountStateColor(color: Int) {
        levelText.setTextColor(color)
    }
}
