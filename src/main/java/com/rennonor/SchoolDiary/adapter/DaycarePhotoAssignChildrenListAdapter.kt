/*
 * Shows one child's full name for each id in childIds, looking each child up in the logged-in
 * user's SQLite database. The database handle is fetched once in init. getView hands off to
 * getCustomView, which inflates a new row on every call and does not reuse convertView.
 */
package com.rennonor.SchoolDiary.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.db.SqliteHelper
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.util.Logger

import java.util.ArrayList

class DaycarePhotoAssignChildrenListAdapter(private val context: Context, private val childIds: ArrayList<Long>) : BaseAdapter() {

    private lateinit var db: SqliteHelper.DatabaseHandler

    // Constructor
    init {
        try {
           // If getting the helper throws, the stack trace is printed and construction goes on
           // with db left unset.
           db = AppRennonor.getSqliteHelper(AppRennonor.getLoggedInUserId()).mOpenHelper!!

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun getCount(): Int {
        return childIds.size
    }

    override fun getItem(position: Int): Any? {
        return childIds.size
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    // Override getView method
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        return getCustomView(position, convertView, parent)
    }

    private lateinit var tvChildName: TextView

    fun getCustomView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.daycare_photo_assign_children_list_adapter, parent, false)
        tvChildName = view.findViewById(R.id.tvChildName)
        // Logs the whole id list as JSON each time a row is built.
        Logger.logger("childIds** =  "+childIds.toJson())
        // The database is queried once per row, and the row shows the fullName of the result.
        val child = db.getChildByID(childIds[position])


        tvChildName.text =  child.fullName

        return view
    }
}
