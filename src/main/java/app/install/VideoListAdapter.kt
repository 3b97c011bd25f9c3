/*
 * Feeds a RecyclerView with pages, each playing a bundled video whose resource name comes from
 * videoList. Each page also shows a three-dot position indicator and a title and description
 * chosen by position. The adapter passes its own context and the item position to
 * VideoViewHolder.bind. That method sizes the video frame, starts looping playback once the video
 * is prepared, and sets the indicators and texts.
 */
package app.install

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.binding.VideoItemBinding
import world.letsgo.booster.android.R

class VideoListAdapter(
    val context: Context,
    val videoList: List<String>
) : RecyclerView.Adapter<VideoListAdapter.VideoViewHolder>() {

    /**
     * Holds direct references to the views of one inflated item binding, so bind avoids repeated
     * lookups.
     */
    class VideoViewHolder(view: VideoItemBinding) : RecyclerView.ViewHolder(view.root) {
        val videoFrame: FrameLayout = view.videoFrame
        val videoView: VideoView = view.playVideoView
        val titleText: TextView = view.textTitle
        val descText: TextView = view.textDesc
        val pagerOne: ImageView = view.pagerOne
        val pagerTwo: ImageView = view.pagerTwo
        val pagerThree: ImageView = view.pagerThree

        /**
         * Only indices 0 to 2 have distinct content. A larger index selects no indicator and
         * reuses the third title and description.
         */
        fun bind(
            context: Context,
            index: Int,
            videoItem: String
        ) {
            // The controller is attached but hidden, so no playback controls appear.
            val mediaController = MediaController(context).apply {
                setVisibility(View.GONE)
            }
            val screenHeight = context.resources.displayMetrics.heightPixels
            val layoutParams = videoFrame.layoutParams
            // The frame height is 55% of the screen height. Example: a 2000 px tall screen gives
            // 1100 px.
            layoutParams.height = (screenHeight * 0.55).toInt()
            videoFrame.layoutParams = layoutParams

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 0 is AudioManager.AUDIOFOCUS_NONE, so playback doesn't request audio focus. The
                // call only exists from API 26, hence the version check.
                videoView.setAudioFocusRequest(0)
            }
            videoView.setMediaController(mediaController)
            // The item string becomes the path segment of an android.resource URI under this app's
            // package.
            videoView.setVideoURI(Uri.parse("android.resource://${context.packageName}/${videoItem}"))
            // Start playback once prepared and keep it looping
            videoView.setOnPreparedListener { player: MediaPlayer ->
                player.start()
                player.isLooping = true
            }

            pagerOne.background =
                ContextCompat.getDrawable(context, if (index == 0) R.drawable.pager_indicator_selected else R.drawable.pager_indicator_normal)
            pagerTwo.background =
                ContextCompat.getDrawable(context, if (index == 1) R.drawable.pager_indicator_selected else R.drawable.pager_indicator_normal)
            pagerThree.background =
                ContextCompat.getDrawable(context, if (index == 2) R.drawable.pager_indicator_selected else R.drawable.pager_indicator_normal)

            titleText.text = when (index) {
                0 -> context.getText(R.string.video_title_first)
                1 -> context.getText(R.string.video_title_second)
                else -> context.getText(R.string.video_title_third)
            }

            descText.text = when (index) {
                0 -> context.getText(R.string.video_desc_first)
                1 -> context.getText(R.string.video_desc_second)
                else -> context.getText(R.string.video_desc_third)
            }
        }
    }

    /**
     * The view isn't attached to the parent here, since RecyclerView adds it itself.
     */
    override fun onCreateViewHolder(
        parent: android.view.ViewGroup,
        viewType: Int
    ): VideoViewHolder {
        val binding = VideoItemBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return VideoViewHolder(binding)
    }

    override fun getItemCount() = videoList.size

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        val videoName = videoList[position]
        // The adapter position doubles as the index that picks the indicator and the texts.
        holder.bind(context, position, videoName)
    }
}
