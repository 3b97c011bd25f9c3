/*
 * Shows a list of video resource names as pages, each page looping its video above a title, a
 * description and three indicator dots. onCreateViewHolder inflates the binding, and
 * onBindViewHolder passes the holder the list entry and its position. The holder then does all
 * per-page setup: it sizes the video frame, wires the VideoView, and picks the texts and the dot
 * backgrounds by position. Positions 0, 1 and 2 each get their own texts and highlighted dot. Any
 * later position reuses the third texts and highlights no dot.
 */
package guide

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.VideoDetailBinding
import world.letsgo.booster.android.R

class VideoPagerAdapter(private val context: Context, private val videoList: List<String>) :
    RecyclerView.Adapter<VideoPagerAdapter.VideoViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        val binding = VideoDetailBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return VideoViewHolder(binding)
    }

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        val videoItem = videoList[position]
        holder.bindVideo(context, position, videoItem)
    }

    override fun getItemCount(): Int {
        return videoList.size
    }

    class VideoViewHolder(binding: VideoDetailBinding) : RecyclerView.ViewHolder(binding.root) {
        private val videoFrame = binding.footerLayout
        private val playVideoView = binding.videoView
        private val textTitle = binding.titleText
        private val textDesc = binding.descriptionText
        private val pagerOne = binding.imageLeft
        private val pagerTwo = binding.imageCenter
        private val pagerThree = binding.imageRight

        /**
         * This runs on every bind, so a recycled holder gets a new MediaController and video URI
         * each time.
         */
        fun bindVideo(context: Context, position: Int, videoItem: String) {
            // Initialize media controller
            val mc = MediaController(context)
            mc.visibility = View.GONE

            // Set video height dynamically
            val height = context.resources.displayMetrics.heightPixels
            val params = videoFrame.layoutParams
            // The frame height is 55% of the screen height, truncated; for example, a 2000 px tall
            // screen gives 1100 px.
            params.height = (height * 0.55).toInt()
            videoFrame.layoutParams = params

            // Audio handling
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This exists only on API 26 and above; with AUDIOFOCUS_NONE, the VideoView does
                // not request audio focus when playback starts.
                playVideoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
            }

            // Video setup
            playVideoView.apply {
                setMediaController(mc)
                // The URI resolves against the app's own package, so each list entry must name a
                // resource in that package.
                setVideoURI(Uri.parse("android.resource://${context.packageName}/$videoItem"))
                // Playback starts only after the video is prepared, through enableLooping.
                setOnPreparedListener { mp -> enableLooping(mp) }
            }

            // Background selection for page indicators
            pagerOne.background =
                ContextCompat.getDrawable(context, if (position == 0) R.drawable.y0 else R.drawable.c0)
            // Only the dot matching the position gets y0 and the others get c0; for example,
            // position 1 highlights only pagerTwo.
            pagerTwo.background =
                ContextCompat.getDrawable(context, if (position == 1) R.drawable.y0 else R.drawable.c0)
            pagerThree.background =
                ContextCompat.getDrawable(context, if (position == 2) R.drawable.y0 else R.drawable.c0)

            // Set text titles and descriptions
            textTitle.text = when (position) {
                0 -> context.getText(R.string.z2)
                1 -> context.getText(R.string.C2)
                else -> context.getText(R.string.A2)
            }

            // Position 2 and every position above it fall to the else branch and share the D2
            // description.
            textDesc.text = when (position) {
                0 -> context.getText(R.string.y2)
                1 -> context.getText(R.string.B2)
                else -> context.getText(R.string.D2)
            }
        }

        companion object {
            private fun enableLooping(mp: MediaPlayer) {
                // Looping is set right after start and still applies to this playback, so the
                // video restarts every time it reaches the end.
                mp.start()
                mp.isLooping = true
            }
        }
    }
}
