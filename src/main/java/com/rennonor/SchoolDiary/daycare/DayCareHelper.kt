/*
 * Decides, after children are picked in the multiple-selection fragment, whether a daycare update
 * applies to one child or to all selected children, and reports the choice through
 * helper.onSuccess. checkForSuccess reports false at once in the plain cases and passes the mixed
 * case to showUpdateDialog, which asks the user and reports true or false from its OK button.
 */
package com.rennonor.SchoolDiary.daycare

import android.annotation.SuppressLint
import android.view.View
import android.widget.CompoundButton

import androidx.appcompat.app.AlertDialog

import com.google.gson.Gson
import com.rey.material.widget.Button
import com.rey.material.widget.RadioButton
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.listener.IDayCareHelper
import com.rennonor.SchoolDiary.util.Logger

/**
 * A helper class which reports daycare updates through [IDayCareHelper.onSuccess].
 */
object DayCareHelper {

    /**
     * A method to check for successful activity update
     *
     * @param helper
     * @param groupId
     */
    fun checkForSuccess(helper: IDayCareHelper, groupId: Long?) {
        // Both reads need defaultChild to be set, and the !! throws before the empty-selection
        // check runs. With no child selected the method returns without calling onSuccess at all.
        val selectedIds = helper.multipleChildrenSelectFragment.selectedChildIds
        val selectedChildCount = selectedIds.size
        val defaultChild = helper.multipleChildrenSelectFragment.defaultChild!!
        if (selectedChildCount < 1) return
        if (groupId == null) {
            helper.onSuccess(false)
        } else {
            // Example: three selected ids that include the default child open the dialog, while
            // one selected child, or three without the default, report false.
            if (selectedChildCount > 1 && selectedIds.contains(defaultChild.id)) {
                showUpdateDialog(helper)
            } else {
                helper.onSuccess(false)
            }
        }
    }

    /**
     * Shows `Update for All` dialog
     *
     * @param helper
     */
    fun showUpdateDialog(helper: IDayCareHelper) {
        val activity = helper.activity
        val defaultChild = helper.multipleChildrenSelectFragment.defaultChild!!
        val selectedChildCount = helper.multipleChildrenSelectFragment.selectedChildIds.size
        val builder = AlertDialog.Builder(activity)
        // The layout is inflated without a parent because the dialog supplies one through setView.
        // The absent and present buttons are reused as the single-child and all-children choices,
        // and the other three options are hidden.
        @SuppressLint("InflateParams") val viewById = activity.layoutInflater.inflate(R.layout.view_bottomsheet, null)
        builder.setView(viewById)
        val absent = viewById.findViewById<RadioButton>(R.id.absent)
        val present = viewById.findViewById<RadioButton>(R.id.present)
        viewById.findViewById<RadioButton>(R.id.leave).setVisibility(View.GONE)
        viewById.findViewById<RadioButton>(R.id.lateArrival).setVisibility(View.GONE)
        viewById.findViewById<RadioButton>(R.id.halfDay).setVisibility(View.GONE)
        Logger.logger("Default Name = " + Gson().toJson(defaultChild.fullName))
        // The {0} placeholder takes the default child's name here and the selection count on the
        // next line, for example 3.
        absent.setText(activity.resources.getString(R.string.update_for_single_child).replace("{0}", defaultChild.fullName))
        present.setText(activity.resources.getString(R.string.update_for_all_child).replace("{0}", selectedChildCount.toString()))
        val cancelBtn = viewById.findViewById<Button>(R.id.cancelBtn)
        val okBtn = viewById.findViewById<Button>(R.id.okBtn)
        // Keeps the two options mutually exclusive
        val listener = CompoundButton.OnCheckedChangeListener { compoundButton, checked ->
            if (checked) {
                // Unchecking the other button fires this listener again with checked false, which
                // the guard ignores, so the calls do not loop.
                absent.isChecked = absent === compoundButton
                present.isChecked = present === compoundButton
            }
        }
        absent.setOnCheckedChangeListener(listener)
        present.setOnCheckedChangeListener(listener)
        val alertDialog = builder.create()
        cancelBtn.setOnClickListener { alertDialog.dismiss() }
        okBtn.setOnClickListener {
            // Cancel dismisses without a callback, and so does OK when neither option is checked;
            // otherwise true means the all-children option was chosen.
            if (absent.isChecked) {
                helper.onSuccess(false)
            } else if (present.isChecked) {
                helper.onSuccess(true)
            }
            alertDialog.dismiss()
        }
        alertDialog.show()
    }
}
