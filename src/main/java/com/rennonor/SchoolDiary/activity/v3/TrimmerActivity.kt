/*
 * Lets the user choose a start and end inside a video on a range seek bar, loops playback over
 * that span, and on confirmation asks the view model to cut the span into a new file. init reads
 * the video URI and a ChannelMessage from the launching intent and subscribes to trimmingStatus,
 * while setListeners wires the play toggle and, once the video is prepared, the seek bar. The trim
 * menu item leads to showAlertDialog, then trimVideo and runTrimmingCommand; a non-null
 * trimmingStatus path leads to createCompressedVideo and startService, which hands off to
 * VideoUploadingService and closes the screen. start and end hold milliseconds shared by the seek
 * bar listener, the looping timer and the trim call.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.net.toUri
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.pojo.ChannelMessage
import com.rennonor.SchoolDiary.services.VideoUploadingService
import com.rennonor.SchoolDiary.util.BitmapUtils
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.viewmodels.TrimmerActivityViewModel

import java.io.File
import java.io.Serializable
import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as its own coroutine scope on the main dispatcher, so every launch here runs its body on
 * the UI thread, where VideoView may be touched.
 */
class TrimmerActivity : AppCompatActivity(), CoroutineScope {

    /**
     * A supervisor job keeps one failing child coroutine from cancelling the others launched from
     * this scope.
     */
    val sJob: Job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob

    /**
     * Replaced with a new Timer on each range change and cancelled in onDestroy.
     */
    private lateinit var timer: Timer
    private lateinit var seekBar: RangeSeekBar
    /**
     * start and end are in milliseconds; duration is in whole seconds, first the full video length
     * and later the length of the chosen span.
     */
    internal var start: Int = 0
    var duration: Int = 0
    var end: Int = 0
    var isLeftThumbSelected: Boolean? = null

    private var isPlaying = false

    private var viewModel: TrimmerActivityViewModel? = null
    private var oldVideoUri: String = ""
    private lateinit var fileOriginalPath: String
    private lateinit var newVideoFile: File
    private lateinit var oldVideoFile: File
    /**
     * Read once when the activity object is built and passed to the upload service as forUserId.
     */
    private val loggedInUserId: Long = AppRennonor.getLoggedInUserId()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trimmer)
        init()
        setListeners()
    }

    private fun setListeners() {

        // Flips between pause and play and swaps the icon so it shows the action the next tap will
        // take.
        findViewById<ImageView>(R.id.imageStatus).setOnClickListener {
            if (isPlaying) {
                findViewById<ImageView>(R.id.imageStatus).setImageResource(R.drawable.ic_play_arrow)
                findViewById<VideoView>(R.id.videoView).pause()
                isPlaying = false
            } else {
                findViewById<ImageView>(R.id.imageStatus).setImageResource(R.drawable.ic_stop_white)
                findViewById<VideoView>(R.id.videoView).start()
                isPlaying = true
            }
        }

        findViewById<VideoView>(R.id.videoView)
            .setOnPreparedListener { mp: MediaPlayer ->
                findViewById<VideoView>(R.id.videoView).start()
                // Integer division truncates, so a 125400 ms video gives duration 125.
                duration = mp.duration / 1000
                findViewById<TextView>(R.id.tvLeft).text = "00:00"
                findViewById<TextView>(R.id.tvRight).text =
                        getIndicatorTime(mp.duration / 1000)
                mp.isLooping = true
                start = 0
                // The selection starts as the whole video in milliseconds and may be clamped
                // below.
                end = mp.duration
                try {
                    // For long videos the bar still spans the whole clip but the selection is
                    // clamped to the first 120 s; a 150 s video gets range 0..150, thumbs at 0 and
                    // 120, and end 120000.
                    if (duration > 120) {
                        Toast.makeText(
                            this@TrimmerActivity,
                            "Sorry. Video can not be longer than 2 minutes.",
                            Toast.LENGTH_LONG
                        ).show()

                        seekBar.setRange(
                            0f,
                            (mp.duration / 1000).toFloat()
                        )

                        seekBar.setProgress(
                            0f,
                            120f
                        )
                        end = 120 * 1000
                        seekBar.leftSeekBar.setIndicatorText("00:00")
                        seekBar.rightSeekBar.setIndicatorText(
                            getIndicatorTime(120)
                        )
                    } else {
                        seekBar.setRange(
                            0f,
                            (mp.duration / 1000).toFloat()
                        )

                        seekBar.setProgress(
                            0f,
                            (mp.duration / 1000).toFloat()
                        )
                        seekBar.leftSeekBar.setIndicatorText("00:00")
                        seekBar.rightSeekBar.setIndicatorText(
                            getIndicatorTime(mp.duration / 1000)
                        )
                    }
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }

                seekBar.isEnabled = true
                seekBar.setOnRangeChangedListener(object : OnRangeChangedListener {
                    override fun onRangeChanged(
                        view: RangeSeekBar?,
                        leftValue: Float,
                        rightValue: Float,
                        isFromUser: Boolean
                    ) {
                        // Thumb values are seconds and are truncated before conversion, so 12.7
                        // becomes 12000 ms.
                        start = leftValue.toInt() * 1000
                        end = rightValue.toInt() * 1000
                        seekBar.leftSeekBar.setIndicatorText(getIndicatorTime(leftValue.toInt()))
                        seekBar.rightSeekBar.setIndicatorText(getIndicatorTime(rightValue.toInt()))
                        findViewById<VideoView>(R.id.videoView).seekTo(start)

                        // Loop playback back to the trim start once the trim end is reached
                        timer.cancel()
                        // A cancelled java.util.Timer cannot schedule again, so a fresh one is
                        // needed for each change.
                        timer = Timer()
                        timer.schedule(object : TimerTask() {
                            override fun run() {
                                // TimerTask.run runs on the timer's own thread; launch moves the
                                // check onto the main dispatcher before the VideoView is read or
                                // moved.
                                launch {
                                    val endTrim = end / 1000
                                    // Compares whole seconds once a second: with end 30000 and
                                    // position 30400, both give 30 and playback jumps back to
                                    // start.
                                    if (endTrim <= findViewById<VideoView>(R.id.videoView).currentPosition / 1000) {
                                        findViewById<VideoView>(R.id.videoView).seekTo(start)
                                    }
                                }
                            }
                        }, 0, 1000)
                    }

                    override fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
                    }

                    override fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
                    }
                })
                Logger.logger("seekBar.minValue * dd " + findViewById<VideoView>(R.id.videoView).currentPosition.toString())
                Logger.logger("seekBar.maxValue * ii " + end.toString())
            }
    }

    /**
     * The argument is in seconds (every caller passes seconds): 125 gives "02:05", and whole hours
     * are dropped, so 3725 also gives "02:05".
     */
    internal fun getIndicatorTime(currentVideoLengthInMilliSec: Int): String {
        val secondsString: String

        val minutes = (currentVideoLengthInMilliSec % 3600) / 60
        val seconds = currentVideoLengthInMilliSec % 60

        secondsString = String.format("%02d", seconds)
        val minutesString = String.format("%02d", minutes)

        return "$minutesString:$secondsString"
    }

    fun init() {
        val toolbar = findViewById<Toolbar>(com.rennonor.npsdiary.R.id.toolbar)
        toolbar.title = resources.getString(R.string.app_name)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.btn_back)

        // Created here so the first range change has a timer to cancel.
        timer = Timer()

        viewModel = ViewModelProviders.of(this).get(TrimmerActivityViewModel::class.java)
        findViewById<ImageView>(R.id.imageStatusBackground).alpha = 0.5f
        seekBar = findViewById<View>(R.id.seekBar) as RangeSeekBar
        seekBar.setSeekBarMode(RangeSeekBar.SEEKBAR_MODE_RANGE)

        var channelMessage = ChannelMessage()

        // Expects the oldFilePath and channelMessage extras; the resolved file path becomes both
        // the trim input and the source of the output file name.
        intent?.let {
            oldVideoUri = it.getStringExtra("oldFilePath")
            channelMessage = it.getSerializableExtra("channelMessage") as ChannelMessage
            findViewById<VideoView>(R.id.videoView).setVideoURI(oldVideoUri.toUri())
            isPlaying = true
            findViewById<VideoView>(R.id.videoView).pause()

            // Get the original file path
            fileOriginalPath =
                    BitmapUtils.getPath(this, oldVideoUri.toUri())
            oldVideoFile = File(fileOriginalPath)
        }

         /*
         * When trimmingStatus is returned from TrimmerActivityViewModel, it contains trimmed file path.
         * Use it to compress the video and upload it.
         * */
        viewModel?.trimmingStatus?.observe(this, object : Observer<String> {
            // A non-null path means the trim succeeded and starts the upload; null shows a failure
            // toast.
            override fun onChanged(newPath: String?) {
                newPath?.let {
                    Toast.makeText(this@TrimmerActivity, "Uploading your video.", Toast.LENGTH_SHORT)
                        .show()
                    createCompressedVideo(it, channelMessage)
                } ?: run {
                    Toast.makeText(this@TrimmerActivity, "Video trimming failed!", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        })
    }

    /**
     * Output goes to the Sent folder under external storage.
     */
    private fun createCompressedVideo(oldPath: String, channelMessage: ChannelMessage) {
        val mediaStorageDir = File(
            Environment.getExternalStorageDirectory()
                .toString() + "/School Diary/Media/School Diary Video/" + "Sent"
        )

        // mkdirs returns false when the folder already exists, so isDirectory covers that case; if
        // neither holds, nothing is started and no message appears.
        if (mediaStorageDir.mkdirs() || mediaStorageDir.isDirectory) {
            launch {
                // The intent is built and the service started off the main thread on
                // Dispatchers.Default.
                withContext(Dispatchers.Default) {
                    startService(oldPath, mediaStorageDir.path, channelMessage)
                }
            }
        }
    }

    /**
     * Confirms before trimming; Yes shows the progress view, hides the play controls and trims
     * with the current start and end.
     */
    private fun showAlertDialog() {
        val builder = AlertDialog.Builder(this@TrimmerActivity)
        builder.setMessage("Post video?")
            .setCancelable(false)
            .setPositiveButton("Yes", object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    findViewById<ProgressView>(R.id.progressView).start()
                    findViewById<ProgressView>(R.id.progressView).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.imageStatusBackground).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.imageStatus).visibility = View.INVISIBLE
                    trimVideo(start, end)
                }
            })
            .setNegativeButton("No", DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })

        builder.create()
        builder.show()
    }

    /**
     * The output keeps the source file name but sits in the Sent folder.
     */
    private fun trimVideo(startMs: Int, endMs: Int) {
        val newVideoPath =
            Environment.getExternalStorageDirectory().toString() + "/School Diary/Media/School Diary Video/" + "Sent"
        newVideoFile = File("$newVideoPath/${oldVideoFile.name}")
        // Whole seconds of the selection: start 5000 and end 65000 give 60.
        duration = (endMs - startMs) / 1000

        // Spans under 1 s or over 120 s are rejected, and the progress view is stopped and the
        // play controls shown again, since showAlertDialog already hid them.
        if (1 > duration || duration > 120) {
            if (duration > 120) {
                findViewById<ProgressView>(R.id.progressView).stop()
                findViewById<ProgressView>(R.id.progressView).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.imageStatusBackground).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageStatus).visibility = View.VISIBLE
                Toast.makeText(
                    this@TrimmerActivity,
                    "Sorry. Video can not be longer than 2 minutes.",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                findViewById<ProgressView>(R.id.progressView).stop()
                findViewById<ProgressView>(R.id.progressView).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.imageStatusBackground).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageStatus).visibility = View.VISIBLE
                Toast.makeText(
                    this@TrimmerActivity,
                    "Sorry. Video is too short!",
                    Toast.LENGTH_SHORT
                ).show()
            }
            return
        }
        // Arguments in order: -y, the input path, -ss with the start in whole seconds, -t with the
        // span length, -c copy, and the output path.
        val complexCommand = arrayOf(
            "-y",
            "-i",
            fileOriginalPath,
            "-ss",
            "" + startMs / 1000,
            "-t",
            "" + duration,
            "-c",
            "copy",
            newVideoFile.absolutePath
        )

        // The result comes back through trimmingStatus, which the observer set in init handles.
        viewModel?.runTrimmingCommand(
            duration.toString(),
            complexCommand,
            newVideoFile.absolutePath
        )
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_trim, menu)
        return true
    }

    /**
     * Returns true for every item, including ones it doesn't handle.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when {
            item?.itemId == R.id.trim -> {
                showAlertDialog()
            }
            item?.itemId == android.R.id.home -> {
                finish()
            }
        }
        return true
    }

    /**
     * Stops the looping task so it no longer seeks the player after the screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
        timer.purge()
    }

    /**
     * Passes the trimmed file path, the output folder, the user id and the message to the upload
     * service, then closes this screen.
     */
    fun startService(oldPath: String, newPath: String, channelMessage: ChannelMessage) {
        val serviceIntent =
            Intent(this, VideoUploadingService::class.java)

        serviceIntent.putExtra("oldPath", oldPath)
        serviceIntent.putExtra("newPath", newPath)
        serviceIntent.putExtra("forUserId", loggedInUserId)
        serviceIntent.putExtra("channelMessage", channelMessage as Serializable)

        // On Android O and later the service is started as a foreground service.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }

        finish()
    }

    /**
     * Leaving the screen ends the activity, and once it is destroyed a later trimmingStatus value
     * no longer reaches the observer registered in init.
     */
    override fun onStop() {
        super.onStop()
        finish()
    }
}
