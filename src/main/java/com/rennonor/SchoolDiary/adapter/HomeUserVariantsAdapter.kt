/*
 * Drives a one-group expandable list: the single group header shows the user identified by
 * forUserId, read from that user's stored preferences, and its children are the other user
 * variants. setVariants replaces the child list, drops the header user from it and asks the list
 * to redraw. After that, getChildrenCount, getChild, getChildId and getChildView all index into
 * that same list. The header's expand indicator is hidden while the list is empty.
 */
package com.rennonor.SchoolDiary.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.pojo.Authorization
import com.rennonor.SchoolDiary.services.models.UserVariantBasicResponse
import com.rennonor.SchoolDiary.util.Constants
import com.rennonor.SchoolDiary.util.Logger

class HomeUserVariantsAdapter(val context: Context, val forUserId: Long, variants: List<UserVariantBasicResponse>) : BaseExpandableListAdapter() {
    /**
     * Held exactly as the constructor received it, so the header user is only filtered out once
     * setVariants is called.
     */
    private var variants: List<UserVariantBasicResponse> = variants

    // Keeps every variant except the user the list is shown for
    fun setVariants(newList: List<UserVariantBasicResponse>) {
        this.variants = newList.filter { it.id != forUserId }.toList()
        notifyDataSetChanged()
    }

    fun getVariants(): List<UserVariantBasicResponse> {
        return variants
    }

    /**
     * The position is ignored: every group lookup returns the boxed forUserId, and getGroupCount
     * fixes the group count at one.
     */
    override fun getGroup(listPosition: Int): Any {
        return forUserId
    }

    override fun getGroupView(listPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.navigation_view_users_header, null)
        // currentUser must be set for forUserId, because the non-null assertion throws a
        // NullPointerException otherwise.
        val user = UserPreferenceManager.forUser(forUserId, context).currentUser!!
        val name = view.findViewById<TextView>(com.rennonor.npsdiary.R.id.name)
        // trim drops the separating space when one part is missing, so a first name "Ana" with no
        // last name gives "Ana".
        name.text = "${user.firstName ?: ""} ${user.lastName ?: ""}".trim()
        val schoolName = view.findViewById<TextView>(com.rennonor.npsdiary.R.id.schoolName)
        // School details are stored as JSON and parsed on every header bind. With none stored, the
        // field is cleared so a reused view keeps no old school name.
        val schoolDetailsJson = UserPreferenceManager.forUser(forUserId, context).schoolDetails
        if (schoolDetailsJson != null) {
            val type = object : TypeToken<Authorization.School?>() {}.type
            val schoolDetails: Authorization.School? = Gson().fromJson(schoolDetailsJson, type)
            schoolName.text = schoolDetails?.name
        } else {
            schoolName.text = null
        }
        view.findViewById<TextView>(com.rennonor.npsdiary.R.id.userRole).text = user.role

        val userImageView = view.findViewById<ImageView>(com.rennonor.npsdiary.R.id.userAvatarImage)
        val userImageUrl = user.largeImageUrl
        if (userImageUrl != null) {
            // The stored URL is used without an extension and ".png" is appended, so a URL u loads
            // u.png, with the bundled avatar shown until it arrives.
            Glide.with(context)
                    .load("${userImageUrl}.png")
                    .placeholder(R.drawable.user_avatar_50)
                    .into(userImageView)
            Logger.logger("HomeUserVariantImage " + "${userImageUrl}.png")
        } else {
            // Without an image URL the bundled avatar is still loaded through Glide, which
            // replaces any image a reused view was showing.
            Glide.with(context)
                    .load(R.drawable.user_avatar_50)
                    .into(userImageView)
        }

        val groupIndicatorView = view.findViewById<ImageView>(R.id.groupIndicator)
        // Read at bind time, so the indicator follows the list after setVariants triggers
        // notifyDataSetChanged.
        groupIndicatorView.visibility = if (variants.isEmpty()) View.GONE else View.VISIBLE

        if (Constants.IS_DAYCARE) {
            val cardView = view.findViewById<CardView>(R.id.userAvatarCard)
            val params = cardView.layoutParams as ConstraintLayout.LayoutParams
            // Derived from the left margin rather than the current top margin, so rebinding a
            // reused view sets the same value instead of growing it: a left margin of 8 gives a
            // top margin of 24.
            params.topMargin = params.leftMargin * 3
        }
        return view
    }

    override fun getChildrenCount(listPosition: Int): Int {
        return variants.size
    }

    override fun getChild(listPosition: Int, expandedListPosition: Int): Any {
        return variants[expandedListPosition]
    }

    override fun getGroupId(listPosition: Int): Long {
        return forUserId
    }

    override fun getChildView(listPosition: Int, expandendListPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.navigation_view_users_item, null)
        val variant = variants[expandendListPosition]
        val name = view.findViewById<TextView>(com.rennonor.npsdiary.R.id.name)
        val schoolName = view.findViewById<TextView>(com.rennonor.npsdiary.R.id.schoolName)
        // fullName must be non-null for every variant, or the assertion throws.
        name.text = variant.fullName!!.trim()
        // Role and institute are joined by " - ", for example "Teacher - Riverside".
        schoolName.text = "${variant.role} - ${variant.instituteName}".trim()
        return view
    }

    override fun getChildId(listPosition: Int, expandedListPosition: Int): Long {
        return variants[expandedListPosition].id
    }

    override fun getGroupCount(): Int {
        return 1
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(listPosition: Int, expandedListPosition: Int): Boolean {
        return true
    }
}
