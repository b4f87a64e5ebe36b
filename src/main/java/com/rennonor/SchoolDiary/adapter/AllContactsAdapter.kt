/*
 * Shows a mixed list of Child and MyContact entries as rows with a name, a role line and a rounded
 * initials avatar. When canOnlyView is true the checkbox is hidden, rows do not respond to taps
 * and the role line always reads "User". Otherwise, tapping a row adds or removes that entry in
 * selectedContacts, the list the caller passed in, and flips the checkbox to match. Binding sets
 * the checkbox again from that list by id, so rows keep their state when they are bound again.
 */
package com.rennonor.SchoolDiary.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.MyContact
import com.rennonor.SchoolDiary.util.BitmapUtils
import com.rennonor.SchoolDiary.util.IOUtils
import com.rennonor.SchoolDiary.util.Logger

/**
 * dataSource may hold any type, but only Child and MyContact entries are drawn or selectable.
 * selectedContacts is changed in place, so the caller sees every toggle without a callback.
 */
class AllContactsAdapter(
    val context: Context,
    var dataSource: ArrayList<Any>,
    private val canOnlyView: Boolean,
    var selectedContacts: ArrayList<Any>?

) :
    RecyclerView.Adapter<AllContactsAdapter.ViewHolder>() {

    /**
     * Looks up the four row views once per holder so that binding does not search the layout
     * again.
     */
    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var textName: TextView = view.findViewById(R.id.textName)
        var textRole: TextView = view.findViewById(R.id.textRole)
        var checkBox: CheckBox = view.findViewById(R.id.selectContact)
        var profilePic: ImageView = view.findViewById(R.id.imgProfile)
    }

    /**
     * The click listener is attached once, when the holder is created, not on each bind, so it has
     * to find its item itself when it is tapped.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.all_contacts_list_item, parent, false)
        val viewHolder = ViewHolder(view)

        if (canOnlyView) {
            // If canOnlyView is true, hide the checkbox and don't set the click listener
            viewHolder.checkBox.visibility = View.GONE
        } else {
            // Set the click listener for the item view if canOnlyView is false
            viewHolder.itemView.setOnClickListener {
                // adapterPosition is read when the tap happens, so the listener follows whatever
                // row the holder shows at that moment.
                val item = dataSource[viewHolder.adapterPosition]
              if (item is Child) {
                    // Membership is tested by id rather than by reference. The checkbox is set
                    // directly so the row changes at once without a rebind.
                    if (selectedContacts?.filterIsInstance<Child>()?.any { it.id == item.id }!!) {
                        viewHolder.checkBox.isChecked = false
                        selectedContacts?.remove(item)
                    } else {
                        viewHolder.checkBox.isChecked = true
                        selectedContacts?.add(item)
                    }
                } else if (item is MyContact) {
                    // Same toggle as for Child, but it only compares against MyContact entries, so
                    // a Child and a MyContact that share an id do not clash.
                    if (selectedContacts?.filterIsInstance<MyContact>()?.any { it.id == item.id }!!) {
                        viewHolder.checkBox.isChecked = false
                        selectedContacts?.remove(item)
                    } else {
                        viewHolder.checkBox.isChecked = true
                        selectedContacts?.add(item)
                    }
                }
                // Logs the tapped position and the selection size after the toggle.
                Logger.logger(
                    "position adapter = " + (viewHolder.adapterPosition),
                    "selectedContacts " + selectedContacts?.size
                )
            }
        }

        return viewHolder
    }

    /**
     * Every branch builds the avatar the same way: initials from getShortName are drawn with the
     * row position, then rounded with a 200 px radius.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = dataSource[position]
        if(item is Child){
         if(canOnlyView){
             // A blank lastName drops the space. For firstName "Ann" and lastName "", the text is
             // "Ann" rather than "Ann ", and the initials come from "Ann" alone.
             if(!item.lastName.isNullOrBlank()) {
                 holder.textName.text = "${item.firstName} ${item.lastName}"
                 holder.profilePic.setImageBitmap(
                     BitmapUtils.getRoundedCornerBitmap(
                         BitmapUtils.drawTextToBitmap(
                             context,
                             IOUtils.getShortName("${item.firstName} ${item.lastName}"),
                             position
                         ), 200 /* px*/
                     )
                 )
             }
             else{
                 holder.profilePic.setImageBitmap(
                     BitmapUtils.getRoundedCornerBitmap(
                         BitmapUtils.drawTextToBitmap(
                             context,
                             IOUtils.getShortName(item.firstName),
                             position
                         ), 200 /* px*/
                     )
                 )
                 holder.textName.text = item.firstName
             }
             // View-only rows give no role detail and always show "User".
             holder.textRole.text = "User"
         }
            else {
             holder.profilePic.setImageBitmap(
                 BitmapUtils.getRoundedCornerBitmap(
                     BitmapUtils.drawTextToBitmap(
                         context,
                         IOUtils.getShortName("${item.firstName} ${item.lastName}"),
                         position
                     ), 200 /* px*/
                 )
             )
             // In selection mode the grade name is added to the child's name, and the role line
             // shows the parent's full name.
             holder.textName.text = "${item.firstName} ${item.lastName} - ${item.grade.name}"
             holder.textRole.text = "${item.parent.firstName} ${item.parent.lastName}"
             // If selectedContacts is null, the !! throws and the catch prints it, so the checkbox
             // keeps whatever state it already had.
             try {
                 holder.checkBox.isChecked = selectedContacts?.filterIsInstance<Child>()?.any { it.id == item.id }!!
             } catch (e: java.lang.Exception) {
                 e.printStackTrace()
             }
         }
        }
        else if(item is MyContact){
            if(canOnlyView){
                if(!item.lastName.isNullOrBlank()) {
                    holder.textName.text = "${item.firstName} ${item.lastName}"
                    holder.profilePic.setImageBitmap(
                        BitmapUtils.getRoundedCornerBitmap(
                            BitmapUtils.drawTextToBitmap(
                                context,
                                IOUtils.getShortName("${item.firstName} ${item.lastName}"),
                                position
                            ), 200 /* px*/
                        )
                    )
                }
                else{
                    holder.textName.text = item.firstName
                    holder.profilePic.setImageBitmap(
                        BitmapUtils.getRoundedCornerBitmap(
                            BitmapUtils.drawTextToBitmap(
                                context,
                                IOUtils.getShortName(item.firstName),
                                position
                            ), 200 /* px*/
                        )
                    )
                }
                holder.textRole.text ="User"

            }
            else {

                holder.textName.text = "${item.firstName} ${item.lastName}"
                holder.profilePic.setImageBitmap(
                    BitmapUtils.getRoundedCornerBitmap(
                        BitmapUtils.drawTextToBitmap(
                            context,
                            IOUtils.getShortName("${item.firstName} ${item.lastName}"),
                            position
                        ), 200 /* px*/
                    )
                )
                // The role line prefers childrenDetails, then role. If both are null or empty, the
                // height is set to 0 to collapse the line.
                if (item.childrenDetails != null && !TextUtils.isEmpty(
                        item.childrenDetails
                    )
                ) {
                    holder.textRole.text = "${item.childrenDetails}"
                } else if (item.role != null && !TextUtils.isEmpty(item.role)) {
                    holder.textRole.text = "${item.role}"
                } else {
                    holder.textRole.height = 0
                }
                try {
                    // Sets the checkbox again by id from the shared list, so taps made earlier
                    // still show after the row scrolls back into view.
                    holder.checkBox.isChecked = selectedContacts?.filterIsInstance<MyContact>()?.any { it.id == item.id }!!
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // The count always follows dataSource, so callers who replace or change it must notify the
        // adapter themselves.
        return dataSource.size
    }

    // Every position gets its own view type, so views are never recycled across rows
    override fun getItemViewType(position: Int): Int {
        // Because the view type equals the position, onCreateViewHolder runs at least once for
        // each distinct position shown.
        return position

    }

}
