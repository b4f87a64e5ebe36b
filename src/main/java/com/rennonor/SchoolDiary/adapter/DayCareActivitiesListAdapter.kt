/*
 * Lists one child's day-care activity entries in a RecyclerView and lets the user delete them.
 * Each row looks up, through DaycareTask, the children that share its entry's groupId. That count
 * decides both the name label and which delete dialog a long press opens. An entry for one child
 * gets a plain confirm dialog whose positive button is rewired in SingleChildDialogShowListener. A
 * shared entry gets a custom view with two exclusive radio choices, handled by
 * MultiChildDialogConfirmListener. Each delete path calls DaycareTask, removes the row from
 * daycareActivities and refreshes the whole list.
 */
package com.rennonor.SchoolDiary.adapter

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import com.rey.material.widget.RadioButton
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.db.SqliteHelper
import com.rennonor.SchoolDiary.fragments.DaycareEntryAssignChildrenBottomSheet
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.DayCareActivities
import com.rennonor.SchoolDiary.tasks.DaycareTask

/**
 * The child named in every row is fixed at construction by childId. loggedInUserId picks the
 * database helper and is the user passed to every DaycareTask call.
 */
class DayCareActivitiesListAdapter(
    val context: Context,
    var daycareActivities: ArrayList<DayCareActivities>,
    private val childId: Long,
    activity: Activity,
    fragmentManager: FragmentManager,
    val loggedInUserId: Long
) : RecyclerView.Adapter<DayCareActivitiesListAdapter.MultipleActivitiesViewHolder>() {

    /**
     * Public so that the dialog listeners below can issue deletes through the adapter they hold.
     */
    val daycareTask: DaycareTask =
        (AppRennonor.getAppContext() as AppRennonor).dataTasksComponent.daycareTask
    /**
     * Reassigned on each tap of a child name, and read only by that tap handler.
     */
    private lateinit var childIds: ArrayList<Long>

    private var _activity: Activity
    private var _fragmentManager: FragmentManager
    private lateinit var db: SqliteHelper.DatabaseHandler

    /**
     * Loaded once in init, so its fullName labels every row whatever group the row belongs to.
     */
    private val child: Child

    init {
        try {
            // An exception from the helper lookup is printed, not rethrown; db must be set before
            // child is loaded below.
            val sqLh = AppRennonor.getSqliteHelper(loggedInUserId)
            db = sqLh.mOpenHelper
        } catch (e: Exception) {
            e.printStackTrace()
        }

        _activity = activity
        child = db.getChildByID(childId)
        _fragmentManager = fragmentManager
    }

    /**
     * Inner class, so its click wiring and fields can reach the adapter's state directly.
     */
    inner class MultipleActivitiesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var textActivities = itemView.findViewById<View>(R.id.txtActivityName) as TextView
        var textChildName = itemView.findViewById<View>(R.id.txtChildName) as TextView
        var textActivityTime = itemView.findViewById<View>(R.id.txtActivityTime) as TextView
        var container = itemView.findViewById<View>(R.id.container) as ConstraintLayout

        /**
         * Starts at 1 and is overwritten on every bind, so the long-press handler sees the size of
         * the group now shown, e.g. 3 for three children.
         */
        var childrenCount = 1

        init {
            // A single shared listener instance serves every holder.
            itemView.setOnClickListener(MultipleActivitiesViewHolderClickListener)
        }
    }

    /**
     * manage on long click on a row
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MultipleActivitiesViewHolder {

        // attachToRoot is false because RecyclerView attaches the row view itself.
        val view =
            LayoutInflater.from(context).inflate(
                R.layout.daycare_activities_list_adapter,
                parent,
                false
            )
        val holder = MultipleActivitiesViewHolder(view)
        // Listeners are attached once per holder and read adapterPosition when the event fires, so
        // a recycled holder acts on the entry it currently shows.
        holder.container.setOnLongClickListener {

            // With one child, deleting removes the whole entry. With more, the user chooses
            // between this child and all children of the group.
            if (holder.childrenCount == 1) {

                showSingleChildDialog(childId, holder.adapterPosition)

            } else {

                showMultiChildDialog(
                    holder.adapterPosition,
                    childId,
                    holder.childrenCount
                )
            }
            true
        }

        // The group is fetched again at tap time. The bottom sheet opens only when it holds more
        // than one child; for a single child the tap does nothing.
        holder.textChildName.setOnClickListener {
            childIds = daycareTask.getChildIdsFromGroup(
                loggedInUserId,
                daycareActivities[holder.adapterPosition].groupId
            )
            if (childIds.size > 1)
            {
                val fragment =
                    DaycareEntryAssignChildrenBottomSheet(
                        context,
                        childIds,                    )
                fragment.show(_fragmentManager, "BottomSheet Fragment")

            }
        }
        return holder
    }

    /**
     * Manage on bind data to view holder
     */
    override fun onBindViewHolder(holder: MultipleActivitiesViewHolder, position: Int) {
        // Queried on every bind. A group of 3 gives the label "<fullName> + 2 " followed by the
        // more string.
        var childIds =
            daycareTask.getChildIdsFromGroup(
                loggedInUserId,
                daycareActivities[position].groupId
            )
        holder.childrenCount = childIds.size
        val activities = daycareActivities[position]
        if (childIds.size > 1)
            holder.textChildName.text =
                child.fullName + " + " + (childIds.size - 1).toString() + " " + context.resources.getString(
                    R.string.more
                )
        else
            holder.textChildName.text = child.fullName
        // Each activity name is followed by a newline, so [Nap, Lunch] becomes "Nap\nLunch\n". The
        // !! throws on a null list, and an empty list leaves the text view unchanged.
        var ac = ""
        for (s in activities.activities!!) {
            ac += s + "\n"
            holder.textActivities.text = ac
        }
        // A time equal to the day_care_selete string counts as no time chosen and is shown blank.
        if (activities.time.equals(context.resources.getString(R.string.day_care_selete))) {
            holder.textActivityTime.text = ""
        } else {
            holder.textActivityTime.text = activities.time
        }
    }

     override fun getItemCount(): Int {
        return daycareActivities.size
    }

    /**
     * Show dialog on long press, if the group is assign for one child, below function is evoke
     */
    private fun showSingleChildDialog(childId: Long, position: Int) {

        // Both buttons get null listeners here. The positive button gets its real handler only
        // after the dialog is shown.
        val dialogBuilder =
            AlertDialog.Builder(context)
        dialogBuilder.setTitle(context.resources.getString(R.string.app_name))
        dialogBuilder.setPositiveButton(context.resources.getString(R.string.ok), null)
        dialogBuilder.setNegativeButton(context.resources.getString(R.string.cancel), null)
        dialogBuilder.setMessage(
            context.resources.getString(R.string.do_you_want_to_delete_this_entry).replace(
                "{0}",
                "remove"
            )
        )
        val dialog = dialogBuilder.create()
        // The positive button is available once the dialog is shown, so its handler is set in the
        // show listener. A click listener set directly on the button also stops the dialog closing
        // by itself; SingleChildDeleteClickListener dismisses it.
        dialog.setOnShowListener(SingleChildDialogShowListener(this, dialog, position, childId))
        dialog.show()
    }

    /**
     * Show dialog on long press, if the group is assign for multi children, below function is evoke
     * THe method inflate custom view which contains the alternate options for deletion
     */
    private fun showMultiChildDialog(
        position: Int,
        childId: Long,
        childrenCount: Int
    ) {
        // Uses the AppCompat builder with a custom view instead of standard buttons, so the
        // layout's own OK and cancel buttons drive the dialog.
        val dialogBuilder = androidx.appcompat.app.AlertDialog.Builder(context)
        val inflater = _activity.layoutInflater
        val dialogView = inflater.inflate(
            R.layout.view_bottomsheet, null
        )
        dialogBuilder.setView(dialogView)

        // The radio buttons with ids absent and present serve as the remove-this-child and
        // remove-all choices. The other three options are hidden.
        val removeSingle = dialogView.findViewById<View>(R.id.absent) as RadioButton
        val removeAllChild = dialogView.findViewById<View>(R.id.present) as RadioButton
        val lateArrival = dialogView.findViewById<View>(R.id.lateArrival) as RadioButton
        val halfDay = dialogView.findViewById<View>(R.id.halfDay) as RadioButton
        val leave = dialogView.findViewById<View>(R.id.leave) as RadioButton
        lateArrival.visibility = View.GONE
        halfDay.visibility = View.GONE
        leave.visibility = View.GONE

        // {0} becomes the child's name in one label and the group size in the other.
        removeSingle.text = context.resources.getString(R.string.remove_entry_for_single_child)
            .replace("{0}", child.fullName)
        removeAllChild.text = context.resources.getString(R.string.remove_entry_for_all_child)
            .replace("{0}", childrenCount.toString())
        val bottomsheetCancelBtn = dialogView.findViewById<View>(R.id.cancelBtn) as Button
        val confirm = dialogView.findViewById<View>(R.id.okBtn) as Button
        // One listener is shared by both buttons, so checking one unchecks the other.
        val listener = MultiChildCheckedListener(removeSingle, removeAllChild)
        removeSingle.setOnCheckedChangeListener(listener)
        removeAllChild.setOnCheckedChangeListener(listener)
       // Created before the button listeners are set, so that they can hold and dismiss this
       // dialog.
       val alertDialog = dialogBuilder.create()
        bottomsheetCancelBtn.setOnClickListener(MultiChildDialogDismissListener(alertDialog))
        // The position captured at long-press time is the row that gets deleted.
        confirm.setOnClickListener(
            MultiChildDialogConfirmListener(
                this,
                removeSingle,
                position,
                childId,
                removeAllChild,
                alertDialog
            )
        )
        alertDialog.show()
    }

}




private object MultipleActivitiesViewHolderClickListener : View.OnClickListener {

    override fun onClick(view: View) {
        // Consumes the row click without further action.
    }
}

/**
 * Holds the adapter, position and childId, which SingleChildDeleteClickListener reads through this
 * object.
 */
internal class SingleChildDialogShowListener(
    val adapter: DayCareActivitiesListAdapter,
    private val mDialog: AlertDialog,
    val position: Int,
    val childId: Long
) : DialogInterface.OnShowListener {

    /**
     * The dialog argument is not used; the button is taken from the dialog stored at construction.
     */
    override fun onShow(dialog: DialogInterface) {

        val remove = mDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        remove.setOnClickListener(
            SingleChildDeleteClickListener(
                this,
                mDialog
            )
        )
    }
}

internal class MultiChildDialogDismissListener(private val dialog: androidx.appcompat.app.AlertDialog) :
    View.OnClickListener {

    override fun onClick(view: View) {
        dialog.dismiss()
    }
}

/**
 * Picks the kind of delete from the radio state when the user confirms in the multi-child dialog.
 */
internal class MultiChildDialogConfirmListener(
    val owner: DayCareActivitiesListAdapter,
    private val removeSingle: RadioButton,
    private val position: Int,
    private val childId: Long,
    private val removeAllChild: RadioButton,
    private val dialog: androidx.appcompat.app.AlertDialog
) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        // Any state other than remove-all checked, including neither option chosen, runs the
        // single-child delete.
        when {

            removeAllChild.isChecked -> {

                owner.daycareTask.deleteGroupAllChild(
                    loggedInUserId = owner.loggedInUserId,
                    groupId = owner.daycareActivities[position].groupId,
                    childId = childId,
                    MultiChildDialogRemoveAllResponse(this)
                )

                // The row is removed and the list refreshed as soon as the call is issued, without
                // waiting for the response object.
                owner.daycareActivities.removeAt(position)
                owner.notifyDataSetChanged()
                dialog.dismiss()

            }

            else -> {

                // Same order as above: the request is issued, then the row is dropped and the
                // dialog closed at once.
                owner.daycareTask.deleteGroupSingleChild(
                    loggedInUserId = owner.loggedInUserId,
                    groupId = owner.daycareActivities[position].groupId,
                    childId = childId,
                    MultiChildDialogRemoveSingleResponse(this)
                )
                owner.daycareActivities.removeAt(position)
                owner.notifyDataSetChanged()
                dialog.dismiss()

            }
        }


    }

}
