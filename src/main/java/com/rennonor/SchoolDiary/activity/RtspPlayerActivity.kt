/*
 * Plays a stream whose URL comes in the "url" intent extra, full screen and with the action bar
 * hidden. The platform VideoView tries the stream first. If VideoView reports an error, its
 * container is hidden, the surface view is shown, and startVlc builds a LibVLC player on that
 * surface for the same URL. A progress indicator stays up until VideoView is prepared or, on the
 * VLC path, until media events move past the opening state. The screen finishes on pause, on
 * completion or on end of stream, and onDestroy releases any VLC objects that were created.
 */
package com.rennonor.SchoolDiary.activity

import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.util.Logger
import kotlinx.android.synthetic.main.activity_rtsp_player.*
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media

class RtspPlayerActivity : AppCompatActivity() {


    private lateinit var progressView: ProgressView
    /**
     * Both VLC fields stay null unless the VideoView error path ran startVlc; they are kept only
     * so that onDestroy can release them.
     */
    private var vlcLib: LibVLC? = null
    private var vlcPlayer: org.videolan.libvlc.MediaPlayer? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rtsp_player)
        progressView = findViewById(R.id.progressView)
        val actionBar = supportActionBar
        actionBar?.hide()

        if (Build.VERSION.SDK_INT >= 16) {
            window.decorView.systemUiVisibility = (0x100 or 0x200 or 0x400 or 0x800 or 0x0002 or 0x0004)
        }
        progressView.start()
        progressView.visibility = View.VISIBLE

        //read the URL from intent
        val url = intent.getStringExtra("url")

        Logger.logger("URL: $url")

        videoView.setVideoURI(Uri.parse(url))
        // Returning true marks the error as handled, so the framework does not also call the
        // completion listener below, and playback moves to VLC instead of closing the screen.
        videoView.setOnErrorListener(object : MediaPlayer.OnErrorListener {
            override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
                Logger.logger("VideoView: On Error")
                videoViewContainer.visibility = View.GONE
                surfaceView.visibility = View.VISIBLE
                startVlc()
                return true
            }
        })

        videoView.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer) {
                progressView.visibility = View.GONE
            }
        })

        // Reached when VideoView playback ends on its own; the VLC path shows the same message
        // through its own end-state handling.
        videoView.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer) {
                Logger.logger("VideoView: On Complete")
                finish()
                Toast.makeText(application, "Stream ended or an error occurred!", Toast.LENGTH_SHORT).show()
            }
        })
        videoView.start()
    }

    fun startVlc() {
        videoViewContainer.visibility = View.GONE
        surfaceView.visibility = View.VISIBLE
        val options = ArrayList<String>()
        options.add(":fullscreen")
        options.add("--rtsp-tcp")

        // The player is built from this LibVLC instance, so the player has to be released before
        // the instance, which is why both are kept in fields.
        val libVLC = LibVLC(this, options)
        val mediaPlayer = org.videolan.libvlc.MediaPlayer(libVLC)
        vlcLib = libVLC
        vlcPlayer = mediaPlayer
        val ivlcVout = mediaPlayer.vlcVout
        val width = windowManager.defaultDisplay.width
        // The VLC output window is sized to the full default display, which matches the
        // full-screen layout set up in onCreate.
        ivlcVout.setWindowSize(width, windowManager.defaultDisplay.height)
        ivlcVout.setVideoView(surfaceView)
        ivlcVout.attachViews()

        val url = intent.getStringExtra("url")

        val videoMedia = Media(libVLC, Uri.parse(url))
        // The listener runs on every media event but reads only the media's current state, not the
        // event passed in.
        videoMedia.setEventListener { event ->

            // state 1 is opening, 6 is ended; other states hide the progress indicator
            Logger.logger("VLCStatus " + videoMedia.state)
            if (videoMedia.state == 1) {
                // The visibility check makes repeated opening events start the indicator only
                // once.
                if (progressView.visibility == View.GONE) {
                    progressView.start()
                    progressView.visibility = View.VISIBLE
                    Logger.logger("VLCStatus started")
                }
            } else if (videoMedia.state == 6) {
                // The toast shows only while the activity is at least started, so a stream that
                // ends in the background closes without a message.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
                    Toast.makeText(application, "Stream ended or an error occurred!", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                // The visibility check makes the indicator stop once, even though later events
                // land in this branch again.
                if (progressView.visibility != View.GONE) {
                    progressView.visibility = View.GONE
                    progressView.stop()
                    Logger.logger("VLCStatus stopped")
                }
            }
        }
        videoMedia.addOption(":fullscreen")
        mediaPlayer.media = videoMedia
        mediaPlayer.play()
    }

    /**
     * Leaving the foreground ends the screen rather than pausing the stream; onDestroy then frees
     * the player.
     */
    override fun onPause() {
        super.onPause()
        finish()
    }

    override fun onDestroy() {
        // Teardown runs stop, detach from the surface, release the player, then release LibVLC.
        // The null checks cover the case where VideoView played and VLC never started.
        vlcPlayer?.let { it.stop(); it.vlcVout.detachViews(); it.release() }
        vlcPlayer = null
        vlcLib?.release()
        vlcLib = null
        super.onDestroy()
    }
}
