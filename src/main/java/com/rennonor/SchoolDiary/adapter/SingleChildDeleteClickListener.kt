/*
 * Handles the confirm button of the single-child delete dialog. It asks DaycareTask to delete the
 * entry's group for the child, shows a toast with the callback's error or a success message, and
 * drops the row from the adapter.
 */
package com.rennonor.SchoolDiary.adapter

import android.content.DialogInterface
import android.view.View
import android.widget.Toast

import com.rennonor.SchoolDiary.R

internal class SingleChildDeleteClickListener(
    private val owner: SingleChildDialogShowListener,
    private val dialog: DialogInterface
) : View.OnClickListener {
    override fun onClick(view: View) {

        owner.adapter.daycareTask.deleteGroup(
            forUserId = owner.adapter.loggedInUserId,
            groupId = owner.adapter.daycareActivities[owner.position].groupId,
            childId = owner.childId
        ) { (result, _, error) ->
            if (error != null) {
                Toast.makeText(owner.adapter.context, error, Toast.LENGTH_SHORT).show()
                return@deleteGroup
            }
            Toast.makeText(
                owner.adapter.context,
                owner.adapter.context.resources.getString(R.string.remove_successfully),
                Toast.LENGTH_SHORT
            ).show()
        }
        // Runs right after the request is issued, so the row disappears and the dialog closes
        // before the toast from the callback appears.
        owner.adapter.daycareActivities.removeAt(owner.position)
        owner.adapter.notifyDataSetChanged()
        dialog.dismiss()
    }
}
