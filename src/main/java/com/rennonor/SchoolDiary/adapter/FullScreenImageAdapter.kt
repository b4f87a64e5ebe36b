/*
 * Builds pager pages for media items and picks image display, audio playback or a document icon by
 * the prefix of the MIME type. One MediaPlayer and the button that started it are shared by all
 * pages, so only one clip plays at a time. toggleAudio starts or stops playback, and resetAudio
 * releases the player and restores the play icon. resetAudio is public, so playback can also be
 * stopped from outside the adapter.
 */
package com.rennonor.SchoolDiary.adapter

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.v2.MyPDFViewerActivity
import com.rennonor.SchoolDiary.pojo.MediaDetails
import com.rennonor.SchoolDiary.view.TouchImageView

/**
 * Full-screen pages of images, audio and documents. fromUrl reads mediaUrl instead of the local
 * mediaPath. Audio plays from the page's btnAudio; resetAudio stops it.
 */
class FullScreenImageAdapter(
    activity: Activity?,
    private val mediaList: ArrayList<MediaDetails>,
    private val autoPlay: Boolean,
    private val fromUrl: Boolean
) : PagerAdapter() {

    /**
     * Non-null only while a clip is playing.
     */
    private var player: MediaPlayer? = null
    private var playingButton: ImageView? = null

    override fun getCount(): Int = mediaList.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context)
            .inflate(R.layout.full_screen_image_adapter_item, container, false)
        val media = mediaList[position]
        // With fromUrl the remote URL is used, but a missing URL falls back to the local path.
        val source = if (fromUrl && media.mediaUrl != null) media.mediaUrl else media.mediaPath
        val image = view.findViewById<TouchImageView>(R.id.imgDisplay)
        val btnAudio = view.findViewById<ImageView>(R.id.btnAudio)
        val name = view.findViewById<TextView>(R.id.txtMediaName)
        // A null type becomes "", which falls through to the document branch.
        val type = media.type ?: ""
        when {
            type.startsWith("image") -> if (source != null) Glide.with(container.context).load(source).into(image)
            type.startsWith("audio") -> {
                image.setImageResource(R.drawable.audio_thumbnail)
                btnAudio.visibility = View.VISIBLE
                btnAudio.setOnClickListener { toggleAudio(btnAudio, source) }
            }
            else -> {
                image.setImageResource(R.drawable.pdf_icon)
                // Without a file name, the last path segment is shown, e.g.
                // "/files/docs/report.pdf" gives "report.pdf".
                name.text = media.fileName ?: source?.substringAfterLast('/')
                image.setOnClickListener {
                    // Only local PDFs open in the viewer; tapping remote documents or other types
                    // does nothing.
                    if (source != null && type == "application/pdf" && !fromUrl) {
                        container.context.startActivity(
                            Intent(container.context, MyPDFViewerActivity::class.java)
                                .putExtra("net.sf.andpdf.extra.PDFFILENAME", source)
                        )
                    }
                }
            }
        }
        container.addView(view)
        return view
    }

    private fun toggleAudio(button: ImageView, source: String?) {
        // Tapping the button that is already playing stops playback instead of restarting it.
        if (playingButton === button) {
            resetAudio()
            return
        }
        // Stops a clip started from another page before starting this one.
        resetAudio()
        try {
            player = MediaPlayer().apply {
                setDataSource(source)
                // When a clip finishes, the player is released and the icon restored.
                setOnCompletionListener { resetAudio() }
                // prepare blocks until the source is ready to play.
                prepare()
                start()
            }
            playingButton = button
            button.setImageResource(R.drawable.ic_stop_white)
        } catch (e: Exception) {
            e.printStackTrace()
            // A source that cannot be set or prepared leaves no half-built player and keeps the
            // play icon.
            resetAudio()
        }
    }

    fun resetAudio() {
        player?.release()
        player = null
        playingButton?.setImageResource(R.drawable.ic_play_arrow)
        playingButton = null
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
