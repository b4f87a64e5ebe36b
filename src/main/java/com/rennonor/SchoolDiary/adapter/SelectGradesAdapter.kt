/*
 * Shows a checkable list of grades and keeps the chosen grade ids in the selectedGrades list
 * passed in by the caller, which this adapter changes in place. A tap on a row flips that row's id
 * in the list and updates its checkbox and activated state directly, without rebinding. Binding
 * redraws each row from the list. setAllChecked adds or removes all ids of the current data source
 * at once and then rebinds every row. If a bound row shows that not every grade is selected any
 * more, the adapter clears its "all" flag and reports false through onSelectAllStateChanged.
 */
package com.rennonor.SchoolDiary.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.pojo.Grade
import com.rennonor.SchoolDiary.util.FontUtils
import com.rennonor.SchoolDiary.util.Logger

class SelectGradesAdapter(
    val context: Context,
    var dataSource: ArrayList<Grade>,
    val selectedGrades: ArrayList<Long>,
    var onSelectAllStateChanged: ((Boolean) -> Unit)? = null
) : RecyclerView.Adapter<SelectGradesAdapter.GradeViewHolder>() {

    /**
     * Holds the last value given to setAllChecked until binding finds a grade of the data source
     * whose id is not in selectedGrades.
     */
    private var isAllChecked = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GradeViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.grade_selector_adapter_item, parent, false)
        val holder = GradeViewHolder(view)
        // The listener is attached once per holder, so it reads holder.adapterPosition at click
        // time to find the row's current index instead of keeping a bound position.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Logger.logger("position adapter " + holder.adapterPosition)
                val grade = dataSource[holder.adapterPosition]
                val gradeId = grade.id
                if (selectedGrades.contains(gradeId)) {
                    holder.checkBox.isChecked = false
                    v!!.isActivated = false
                    selectedGrades.remove(gradeId)
                } else {
                    holder.checkBox.isChecked = true
                    v!!.isActivated = true
                    selectedGrades.add(gradeId)
                }
            }
        })
        // The font is set here, once per created holder, rather than on every bind.
        FontUtils.setFont(context, holder.gradeName, FontUtils.MYRIADPRO_SEMIBOLD, FontUtils.FONT_SIZE_LARGE)
        return holder
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    override fun onBindViewHolder(holder: GradeViewHolder, position: Int) {
        if (isAllChecked) {
            // Checks the whole data source, not only this row, so the flag is cleared and false is
            // reported on the first bind after any grade is deselected, whichever row is bound.
            val allMatch = dataSource.all { it.id in selectedGrades }
            if (!allMatch) {
                isAllChecked = false
                onSelectAllStateChanged?.invoke(false)
            }
        }

        val currentGrade = dataSource[position]
        val currentGradeId = currentGrade.id
        val isSelected = selectedGrades.contains(currentGradeId)
        holder.gradeName.text = currentGrade.displayText
        holder.itemView.isActivated = isSelected
        holder.checkBox.isChecked = isSelected

        if (isAllChecked && !isSelected) {
            onSelectAllStateChanged?.invoke(false)
            isAllChecked = false
        }
    }

    inner class GradeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var gradeName = itemView.findViewById<View>(R.id.txtGradeName) as TextView
        var checkBox = itemView.findViewById<View>(com.rennonor.npsdiary.R.id.checkBox) as CheckBox
    }

    /**
     * With true, it adds only the ids that are missing, to avoid duplicates: data ids 1,2,3 and
     * selected [2,9] give [2,9,1,3]. With false, it removes only this data source's ids and keeps
     * ids from elsewhere: [2,9,1,3] becomes [9].
     */
    fun setAllChecked(value: Boolean) {
        isAllChecked = value
        if (value) {
            // Add every grade in the data source that is not selected yet
            val mapped = dataSource.filterNot { it.id in selectedGrades }.map {
                it.id
            }
            if (mapped.isNotEmpty()) {
                selectedGrades.addAll(mapped)
                Logger.logger("selectedGrades${mapped} ${mapped.size}")
            }

        } else {
            // Remove only the selected grades that belong to this data source
            val copy = selectedGrades.filter { it in dataSource.map { it.id } }
            if (copy.isNotEmpty())
                selectedGrades.removeAll(copy)
        }
        // Rebinds every row so that the checkboxes match the changed list.
        notifyDataSetChanged()
    }
}
