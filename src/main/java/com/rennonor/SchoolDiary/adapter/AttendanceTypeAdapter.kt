/*
 * Supplies list or spinner rows that each show one attendance type's name from the given list, and
 * reuses a previously inflated row view when one is passed in.
 */
package com.rennonor.SchoolDiary.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.services.models.AttendanceTypesResponse

class AttendanceTypeAdapter(
    private val context: Context,
    private val attendanceTypesList: ArrayList<AttendanceTypesResponse>
) : BaseAdapter() {
    override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
        // A row is inflated only when the view is null; a passed-in view is reused and only its
        // label changes.
        var convertView=view
        if (convertView == null) {
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = inflater.inflate(R.layout.attendance_types_adapter, parent, false)

        }
        val tvType = convertView!!.findViewById<View>(R.id.textTypes) as TextView
        tvType.text = attendanceTypesList[position].attendanceType

        return convertView
    }

    override fun getItem(position: Int): Any {
        return attendanceTypesList[position]
    }

    /**
     * Every position reports the same id, 0.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return attendanceTypesList.size
    }
}
