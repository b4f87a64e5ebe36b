/*
 * Backs an incident type spinner, showing each type's name in a reused or newly inflated row and
 * returning the type object itself from getItem.
 */
package com.rennonor.SchoolDiary.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.services.models.IncidentTypeResponse

class IncidentTypeSpinnerAdapter(private val context: Context, private val typeList: ArrayList<IncidentTypeResponse>) : BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.incident_type_spinner_item, parent, false)
        (view.findViewById(R.id.textItem) as TextView).text = typeList[position].name
        return view
    }

    override fun getItem(position: Int): IncidentTypeResponse {
        return typeList[position]
    }

    /**
     * Every row reports id 0, so selections should be resolved by position through getItem.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return typeList.size
    }

}
