/*
 * A non-cancelable dialog that loads the animation at the KEY_URL argument into secondImage with
 * Glide, over a dimmed, transparent window. initView attaches the close and replay listeners, then
 * starts loadGif. On failure the dialog shows a toast and closes itself and the current app
 * dialog. On success it keeps the drawable in gifDrawable and attaches TutorialImageTarget, which
 * makes the replay container visible through binding. onReplayClick restarts the stored drawable
 * and hides that container again.
 */
package app.guide

import J5.a_2
import L5.j_2
import W5.c_2
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.swiperefreshlayout.widget.b_2
import app.binding.ImagePairBinding
import app.core.ViewUtils
import app.core2.BaseFragment
import app.dialog.AppDialogs
import b6.e_2
import c6.i_2
import com.bumptech.glide.load.engine.GlideException
import world.letsgo.booster.android.R

class TutorialDialogFragment : BaseFragment() {
    /**
     * Internal so TutorialImageTarget can reach the replay container.
     */
    internal var binding: ImagePairBinding? = null
    /**
     * Null until a load succeeds. Replay does nothing while it is null.
     */
    private var gifDrawable: c_2? = null

    override fun getScreenName() = null

    private fun loadGif() {
        // Without a URL nothing loads, and the dialog stays open empty.
        val url = arguments?.getString("KEY_URL") ?: return
        // spinner shown while the tutorial animation loads: stroke width, radius, color
        val circularProgressDrawable = b_2(requireContext()).apply {
            l(ViewUtils.dpToPx(requireContext(), 2f))
            f(ViewUtils.dpToPx(requireContext(), 20f))
            g(Color.parseColor("#2686e9"))
            start()
        }
        val imageView = binding?.secondImage ?: return
        com.bumptech.glide.b_2.t(requireContext()).m()
            .E0(Uri.parse(url))
            .e(j_2.d)
            .X(circularProgressDrawable)
            .D0(object: e_2<c_2> {
                override fun b(
                    e: GlideException?,
                    model: Any?,
                    target: i_2<c_2>,
                    isFirstResource: Boolean
                ): Boolean {
                    // The fragment has no context once it is detached, and then no toast is shown
                    // and nothing is dismissed.
                    context?.let { context ->
                        Toast.makeText(context, context.getString(R.string.guide_service_alive_tutorial_load_failed), Toast.LENGTH_SHORT).show()
                        dismiss()
                        AppDialogs.instance.dismissCurrentDialog()
                    }
                    return true
                }

                override fun a(
                    resource: c_2,
                    model: Any,
                    target: i_2<c_2>?,
                    dataSource: a_2,
                    isFirstResource: Boolean
                ): Boolean {
                    // play once and show the replay button when it ends
                    gifDrawable = resource.apply {
                        o(1)
                        p()
                        l(TutorialImageTarget(this@TutorialDialogFragment))
                    }
                    return false
                }
            })
            .B0(imageView)
    }

    private fun onCloseClick(view: View) {
        dismiss()
        AppDialogs.instance.dismissCurrentDialog()
    }

    private fun onReplayClick(view: View) {
        // Replays only when the animation is not running, so clicks during playback are ignored.
        val gifDrawable = gifDrawable ?: return
        if (!gifDrawable.isRunning) {
            gifDrawable.start()
            // Stays hidden until TutorialImageTarget shows it again.
            binding?.container?.visibility = View.INVISIBLE
        }
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        // firstImage serves as the close control.
        binding?.firstImage?.setOnClickListener(::onCloseClick)
        binding?.container?.setOnClickListener(::onReplayClick)
        loadGif()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isCancelable = false
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        binding = ImagePairBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.let {
            val params = it.attributes
            // Darkens the area behind the dialog to 85 percent dim.
            params.dimAmount = 0.85f
            it.attributes = params
        }
    }

    companion object {

    }
}
