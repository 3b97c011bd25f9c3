/*
 * Shows a non-cancelable dialog that loads a GIF from the URL passed under KEY_URL into the right
 * icon with Glide, with a spinning placeholder while it loads. When the GIF is ready it plays once
 * from the first frame, and the play overlay (actionLayout) shows again when it ends. Tapping the
 * overlay plays the GIF again and hides the overlay. The Glide listener and the click handler
 * share gifDrawable, so play taps do nothing until loading has finished. A failed load shows a
 * toast and closes the dialog, and the left icon closes it at any time.
 */
package app.servicealive

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.GlideException
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import app.ui.binding.IconItemBinding
import app.util.UiHelper
import app.pages.BaseSwipeBackFragment
import world.letsgo.booster.android.R

/**
 * 点击「观看引导视频」按钮弹出的视频弹窗。用 Glide 加载 [KEY_URL] 指向的动图，
 * 点击播放按钮开始播放；加载失败时弹 N4 提示并关闭。
 */
class ServiceAliveVideoDialog : BaseSwipeBackFragment() {

    /**
     * Argument key for the GIF address; ServiceAliveWizardFragment fills it with its tutorial URL.
     */
    companion object {
        const val KEY_URL = "KEY_URL"
    }

    private var binding: IconItemBinding? = null
    /**
     * Stays null until Glide delivers the GIF, so onPlayVideoClick has nothing to start before
     * loading finishes.
     */
    private var gifDrawable: GifDrawable? = null

    override fun getLogTag(): String? = null

    override fun getContentView(): View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With cancel turned off, back presses and outside taps do not close the dialog; only the
        // close icon or a failed load does.
        isCancelable = false
        // A transparent window background leaves only the inflated layout's own shape visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        binding = IconItemBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        binding?.leftIcon?.setOnClickListener { onCloseClick(it) }
        binding?.actionLayout?.setOnClickListener { onPlayVideoClick(it) }
        loadVideo()
    }

    override fun onStart() {
        super.onStart()
        // Dim the screen behind the dialog.
        dialog?.window?.let { w ->
            val params = w.attributes
            // 0.85 darkens the content behind the dialog to 85% dim.
            params.dimAmount = 0.85f
            w.attributes = params
        }
    }

    fun onCloseClick(v: View) {
        dismiss()
    }

    fun onPlayVideoClick(v: View) {
        val drawable = gifDrawable
        // The isRunning check keeps a tap during playback from doing anything; once the single
        // loop has ended and the drawable has stopped, a tap plays it again.
        if (drawable != null && !drawable.isRunning) {
            drawable.start()
            binding?.actionLayout?.visibility = View.INVISIBLE
        }
    }

    private fun loadVideo() {
        // Without a URL argument the method returns before creating the spinner, so the image
        // stays empty.
        val url = arguments?.getString(KEY_URL) ?: return

        // The spinner is the placeholder; its 2 dp stroke and 20 dp radius are converted to pixels
        // with UiHelper.dpToPx.
        val progressDrawable = CircularProgressDrawable(requireContext()).apply {
            strokeWidth = UiHelper.dpToPx(requireContext(), 2f)
            centerRadius = UiHelper.dpToPx(requireContext(), 20f)
            setColorSchemeColors(Color.parseColor("#2686e9"))
            start()
        }

        // If the binding is gone, no request is made.
        binding?.rightIcon?.let { imageView ->
            Glide.with(requireContext())
                .asGif()
                .load(Uri.parse(url))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(progressDrawable)
                .listener(object : RequestListener<GifDrawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<GifDrawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        // 加载失败时弹 N4 提示并关闭弹窗。
                        context?.let {
                            Toast.makeText(it, it.getString(R.string.N4), Toast.LENGTH_SHORT).show()
                            dismiss()
                        }
                        // Returning true marks the failure as handled, so Glide does not pass it
                        // on to the target. The toast and dismiss run only while the fragment
                        // still has a context.
                        return true
                    }

                    override fun onResourceReady(
                        resource: GifDrawable,
                        model: Any,
                        target: Target<GifDrawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Kept so that onPlayVideoClick can restart the same drawable later.
                        gifDrawable = resource
                        resource?.let { gif ->
                            gif.setLoopCount(1)
                            gif.startFromFirstFrame()
                            gif.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                                override fun onAnimationEnd(drawable: Drawable?) {
                                    super.onAnimationEnd(drawable)
                                    binding?.actionLayout?.visibility = View.VISIBLE
                                }
                            })
                        }
                        // Returning false lets Glide set the GIF into the image view itself.
                        return false
                    }
                })
                .into(imageView)
        }
    }
}
