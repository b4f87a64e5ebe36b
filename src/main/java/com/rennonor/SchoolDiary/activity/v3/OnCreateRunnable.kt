/*
 * Runs the login screen's startup work against a LoginActivity. It prepares the file structure,
 * moves images once out of a hidden folder, sizes the background image and pans it slowly,
 * schedules a delayed DelayedStartRunnable, adjusts one constraint, and starts the registration
 * service. It then runs the migration task on the IO dispatcher. Back on the main dispatcher, it
 * either navigates straight away or first calls the migrate endpoint to obtain an authorization
 * token. It reads and writes activity state such as startTime, retrofit and firebaseAnalytics.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.PreferenceManagerKt
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.RegistrationIntentService
import com.rennonor.SchoolDiary.dpToPixels
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.UserManagementService
import com.rennonor.SchoolDiary.services.awaitResult
import com.rennonor.SchoolDiary.util.Constants
import com.rennonor.SchoolDiary.util.FileUtils
import java.io.File
import java.util.Date
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class OnCreateRunnable(val activity: LoginActivity) : Runnable {

    override fun run() {

        val countryName = activity.findViewById<TextView>(R.id.countryName)
        // Adds subpixel text positioning with a bitwise or, so any flags already set on the text
        // stay in place.
        countryName.paintFlags = countryName.paintFlags or Paint.SUBPIXEL_TEXT_FLAG
        FileUtils.createFileStructure()
        // Any flavor other than School_Diary drops the logo card's background colour and the
        // logo's padding.
        if (Constants.APP_FLAVOR != Constants.AppFlavor.School_Diary) {
            activity.findViewById<CardView>(R.id.logoImageCard).setCardBackgroundColor(Color.TRANSPARENT)
            activity.findViewById<ImageView>(R.id.logoImage).setPadding(0, 0, 0, 0)
        }
        try {
            // Move images once from the old hidden folder to the visible one
            if (!PreferenceManagerKt.isFilesCopied(activity)) {
                val schoolDiaryPic = File(Environment.getExternalStorageDirectory().toString() + "/.School Diary/Media/School Diary Images/")
                if (schoolDiaryPic.exists()) {
                    val files = activity.getListFiles(schoolDiaryPic)
                    for (i in files.indices) {
                        activity.moveFile(Environment.getExternalStorageDirectory().toString() + "/.School Diary/Media/School Diary Images/", files[i].name, Environment.getExternalStorageDirectory().toString() + "/School Diary/Media/School Diary Images/")
                    }
                }
                // The flag is set even when the old folder does not exist, so the scan happens
                // once. An exception thrown before this line leaves the flag unset, and the move
                // is tried again on the next launch.
                PreferenceManagerKt.setIsFilesCopied(true, activity)

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val wm = activity.windowManager
        val d = wm.defaultDisplay
        val point = Point()
        d.getSize(point)
        // Only the display height in pixels is used: it sizes the background and decides whether
        // the powered-by image fits.
        val height = point.y

        val poweredByImage = activity.findViewById<ImageView>(R.id.poweredByImage)
        // The 600 dp threshold is converted to pixels first, and any screen shorter than that
        // hides the powered-by image.
        if (height < activity.dpToPixels(600)) {
            poweredByImage.visibility = View.GONE
        } else {
            poweredByImage.visibility = View.VISIBLE
        }

        val loginImageLayout = activity.findViewById<FrameLayout>(R.id.loginImageLayout)
        val loginImage = activity.findViewById<ImageView>(R.id.loginImage)
        loginImageLayout.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, height)
        // The image is made 1.5 times as wide as the screen is tall, so a 1920 px high screen
        // gives a 2880 x 1920 image that can scroll sideways inside the layout.
        loginImage.layoutParams = FrameLayout.LayoutParams((height * 1.5).roundToInt(), height)
        loginImage.scaleType = ImageView.ScaleType.CENTER_CROP

        // The end value is the fraction of the image width lying beyond the layout. With a 1080 px
        // wide layout and a 1920 px height, this is 1 - 1080/2880 = 0.625. Scrolling by 0.625 x
        // 2880 = 1800 px lines up the image's right edge with the layout's right edge.
        val frameValues = floatArrayOf(0f, 1 - (loginImageLayout.width / (height * 1.5f)))

        val valueAnimator = ValueAnimator.ofFloat(*frameValues)
        // Reverse mode with infinite repeats pans the image back and forth, and each 80 second
        // sweep runs at constant speed because of the linear interpolator.
        valueAnimator.repeatMode = ValueAnimator.REVERSE
        valueAnimator.repeatCount = ValueAnimator.INFINITE
        valueAnimator.interpolator = LinearInterpolator()
        valueAnimator.duration = 80000

        val onValueChangeListener = object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                // Multiplies the current fraction by the measured image width to get the
                // horizontal scroll offset in pixels.
                loginImageLayout.scrollX = (loginImage.measuredWidth * animation.animatedValue as Float).toInt()
            }
        }

        valueAnimator.addUpdateListener(onValueChangeListener)

        valueAnimator.start()

        activity.startTime = Date().time

        // After 400 ms, a DelayedStartRunnable that is given this runnable is run through the logo
        // card's post queue.
        activity.findViewById<CardView>(R.id.logoImageCard).postDelayed(DelayedStartRunnable(this), 400)

        val root = activity.findViewById<ConstraintLayout>(R.id.root)
        val set = ConstraintSet()
        // Cloning copies the root's current constraints, so applyTo changes only the single
        // connection made below.
        set.clone(root)

        // Ties the bottom of the username barrier to the top of the description text, with a 32 px
        // margin.
        set.connect(R.id.usernameBarrier, ConstraintSet.BOTTOM, com.rennonor.npsdiary.R.id.descriptionText, ConstraintSet.TOP, 32)

        set.applyTo(root)

        activity.startService(Intent(activity, RegistrationIntentService::class.java))

        val pushdetailsList = PreferenceManagerKt.getPushdetails(activity)
        // On API 19 and above, any stored push details entry without notification text causes the
        // stored push details to be cleared by passing null.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            for (pushdetails in pushdetailsList) {
                if (pushdetails.notificationText == null) {
                    PreferenceManagerKt.setPushdetails(null, activity)
                }
            }
        }

        // launch is called on the activity, which acts as the coroutine scope, so the migration
        // task runs off the main thread.
        activity.launch(Dispatchers.IO) {
            // Do migration tasks here
            (activity.application as AppRennonor).dataTasksComponent.migrationTask.migrate()

            // Switch back to UI thread
            withContext(Dispatchers.Main) {
                val context = activity.applicationContext

                // Navigation goes ahead without the network call when the user was marked
                // unauthorized or the token has already been migrated.
                if (PreferenceManagerKt.getUnAuthorized(context) || PreferenceManagerKt.getHasMigratedToken(context)) {
                    activity.startNavigation()
                } else {
                    val client = activity.retrofit.create(UserManagementService::class.java)
                    // awaitResult suspends until the call finishes, and the result is then checked
                    // against the Ok, Exception and Error cases.
                    val result = client.migrate().awaitResult()

                    if (result is Result.Ok) {
                        activity.firebaseAnalytics.logEvent("MIGRATED_API_CALLED", Bundle().apply {
                            putString("RESPONSE_CODE", result.response.code().toString())
                            putString("STATUS", "Success")
                        })
                        val authorizationToken = result.value as String
                        // Storing the token and setting the migrated flag makes later launches
                        // skip this call through the check above.
                        PreferenceManagerKt.setAuthorization(authorizationToken, context)
                        PreferenceManagerKt.setHasMigratedToken(true, context)
                        activity.startNavigation()
                    } else if (result is Result.Exception) {
                        Toast.makeText(activity.applicationContext, "Oops! Something went wrong. Make sure you have an active internet connection and try again later.", Toast.LENGTH_LONG).show()
                        activity.firebaseAnalytics.logEvent("MIGRATED_API_CALLED", Bundle().apply {
                            putString("RESPONSE_CODE", "Exception")
                            putString("STATUS", "Failed")
                        })
                        activity.finish()
                    } else if (result is Result.Error) {
                        activity.firebaseAnalytics.logEvent("MIGRATED_API_CALLED", Bundle().apply {
                            putString("RESPONSE_CODE", result.response.code().toString())
                            putString("STATUS", "Failed")
                        })
                        // A 401 marks the user unauthorized, which also makes later launches skip
                        // this call; navigation continues whatever the code was.
                        if (result.response.code() == 401) {
                            PreferenceManagerKt.setUnAuthorized(true, context)
                        }
                        activity.startNavigation()
                    }
                }
            }

        }
    }
}
