/*
 * Shows a list of users, where entries with a negative id stand in as loading placeholders.
 * submitList diffs each new list by id and by the three shown fields. Placeholder rows pulse their
 * alpha while attached, and the animators are kept in one shared list. Clicks on real rows go to
 * the optional onClick callback.
 */
package com.rennonor.SchoolDiary.adapter

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.services.models.UserVariantBasicResponse

class UsersListAdapter :
    ListAdapter<UserVariantBasicResponse, RecyclerView.ViewHolder>(object :
        DiffUtil.ItemCallback<UserVariantBasicResponse>() {
        /**
         * Two entries count as the same row only when their ids match, so a changed id is a
         * removal plus an insertion.
         */
        override fun areItemsTheSame(
            oldItem: UserVariantBasicResponse,
            newItem: UserVariantBasicResponse
        ): Boolean {
            return oldItem.id == newItem.id
        }

        /**
         * Only the three fields shown on screen are compared, so a change in any other field does
         * not rebind the row.
         */
        override fun areContentsTheSame(
            oldItem: UserVariantBasicResponse,
            newItem: UserVariantBasicResponse
        ): Boolean {
            return oldItem.fullName == newItem.fullName &&
                    oldItem.instituteName == newItem.instituteName &&
                    oldItem.role == newItem.role
        }
    }) {
    // Gets the item under the tapped row. While it is null, taps do nothing.
    var onClick: ((UserVariantBasicResponse) -> Unit)? = null
    // Holds every shimmer started by the placeholders that are attached now. It is emptied in
    // onViewDetachedFromWindow.
    val animators = arrayListOf<ObjectAnimator>()

    // ListAdapter computes the diff against the current list before applying it, so the rows may
    // not change at once.
    fun setUsers(users: List<UserVariantBasicResponse>) = submitList(users)

    override fun getItemViewType(position: Int): Int {
        // Ids of -1 or lower mark placeholders, so id 0 is a real user and id -1 is a shimmer row.
        return if (getItem(position).id > -1) {
            1 // real item
        } else {
            0 // item is empty (shimmer)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.users_list_item, parent, false)
            ViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.users_list_item_placeholder, parent, false)
            PlaceholderViewHolder(view)
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is PlaceholderViewHolder) {
            // Fades the card from its current alpha to 0.1 over 800 ms and back, repeating forever
            // until it is cancelled.
            val shimmerAnimator =
                ObjectAnimator.ofFloat(
                    holder.userCardContent,
                    "alpha",
                    0.1f
                ).apply {
                    duration = 800L
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.REVERSE
                }
            animators.add(shimmerAnimator)
            shimmerAnimator.start()
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is PlaceholderViewHolder) {
            // Detaching any placeholder cancels every stored shimmer, not only its own.
            // Placeholders attached afterwards start new ones.
            animators.forEach {
                it.cancel()
            }
            animators.clear()
        }
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        if (holder is ViewHolder) {
            // Placeholder holders get no data. Only real rows are filled, and the name is trimmed
            // of surrounding whitespace.
            holder.userName.text = item.fullName.trim()
            holder.userRole.text = item.role
            holder.schoolName.text = item.instituteName
        }
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        val userName: TextView = itemView.findViewById(R.id.userName)
        val userRole: TextView = itemView.findViewById(com.rennonor.npsdiary.R.id.userRole)
        val schoolName: TextView = itemView.findViewById(com.rennonor.npsdiary.R.id.schoolName)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // The position is NO_POSITION while the row is being removed or before layout, and the
            // guard skips those taps.
            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION) onClick?.let { it(getItem(position)) }
        }
    }

    inner class PlaceholderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val userCardContent: LinearLayout = itemView.findViewById(R.id.userCardContent)

    }

}
