/*
 * Backs an editable list of answer options for a multiple-choice question. Each row shows an
 * option's text, an edit toggle, a delete button and a correct-answer checkbox, all of which write
 * back into optionList. In single-select mode, the private correctOption index marks the one
 * correct row. That index is seeded when a holder is created, written onto each option's
 * isCorrectOption during bind, and moved by checkbox clicks followed by a full rebind. Deletes
 * shift correctOption so it keeps pointing at the same option.
 */
package com.rennonor.SchoolDiary.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.rennonor.SchoolDiary.R

import java.io.Serializable

class CreatingMCQsAdapter(
    var optionList: ArrayList<OptionData>,
    val isSingleSelect: Boolean
) : RecyclerView.Adapter<CreatingMCQsAdapter.ViewHolder>() {

    /**
     * The fields are nullable, and an isCorrectOption of null counts as not correct in the == true
     * checks below.
     */
    class OptionData : Serializable {
        var id: Long? = null
        var text: String? = null
        var isCorrectOption: Boolean? = null
    }

    /**
     * Returning the position gives every row its own view type, so a holder is only reused for the
     * position it was made for. Each new holder re-seeds correctOption.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemId(position: Int): Long {
        return super.getItemId(position)
    }

    /**
     * Index of the correct option in single-select mode, or -1 for none.
     */
    private var correctOption = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.answer_choice_item,
                parent,
                false
            )
        )
        if (isSingleSelect)
            // indexOfFirst returns -1 when no option is flagged correct.
            correctOption = optionList.indexOfFirst { it.isCorrectOption == true }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        with(holder) {
            optionText?.text = optionList[position].text
            // position is captured at bind time, and the full rebind below gives the listeners
            // fresh positions. For example, with correctOption 3, deleting row 1 makes it 2, while
            // deleting row 3 clears it to -1.
            deleteButton?.setOnClickListener {
                if (position < correctOption) correctOption-- else if (position == correctOption) correctOption = -1
                optionList.removeAt(position)
                notifyDataSetChanged()
            }
            // Toggles inline editing of the option text
            editButton.setOnClickListener {
                // The second press saves the edited text and shows the label again; the first
                // press copies the current text into the field.
                if (optionEditEditTextLayout.visibility == View.VISIBLE) {
                    optionList[position].text = optionEditEditText.text.toString()
                    optionEditEditTextLayout.visibility = View.GONE
                    optionText?.visibility = View.VISIBLE
                    notifyDataSetChanged()
                } else {
                    optionEditEditText.setText(optionList[position].text)
                    optionEditEditTextLayout.visibility = View.VISIBLE
                    optionText?.visibility = View.GONE
                }
            }
            correctOptionCheckBox.isChecked = (optionList[position].isCorrectOption == true)
            // The stored flag is overwritten from correctOption, so only the option at
            // correctOption stays true once all rows are bound.
            if (isSingleSelect) {
                correctOptionCheckBox.isChecked = (correctOption == position)
                optionList[position].isCorrectOption = correctOptionCheckBox.isChecked
            }
            // The checkbox has already toggled when this runs. In single-select mode, clicking a
            // checked box still moves correctOption to this row, and the rebind checks it again.
            correctOptionCheckBox.setOnClickListener {
                optionList[position].isCorrectOption = correctOptionCheckBox.isChecked
                if (isSingleSelect) {
                    correctOption = adapterPosition
                    notifyDataSetChanged()
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return optionList.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var optionText: TextView? = itemView.findViewById(R.id.option)
        var deleteButton: ImageView? = itemView.findViewById(R.id.deleteButton)
        var editButton: ImageView = itemView.findViewById(R.id.editButton)
        var correctOptionCheckBox: CheckBox = itemView.findViewById(R.id.isCorrectOption)
        var optionEditEditText: TextInputEditText = itemView.findViewById(R.id.optionEditEditText)
        var optionEditEditTextLayout: TextInputLayout = itemView.findViewById(R.id.optionEditEditTextLayout)
    }
}
