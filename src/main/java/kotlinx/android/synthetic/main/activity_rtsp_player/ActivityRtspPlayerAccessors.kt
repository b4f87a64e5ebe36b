/*
 * Activity extension properties that find the player screen's video, surface and container views
 * by id on every read, cast to their declared types.
 */
package kotlinx.android.synthetic.main.activity_rtsp_player

import android.app.Activity
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.VideoView
import com.rennonor.SchoolDiary.R

val Activity.videoView: VideoView get() = findViewById(R.id.videoView)
val Activity.surfaceView: SurfaceView get() = findViewById(R.id.surfaceView)
val Activity.videoViewContainer: FrameLayout get() = findViewById(R.id.videoViewContainer)
