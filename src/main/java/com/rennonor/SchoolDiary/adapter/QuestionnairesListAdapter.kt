/*
 * Shows a list of questionnaire responses as RecyclerView rows, each with a title, a "Valid till"
 * date and buttons. Button clicks are not handled here: they are passed on through three optional
 * callbacks, each receiving the clicked row's item. Parents get view-only rows, while other users
 * also get edit and delete buttons. The button label depends on the logged-in user's stored role.
 */
package com.rennonor.SchoolDiary.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rey.material.widget.Button
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.services.models.QuestionnaireResponse

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class QuestionnairesListAdapter(var dataSource: ArrayList<QuestionnaireResponse>,
                                var isParent: Boolean,
                                var isActiveQuiz: Boolean,
                                var type: String,
                                var timeZoneOffset:Int?) : RecyclerView.Adapter<QuestionnairesListAdapter.ViewHolder>() {

    /**
     * Each callback receives the item at the holder's adapter position at click time. If a
     * callback is unset, the click does nothing.
     */
    var onEditButtonClick: ((QuestionnaireResponse) -> Unit)? = null
    var onDeleteButtonClick: ((QuestionnaireResponse) -> Unit)? = null
    var onViewButtonClick: ((QuestionnaireResponse) -> Unit)? = null

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    /**
     * Because every position is its own view type, each row gets its own holder and holders are
     * not reused across positions.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Listeners and button text are set once, when the holder is created, and are not set again
     * when binding.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val viewHolder = ViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.questionnaires_list_item, parent, false))

        if (isParent) {
            viewHolder.editBtn.visibility = View.GONE
            viewHolder.deleteBtn.visibility = View.GONE
            viewHolder.itemView.setOnClickListener{
                onViewButtonClick?.invoke(dataSource[viewHolder.adapterPosition])
            }
            viewHolder.textViewView.setOnClickListener{
                onViewButtonClick?.invoke(dataSource[viewHolder.adapterPosition])
            }
        } else {
            viewHolder.textViewView.setOnClickListener {
                onViewButtonClick?.invoke(dataSource[viewHolder.adapterPosition])
            }
            viewHolder.editBtn.setOnClickListener {
                onEditButtonClick?.invoke(dataSource[viewHolder.adapterPosition])
            }

            viewHolder.deleteBtn.setOnClickListener {
                onDeleteButtonClick?.invoke(dataSource[viewHolder.adapterPosition])
            }
        }

        // The role is read from the stored preferences of the logged-in user, and the !! on the
        // next line throws if no role is stored.
        val userRole= UserPreferenceManager.forUser(AppRennonor.getLoggedInUserId()).userRole

        // The role check ignores case. For active quizzes with type "quiz", a "user" sees "Take
        // the quiz" and any other role sees "View". Inactive rows keep the layout's text.
        if (userRole!!.equals("user", true)) {
            if (isActiveQuiz) {
                viewHolder.textViewView.text = "Take the $type"
            }
        } else {
            if (isActiveQuiz) {
                viewHolder.textViewView.text = "View"
            }
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val current = dataSource[position]
        // The edit button is only ever hidden here and is never made visible again.
        if (dataSource[position].isUtilized){
            holder.editBtn.visibility = View.GONE
        }

        holder.titleTextView.text = current.title

        // timeZoneOffset must be non-null here, or the !! throws.
        run {
            // offset is given in minutes
            val oldDate = current.validTill.time + timeZoneOffset!! * 60000
            val date = Date(oldDate)
            // SimpleDateFormat uses the device's default locale and time zone.
            holder.validityTextView.text = "Valid till: ${SimpleDateFormat("EEE, MMM d HH:mm").format(date)}"
        }
    }

    class ViewHolder (val view: View): RecyclerView.ViewHolder(view) {
        var titleTextView: TextView = view.findViewById(R.id.title)
        var validityTextView: TextView = view.findViewById(R.id.validity)
        var editBtn: Button = view.findViewById(R.id.editBtn)
        var deleteBtn: ImageView = view.findViewById(R.id.deleteBtn)
        var textViewView: Button = view.findViewById(R.id.textViewView)
    }

}
