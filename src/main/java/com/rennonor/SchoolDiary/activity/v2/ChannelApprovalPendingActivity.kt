/*
 * Lists the notices awaiting approval by reusing the base list screen and overriding its title and
 * its load call. Long-press selection in the adapter rebuilds the menu through
 * onMultiSelectionChanged. The menu offers approve, reject or edit on the default selected
 * message. Reject and edit first collect text through ask. Every successful action clears the
 * selection and calls load again through doneListener.
 */
package com.rennonor.SchoolDiary.activity.v2

import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.async.GetDataFromServer
import com.rennonor.SchoolDiary.listener.CustomListener

/**
 * Notices waiting for approval. A long press selects one; the bar then offers to approve it,
 * reject it with a reason or correct its text, after which the list is fetched again.
 */
class ChannelApprovalPendingActivity : ChannelApprovalRejectActivity() {

    override fun screenTitle(): Int = R.string.channel_approval_pending

    override fun load() {
        GetDataFromServer.PendingApprovalTask(this, listListener, false, null, true, loggedInUserId).execute()
    }

    override fun onMultiSelectionChanged(isEnabled: Boolean, count: Int) {
        // Rebuilds the menu so the actions appear or disappear as the selection changes.
        invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu item ids reuse the string resource ids, and onOptionsItemSelected matches on
        // those ids.
        if (adapter.selectedMessageIds.isNotEmpty()) {
            menu.add(0, R.string.approve, 0, R.string.approve).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            menu.add(0, R.string.reject, 1, R.string.reject).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            menu.add(0, R.string.channel_approval_edit, 2, R.string.channel_approval_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        return true
    }

    private val doneListener = object : CustomListener.StringListener {
        override fun onSuccess(response: String?, forUserId: Long) {
            // Leaving multi-selection before reloading keeps the old selection from carrying into
            // the new list.
            adapter.isMultiSelectionEnabled = false
            load()
        }

        override fun onError(error: String?) {
            // Shows the server's message when there is one, otherwise the generic error.
            Toast.makeText(this@ChannelApprovalPendingActivity, error ?: getString(R.string.msg_error), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // With no selected message every item, including home, goes to the base handler.
        val message = adapter.getDefaultSelectedChanneMessage() ?: return super.onOptionsItemSelected(item)
        when (item.itemId) {
            R.string.approve -> GetDataFromServer.ChannelApprovalTask(this, doneListener, message.messageId, loggedInUserId).execute()
            // Reject starts from an empty reason; edit starts from the message's current text, or
            // empty when it has none.
            R.string.reject -> ask(R.string.reject_reason_hint, "") {
                GetDataFromServer.ChannelRejectTask(this, doneListener, message.messageId, it, loggedInUserId).execute()
            }
            R.string.channel_approval_edit -> ask(R.string.channel_approval_edit, message.text ?: "") {
                GetDataFromServer.ChannelEditApprovalTask(this, doneListener, message.messageId, it, loggedInUserId).execute()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Asks for a non-blank text and hands it on.
     */
    private fun ask(hint: Int, text: String, done: (String) -> Unit) {
        val input = EditText(this)
        input.setHint(hint)
        input.setText(text)
        // The positive button always closes the dialog, so blank input only shows the hint as a
        // toast, and the action must be started again.
        AlertDialog.Builder(this)
            .setView(input)
            .setPositiveButton(R.string.channel_approval_ok) { _, _ ->
                if (input.text.toString().isBlank()) {
                    Toast.makeText(this, hint, Toast.LENGTH_SHORT).show()
                } else {
                    done(input.text.toString())
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
