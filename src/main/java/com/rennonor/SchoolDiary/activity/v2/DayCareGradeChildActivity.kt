/*
 * Routes to DayCareActivity for today, either for a parent's tapped child or for children a staff
 * member picks in a grade. In parent mode (role "user") the screen lists the parent's own children
 * in single select and opens the day on a tap. In staff mode it lists the grade's children, first
 * with cached section headers and then with headers fetched for today, and opens the day through
 * the inherited update action. The role is read from preferences on every access of isParent.
 */
package com.rennonor.SchoolDiary.activity.v2

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.async.DayCareTask
import com.rennonor.SchoolDiary.async.TaskExecutor
import com.rennonor.SchoolDiary.listener.CustomListener
import com.rennonor.SchoolDiary.listener.RecyclerItemClickListener
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.DayCareHeader
import com.rennonor.SchoolDiary.pojo.Grade
import com.rennonor.SchoolDiary.util.Constants

import java.util.Calendar

/**
 * Entry to today's daycare sheet. A parent ("user") taps one of their children. Staff see the
 * children of the grade ("gradeId" or "grade_details") with how many of the 14 sections each has
 * today, and go on with one child or a group.
 */
class DayCareGradeChildActivity : DayCareChildSelectActivity() {

    /**
     * The role is compared case-insensitively, so "User" also counts as a parent.
     */
    private val isParent: Boolean
        get() = UserPreferenceManager.forUser(loggedInUserId, this).userRole.equals("user", true)

    /**
     * This one value switches the base class between tapping a single child (parents) and
     * checkboxes, select all and the update action (staff).
     */
    override val isMultiSelect: Boolean
        get() = !isParent

    override fun onCreate(savedInstanceState: Bundle?) {
        // The base onCreate has already listed children using the "gradeId" extra. A
        // "grade_details" grade then replaces the id, and the showChildren calls below list the
        // children again with it.
        super.onCreate(savedInstanceState)
        (intent.getSerializableExtra("grade_details") as Grade?)?.let { gradeId = it.id }
        // Written to a static field, so it holds the last grade opened until it is set again.
        Constants.DaycareGradeId = gradeId
        if (isParent) {
            showChildren(null)
            // The listener goes on the adapter just built, because showChildren replaces the
            // adapter each time it runs.
            adapter?.onItemClick = object : RecyclerItemClickListener.OnItemClickListener {
                override fun onItemClick(view: android.view.View, position: Int) {
                    // A tap always opens exactly one child, so the child goes as "child_details".
                    openDayCare(arrayListOf(adapter!!.getItem(position)))
                }
            }
        } else {
            // Cached headers show the counts at once, before the network answer arrives.
            showChildren(UserPreferenceManager.forUser(loggedInUserId, this).getDayCareHeaders())
            // Asks for this grade's headers for the current day. On success it caches them and
            // redraws the list; on error it leaves the list as it is.
            TaskExecutor.execute(DayCareTask.GetDaycare(this, object : CustomListener.DaycareListener {
                override fun onSuccess(response: String?, dateTime: String?) {
                    // A null or empty response parses to null, which is cached and makes
                    // showChildren drop the counts.
                    val headers: ArrayList<DayCareHeader>? = Gson().fromJson(response, object : TypeToken<ArrayList<DayCareHeader>>() {}.type)
                    UserPreferenceManager.forUser(loggedInUserId, this@DayCareGradeChildActivity).setDayCareHeaders(headers)
                    showChildren(headers)
                }

                override fun onError(error: String?) {
                    // A null error falls back to the generic message.
                    Toast.makeText(this@DayCareGradeChildActivity, error ?: resources.getString(R.string.msg_error), Toast.LENGTH_SHORT).show()
                }
            }, gradeId, Calendar.getInstance(), loggedInUserId))
        }
    }

    override fun loadChildren(): ArrayList<Child> {
        // Parents see the children linked to their own user id rather than the grade's children.
        return if (isParent) db.getChildrenByParent(loggedInUserId) else super.loadChildren()
    }

    override fun onChildrenSelected() {
        // Maps the selected ids back to Child objects in list order, and ids no longer in the list
        // drop out. For example, selecting ids 5 and 9 sends both as a JSON array under
        // "child_list", while selecting only 5 sends that child under "child_details".
        openDayCare(ArrayList(loadChildren().filter { selectedChildIds.contains(it.id) }))
    }

    /**
     * One child goes as "child_details", several as "child_list", both as JSON.
     */
    private fun openDayCare(children: ArrayList<Child>) {
        val intent = Intent(this, DayCareActivity::class.java)
        if (children.size == 1) intent.putExtra("child_details", Gson().toJson(children[0]))
        else intent.putExtra("child_list", Gson().toJson(children))
        // The day is always the current moment. The gradeId sent is the one that "grade_details"
        // may have replaced.
        intent.putExtra("DateIntent", Calendar.getInstance().timeInMillis)
        intent.putExtra("gradeId", gradeId)
        startActivity(intent)
    }
}
