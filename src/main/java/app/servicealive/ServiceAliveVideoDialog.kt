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
import e4.b_2
import f7.c_2
import k7.e_2
import l7.i_2
import r6.a_2
import u6.j_2
import app.ui.binding.IconItemBinding
import app.util.UiHelper
import app.pages.BaseSwipeBackFragment
import world.letsgo.booster.android.R

/**
 * 点击「观看引导视频」按钮弹出的视频弹窗。用 Glide 加载 [KEY_URL] 指向的动图，
 * 点击播放按钮开始播放；加载失败时弹 N4 提示并关闭。
 */
class ServiceAliveVideoDialog : BaseSwipeBackFragment() {

    companion object {
        const val KEY_URL = "KEY_URL"
    }

    private var binding: IconItemBinding? = null
    /**
     * Stays null until a load delivers a resource, and play clicks do nothing while it is null.
     */
    private var gifDrawable: c_2? = null

    override fun getLogTag(): String? = null

    override fun getAnchorView(): View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        isCancelable = false
        // A transparent window background leaves only the layout's own shapes visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        binding = IconItemBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        binding?.closeButton?.setOnClickListener { onCloseClick(it) }
        binding?.playButton?.setOnClickListener { onPlayVideoClick(it) }
        loadVideo()
    }

    override fun onStart() {
        super.onStart()
        // Dim the screen behind the dialog.
        dialog?.window?.let { w ->
            val params = w.attributes
            // dimAmount runs from 0 (no dimming) to 1 (fully dark), so 0.85 leaves the screen
            // behind barely visible.
            params.dimAmount = 0.85f
            w.attributes = params
        }
    }

    fun onCloseClick(v: View) {
        dismiss()
    }

    fun onPlayVideoClick(v: View) {
        val drawable = gifDrawable
        // Clicks are ignored before loading finishes and while the drawable is already running.
        // The button stays hidden until the callback below shows it again.
        if (drawable != null && !drawable.isRunning) {
            drawable.start()
            binding?.playButton?.visibility = View.INVISIBLE
        }
    }

    private fun loadVideo() {
        // Without a URL nothing loads, and the play button stays inert.
        val url = arguments?.getString(KEY_URL) ?: return

        val progressDrawable = CircularProgressDrawable(requireContext()).apply {
            l(UiHelper.dpToPx(requireContext(), 2f))
            f(UiHelper.dpToPx(requireContext(), 20f))
            g(Color.parseColor("#2686e9"))
            start()
        }

        binding?.imageView?.let { imageView ->
            Glide.t(requireContext())
                .n()
                .z0(Uri.parse(url))
                .e(j_2.d)
                .U(progressDrawable)
                .y0(object : e_2<c_2> {
                    override fun a(
                        e: GlideException?,
                        model: Any?,
                        target: i_2<c_2>,
                        isFirstResource: Boolean
                    ): Boolean {
                        // 加载失败时弹 N4 提示并关闭弹窗。
                        context?.let {
                            // If the dialog is no longer attached to a context, there is neither a
                            // toast nor a dismiss.
                            Toast.makeText(it, it.getString(R.string.N4), Toast.LENGTH_SHORT).show()
                            dismiss()
                        }
                        return true
                    }

                    override fun b(
                        resource: c_2?,
                        model: Any?,
                        target: i_2<c_2>?,
                        dataSource: a_2?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Stored even when null, so an empty result leaves play inert, just like a
                        // failed load.
                        gifDrawable = resource
                        resource?.let { gif ->
                            gif.o(1)
                            gif.p()
                            gif.l(object : b_2() {
                                override fun b(drawable: Drawable?) {
                                    super.b(drawable)
                                    // When this callback fires, the play button becomes visible
                                    // again so a further click can restart the drawable.
                                    binding?.playButton?.visibility = View.VISIBLE
                                }
                            })
                        }
                        return false
                    }
                })
                .w0(imageView)
        }
    }
}
