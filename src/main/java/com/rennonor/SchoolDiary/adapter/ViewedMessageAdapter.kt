/*
 * Feeds an ExpandableListView with groups of users who viewed a message. Each string in
 * headerItems is both a group title and a key into data, and the list stored under that key holds
 * the group's rows. Group order therefore follows headerItems and not the map's order. Both view
 * methods reuse convertView when the list supplies one and inflate a layout only when it is null.
 * Rows cannot be selected, and ids are just positions.
 */
package com.rennonor.SchoolDiary.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.pojo.UserViewMessage
import com.rennonor.SchoolDiary.util.FontUtils

/**
 * Every string in headerItems must have an entry in data, because the child lookups below depend
 * on it.
 */
class ViewedMessageAdapter(val context: Context, private var data: HashMap<String, ArrayList<UserViewMessage>>, var headerItems: ArrayList<String>) : BaseExpandableListAdapter() {

    override fun getGroup(groupPosition: Int): Any = headerItems[groupPosition]

    /**
     * The non-null assertion requires a list for this header. A header with no key in data throws
     * here instead of counting zero children.
     */
    override fun getChildrenCount(groupPosition: Int): Int = data[headerItems[groupPosition]]?.size!!

    override fun getChild(groupPosition: Int, childPosition: Int): UserViewMessage? = data[headerItems[groupPosition]]?.get(childPosition)

    override fun getGroupCount(): Int = headerItems.size

    /**
     * The id is only the index within its group, so the same id repeats across groups.
     * hasStableIds returning false tells the list not to rely on ids across data changes.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    override fun hasStableIds(): Boolean = false

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, view: View?, parent: ViewGroup?): View
    {
        // getChild returns a nullable value, and the cast makes a missing entry fail here instead
        // of while setting text.
        val resultVariable = getChild(groupPosition, childPosition) as UserViewMessage
        var convertView = view

        // A recycled view already holds the layout, so only the text fields below need to change.
        if(convertView == null)
        {
            val singleChildValue =
                    context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = singleChildValue.inflate(R.layout.view_message_list_item, null)
        }

        val nameValue = convertView!!.findViewById<View>(R.id.nameValue) as TextView
        val seenOnValue = convertView.findViewById<View>(R.id.seenOnValue) as TextView
        // Joins the two names with one space, so "Ana" and "Lee" become "Ana Lee". readDate is
        // shown exactly as stored, with no formatting.
        nameValue.text = resultVariable.fullName + " " + resultVariable.lastName
        seenOnValue.text = resultVariable.readDate

        return convertView
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, view: View?, parent: ViewGroup?): View
    {
        val headerTitle = getGroup(groupPosition) as String
        var convertView = view

        if(convertView == null)
        {
            val headerInflater =
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = headerInflater.inflate(R.layout.child_selector_adapter_header, null)
        }

        val tvHeader = convertView!!.findViewById<View>(R.id.tvHeader) as TextView

        // The font is applied on every call, including for recycled headers, before the title is
        // set.
        FontUtils.setFont(
                context,
                tvHeader,
                FontUtils.MYRIADPRO_SEMIBOLD,
                FontUtils.FONT_SIZE_LARGE)
        tvHeader.text = headerTitle

        return convertView

    }

    /**
     * Child rows ignore taps because they only list who saw the message.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = false


}
