/*
 * Decides at launch whether a user's setup is already complete: if so, it forwards straight to the
 * home screen; if not, it shows a setup card while SettingUpActivityViewModel does the work.
 * Callers build the launch intent with getIntent, whose extras carry the user id, the display
 * fields and the avatar URL. For authorized users with a migrated token, onCreate first checks
 * that the stored school details still parse, and clears the setup-complete flag when they don't,
 * which sends the user down the setup path. On that path, LiveData observers update the card and
 * the progress view, and the done event opens home.
 */
package com.rennonor.SchoolDiary.activity.v2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.transition.TransitionManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.TaskStackBuilder
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.createCircularReveal
import com.rennonor.SchoolDiary.hasMigratedToken
import com.rennonor.SchoolDiary.unAuthorized
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.pojo.Authorization
import com.rennonor.SchoolDiary.util.Constants
import com.rennonor.SchoolDiary.util.IOUtils
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.viewmodels.SettingUpActivityViewModel

import java.lang.reflect.Type

class SettingUpActivity : AppCompatActivity() {
    private lateinit var firebaseAnalytics:FirebaseAnalytics

    companion object{
        /**
         * userName and avatarUrl may be null; onCreate then hides the name view or loads the
         * placeholder avatar instead.
         */
        fun getIntent(context: Context, userId:Long, userName:String?, userRole:String, schoolName:String, avatarUrl:String?):Intent{
            val intent = Intent(context, SettingUpActivity::class.java)
            intent.putExtra(ARG_USER_ID, userId)
            intent.putExtra(ARG_USER_NAME, userName)
            intent.putExtra(ARG_USER_ROLE, userRole)
            intent.putExtra(ARG_SCHOOL_NAME, schoolName)
            intent.putExtra(ARG_USER_AVATAR_URL, avatarUrl)
            return intent
        }
        const val ARG_USER_ID = "user-id"
        const val ARG_USER_NAME = "user-name"
        const val ARG_USER_ROLE = "user-role"
        const val ARG_SCHOOL_NAME = "school-name"
        const val ARG_USER_AVATAR_URL = "avatar-url"
    }

    lateinit var viewModel:SettingUpActivityViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // A missing id reads as 0, and the preferences for user 0 are used.
        val userId = intent.getLongExtra(ARG_USER_ID, 0)
        val preferenceManager = UserPreferenceManager.forUser(userId, this)
        // Only authorized users whose token has migrated get the integrity check; everyone else
        // keeps the stored isSetupComplete value unchanged.
        if(!applicationContext.unAuthorized && applicationContext.hasMigratedToken) {
            // set when the stored school details are missing and setup has to be redone
            var schoolMissing = false
            // runCatching captures any exception, such as malformed JSON from Gson or a throw from
            // IOUtils.getAllProfiles, resets the flag in onFailure and leaves exceptionOrNull as a
            // failure.
            val exceptionOrNull = runCatching {
                Logger.logger("SettingUpActivity Checking data integrity")
                val schoolJson = preferenceManager.schoolDetails
                var school:Authorization.School? = null
                val type: Type = object :
                    TypeToken<Authorization.School>() {}.type

                if (schoolJson != null) {
                    school = Gson().fromJson(schoolJson, type)
                }
                if (school == null) {
                    Logger.logger("SettingUpActivity Checking data integrity, is isSetupComplete = false")
                    preferenceManager.isSetupComplete = false
                    schoolMissing = true
                } else {
                    IOUtils.getAllProfiles(this, userId)
                }
            }.onFailure {
                preferenceManager.isSetupComplete = false
            }
            // Logged whenever the flag was reset: STATUS is "Success" when the school details were
            // simply absent, and "Failed" when an exception was thrown.
            if(exceptionOrNull.isFailure || schoolMissing){
                firebaseAnalytics.logEvent("RESET_IS_SETUP_COMPLETE", Bundle().apply {
                    val status = if(exceptionOrNull.isSuccess) "Success" else "Failed"
                    putString("STATUS", status)
                })
            }
        }

        // A completed setup never shows this layout: the unauthorized flag is cleared, the
        // logged-in user id is set, and the user is forwarded.
        if (preferenceManager.isSetupComplete) {
            preferenceManager.setUnAuthorized(false)
            AppRennonor.setLoggedInUserId(userId)
            //start Home Activity
            if(intent.hasExtra(Intent.EXTRA_INTENT)){
                val targetActivity = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                val taskStackBuilder = TaskStackBuilder.create(this)
                taskStackBuilder.addParentStack(Constants.HOME_ACTIVITY)
                taskStackBuilder.addNextIntent(Intent(this, Constants.HOME_ACTIVITY))
                taskStackBuilder.addNextIntent(targetActivity)  // add the new Intent
                taskStackBuilder.startActivities()
            }else{
                val intent1 = Intent(this, Constants.HOME_ACTIVITY)
                // CLEAR_TOP removes any activities above an existing home instance in the task
                // rather than adding another on top.
                intent1.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent1)
            }
            finish()
            // Returning here keeps onCreate from inflating the setup layout and starting setUp
            // after finish.
            return
        }

        setContentView(R.layout.activity_setting_up)
        // Without an avatar URL, the placeholder drawable is loaded directly.
        intent.getStringExtra(ARG_USER_AVATAR_URL)?.let { url ->
            Glide.with(this).load(url)
                    .placeholder(R.drawable.user_avatar_50)
                    .into(findViewById<ImageView>(R.id.userAvatarImage))
        } ?: kotlin.run {
            Glide.with(this).load(R.drawable.user_avatar_50).into(findViewById<ImageView>(R.id.userAvatarImage))
        }

        intent.getStringExtra(ARG_USER_NAME)?.let {
            findViewById<TextView>(R.id.name).text = it
        } ?: kotlin.run {
            findViewById<TextView>(R.id.name).visibility = View.GONE
        }

        // A missing role or school name extra shows empty text.
        findViewById<TextView>(R.id.userRole).text = intent.getStringExtra(ARG_USER_ROLE)?:""
        findViewById<TextView>(R.id.schoolName).text = intent.getStringExtra(ARG_SCHOOL_NAME)?:""

        viewModel = ViewModelProviders.of(this@SettingUpActivity)[SettingUpActivityViewModel::class.java]

        viewModel.apply {
            // The name, role and school observers wrap their updates in a delayed transition on
            // the card, so text and visibility changes animate.
            avatarUrl.observe(this@SettingUpActivity, Observer {

                Glide.with(this@SettingUpActivity).load(it).placeholder(R.drawable.user_avatar_50)
                        .into(findViewById<ImageView>(R.id.userAvatarImage))
            })
            name.observe(this@SettingUpActivity, Observer {
                TransitionManager.beginDelayedTransition(findViewById<CardView>(R.id.userCard))
                findViewById<TextView>(R.id.name).text = it
                findViewById<TextView>(R.id.name).visibility = View.VISIBLE
            })
            role.observe(this@SettingUpActivity, Observer {
                TransitionManager.beginDelayedTransition(findViewById<CardView>(R.id.userCard))
                findViewById<TextView>(R.id.userRole).text = it
                findViewById<TextView>(R.id.userRole).visibility = View.VISIBLE
            })
            schoolName.observe(this@SettingUpActivity, Observer {
                TransitionManager.beginDelayedTransition(findViewById<CardView>(R.id.userCard))
                findViewById<TextView>(R.id.schoolName).text = it
                findViewById<TextView>(R.id.schoolName).visibility = View.VISIBLE
            })
            // Any value emitted by done opens home with CLEAR_TOP and closes the setup screen.
            done.observe(this@SettingUpActivity, Observer {
                val intent = Intent(this@SettingUpActivity, Constants.HOME_ACTIVITY)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
                finish()
            })

            loading.observe(this@SettingUpActivity, Observer {
                if (it) {
                    findViewById<ProgressView>(R.id.progressView).start()
                    findViewById<ProgressView>(R.id.progressView).visibility = View.VISIBLE
                } else {
                    findViewById<ProgressView>(R.id.progressView).stop()
                    findViewById<ProgressView>(R.id.progressView).visibility = View.GONE
                }
            })
            // setUp is called after every observer is attached, with the same user id used for the
            // preferences above.
            setUp(userId)
        }
        // 400 ms after being posted, the card animates to no offset, no rotation and full opacity,
        // and createCircularReveal is applied to it.
        findViewById<CardView>(R.id.userCard).postDelayed({
            findViewById<CardView>(R.id.userCard).animate().translationY(0f)
                    .rotation(0f).alpha(1f).start()
            findViewById<CardView>(R.id.userCard).createCircularReveal()
        }, 400)

    }
}
