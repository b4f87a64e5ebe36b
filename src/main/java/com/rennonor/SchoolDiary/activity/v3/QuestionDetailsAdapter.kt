/*
 * Draws a numbered list of answer options, each with its text and a green check on options marked
 * correct. RecyclerView asks onCreateViewHolder for a row inflated from option_item. The Holder
 * finds the three row views once, and onBindViewHolder fills them from optionList by position. The
 * list is read on every bind, so changes to optionList show only after the caller notifies the
 * adapter.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.adapter.CreatingMCQsAdapter
import com.rennonor.SchoolDiary.util.FontUtils

class QuestionDetailsAdapter(
    var optionList: ArrayList<CreatingMCQsAdapter.OptionData>,
    val context: Context
) : RecyclerView.Adapter<QuestionDetailsAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.option_item, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return optionList.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.optionText.text = optionList[position].text
        // Numbers start at 1, so position 0 shows "1." and position 2 shows "3.".
        holder.optionNumberText.text = (position + 1).toString() + "."

        // Fonts are set on every bind, not once per created row, so each rebind applies them
        // again.
        FontUtils.setFont(context, holder.optionText, FontUtils.MYRIADPRO_REGULAR,
            FontUtils.FONT_SIZE)
        FontUtils.setFont(context, holder.optionNumberText, FontUtils.MYRIADPRO_REGULAR,
            FontUtils.FONT_SIZE)

        // Only a true value shows the green check. Null and false hide the icon.
        holder.isCorrect.visibility = View.GONE
        // The icon is hidden just above, so a recycled row that showed a check does not keep it
        // when it is bound to an option that is not correct.
        if (optionList[position].isCorrectOption != null){
            var isCorrectOption = optionList[position].isCorrectOption
            if (isCorrectOption!!){
                holder.isCorrect.visibility = View.VISIBLE
                holder.isCorrect.setBackgroundResource(R.drawable.green_check)
            }
        }
    }

    /**
     * Each findViewById runs once per inflated row, and binds then reuse the same views.
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var optionText: TextView = itemView.findViewById(R.id.optionText)
        var optionNumberText: TextView = itemView.findViewById(R.id.optionNumber)
        var isCorrect: ImageView = itemView.findViewById(R.id.isCorrect)

    }
}
