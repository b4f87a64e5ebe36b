/*
 * Shows the users from UsersListActivityViewModel in a RecyclerView, and tapping a row opens
 * SettingUpActivity for that user. The activity closes itself when the unauthorized preference is
 * set, when the shared destory flag is set, or when the view model emits on unAuthorized. On every
 * resume it reloads the users. If the logged-in user has finished setup, it also starts the home
 * activity. Coroutines in this scope run on the IO dispatcher under sJob, and their children are
 * cancelled in onDestroy.
 */
package com.rennonor.SchoolDiary.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.PreferenceManagerKt
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.activity.v2.SettingUpActivity
import com.rennonor.SchoolDiary.adapter.UsersListAdapter
import com.rennonor.SchoolDiary.util.Constants
import com.rennonor.SchoolDiary.viewmodels.UsersListActivityViewModel
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren

class UsersListActivity : AppCompatActivity(), CoroutineScope {

    private lateinit var viewModel: UsersListActivityViewModel

    /**
     * destory is shared by every instance through the companion object. The next onCreate or
     * onResume that sees it true resets it to false and finishes, so one setting closes one
     * screen.
     */
    companion object {
        var destory = false
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + sJob
    /**
     * As a SupervisorJob, a failing child coroutine does not cancel its siblings or the scope.
     */
    val sJob = SupervisorJob()

    val adapter = UsersListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (PreferenceManagerKt.getUnAuthorized(this) || destory) {
            destory = false
            this.finish()
        }
        setContentView(R.layout.activity_users_list)
        // The tapped user's id, fullName, role and instituteName are passed to SettingUpActivity,
        // with null as the last argument.
        adapter.onClick = {
            SettingUpActivity.getIntent(
                this,
                it.id,
                it.fullName,
                it.role,
                it.instituteName,
                null
            ).also { startActivity(it) }
        }
        viewModel = ViewModelProviders.of(this).get(UsersListActivityViewModel::class.java)
        val recyclerView = findViewById<RecyclerView>(R.id.usersRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = adapter
        // Any emission on unAuthorized closes the screen, whatever value it carries.
        viewModel.unAuthorized.observe(this, Observer { this.finish() })
        viewModel.users.observe(this, Observer { users -> adapter.setUsers(users) })
        // Each emission on failed shows the same short generic error toast.
        viewModel.failed.observe(this, Observer { Toast.makeText(this, R.string.msg_error, Toast.LENGTH_SHORT).show() })
    }

    override fun onResume() {
        super.onResume()
        // Users are reloaded on every resume, before the finish check, so returning from
        // SettingUpActivity refreshes the list.
        viewModel.loadUsers()
        if (PreferenceManagerKt.getUnAuthorized(this) || destory) {
            destory = false
            this.finish()
        } else {
            val loggedInUserId = AppRennonor.getLoggedInUserId()
            // A logged-in id of 0L is treated as no user, so no home redirect happens.
            if (loggedInUserId != 0L) {
                val preferenceManager =
                    UserPreferenceManager.forUser(loggedInUserId, this)
                if (preferenceManager.isSetupComplete && !preferenceManager.unAuthorized) {
                    // This activity is not finished here, so it stays below the home screen on the
                    // back stack.
                    Intent(this, Constants.HOME_ACTIVITY).also { startActivity(it) }
                }
            }
        }
    }

    override fun onDestroy() {
        // Only the children are cancelled, which stops the coroutines launched in this scope; sJob
        // itself stays active.
        sJob.cancelChildren()
        super.onDestroy()
    }
}
