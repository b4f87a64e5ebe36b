/*
 * Shows a one-line summary of the children currently picked for a daycare entry and lets the user
 * change that pick in DayCareChildSelectActivity. The id list is held in _selectedChildIds and
 * read and replaced through selectedChildIds, whose setter redraws the label through
 * assignChildren. onCreateView opens the per-user database and finds the views. onActivityCreated
 * then adds a child passed in by the host activity and draws the label. A result from the picker
 * replaces the whole list.
 */
package com.rennonor.SchoolDiary.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.v2.DayCareChildSelectActivity
import com.rennonor.SchoolDiary.db.SqliteHelper
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.util.Constants
import com.rennonor.SchoolDiary.util.Logger

class DayCareMultipleSelectChildFragment : Fragment() {

    private lateinit var btnItemSelected: Button
    private lateinit var txtSelectedChild: TextView
    private lateinit var relativeLayout: RelativeLayout
    private lateinit var db: SqliteHelper.DatabaseHandler
    /**
     * Assigning a new list here both stores it and redraws the label, but adding to the list in
     * place does not redraw, so code that mutates it must call assignChildren itself.
     */
    var selectedChildIds: ArrayList<Long>
        get() {
            return _selectedChildIds
        }
        set(value) {
            _selectedChildIds = value
            assignChildren()
        }

    var defaultChild: Child? = null

    /**
     * This is read once, when the fragment object is constructed, and is used in onCreateView to
     * pick the database for that user.
     */
    private val loggedInUserId = AppRennonor.getLoggedInUserId()

    private lateinit var _selectedChildIds: ArrayList<Long>


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView = inflater.inflate(R.layout.daycare_multiple_select_child_fragment, container, false)

        // This is set before any label is drawn because assignChildren loads children by id
        // through db.
        db = AppRennonor.getSqliteHelper(loggedInUserId).mOpenHelper
        // This goes through the setter, so assignChildren runs before txtSelectedChild is looked
        // up. It leaves the label alone until the label has been looked up.
        selectedChildIds = ArrayList<Long>()



        relativeLayout = rootView.findViewById<RelativeLayout>(R.id.relativeLayout)
        txtSelectedChild = rootView.findViewById<TextView>(R.id.txtSelectedChild)
        btnItemSelected = rootView.findViewById<Button>(R.id.btnItemSelected)
        btnItemSelected.setOnClickListener { onSelectClick() }
        relativeLayout.setOnClickListener { onSelectClick() }


        return rootView
    }

    /**
     * The button and the surrounding layout both lead here. The current ids go out as child_list
     * so the picker starts from them, and request code 3 is what onActivityResult matches.
     */
    fun onSelectClick() {
        val intent = Intent(context, DayCareChildSelectActivity::class.java)
        intent.putExtra("tag_ids", "multiple_child")
        intent.putExtra("child_list", selectedChildIds)
        intent.putExtra("gradeId", Constants.DaycareGradeId)
        startActivityForResult(intent, 3)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val extras = activity?.intent
        // A missing child_id extra yields 0, so no default child is chosen.
        val id: Long = extras?.getLongExtra("child_id", 0) ?: 0
        if (id > 0) {
            Logger.logger("onactivitycreated: $id")
            defaultChild = db.getChildByID(id)
            // The id is added in place and only when absent, which keeps it from appearing twice;
            // since this skips the setter, the call below redraws the label.
            if (!selectedChildIds.contains(defaultChild!!.id))
                selectedChildIds.add(defaultChild!!.id)
        }

        assignChildren()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or any other request code leaves the current selection unchanged.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            selectedChildIds =
                data!!.getSerializableExtra("child_list") as ArrayList<Long>
        }
    }

    /**
     * The label leads with defaultChild when its id is in the list, otherwise with the child
     * loaded for the first id, and counts the rest. For example, ids [4, 7, 9] with defaultChild 7
     * give the name of child 7, then "+ 2", then the "more" string.
     */
    fun assignChildren(){
        Logger.logger("selectedChildIds = ${Gson().toJson(selectedChildIds)}")
        // Before the label has been looked up there is nothing to redraw.
        if (!::txtSelectedChild.isInitialized) return
        defaultChild.let {
            if (selectedChildIds.size > 0 ) {

                if (it != null && selectedChildIds.contains(it.id)){

                    txtSelectedChild.text = if (selectedChildIds.size == 1)
                                                "${it.fullName}"
                                             else
                                                "${it.fullName} + ${selectedChildIds.size - 1} ${context!!.resources.getString(R.string.more)}"

                }else{
                    val id = selectedChildIds.first()
                    val child = db.getChildByID(id)

                    txtSelectedChild.text = if (selectedChildIds.size == 1)
                        "${child.fullName}"
                    else
                        "${child.fullName} + ${selectedChildIds.size - 1} ${context!!.resources.getString(R.string.more)}"
                }



            } else {


                txtSelectedChild.text = "Select a child"


            }




        }
    }
}
