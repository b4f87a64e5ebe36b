/*
 * Shows a list of questions in a RecyclerView, numbered from one, and passes view, delete and edit
 * taps on each row to optional callbacks set by the owner. Click listeners are attached once per
 * holder when it is created. Each tap looks up the question from the holder's current adapter
 * position, so the handler follows whatever question the recycled row now shows. Binding only sets
 * the numbered text.
 */
package com.rennonor.SchoolDiary.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.pojo.Question

class CreatingQuestionnairesAdapter (var questions: ArrayList<Question>):RecyclerView.Adapter<CreatingQuestionnairesAdapter.Holder>(){

    /**
     * Each callback stays null until the owner assigns it, and while it is null the matching tap
     * does nothing.
     */
    var onViewButtonClick:((Question)->Unit)? = null
    var onDeleteButtonClick:((Question)->Unit)? = null
    var onEditButtonClick:((Question)->Unit)? = null

    inner class Holder(itemView:View):RecyclerView.ViewHolder(itemView){
        var textQuestion = itemView.findViewById<View>(com.rennonor.npsdiary.R.id.questionText) as TextView
        var textViewView = itemView.findViewById<View>(R.id.textViewView) as TextView
        var container = itemView.findViewById<View>(R.id.container) as CardView
        var deleteBtn = itemView.findViewById<View>(R.id.deleteBtn) as ImageView
        var editBtn = itemView.findViewById<View>(R.id.editBtn) as ImageView
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.question_item, parent,false)
        val holder = Holder(view)
        holder.textViewView.setOnClickListener {
            // The position is read at tap time rather than at creation, since one holder is
            // rebound to different rows.
            onViewButtonClick?.invoke(questions[holder.adapterPosition])
        }
        holder.deleteBtn.setOnClickListener {
            onDeleteButtonClick?.invoke(questions[holder.adapterPosition])
        }
        holder.editBtn.setOnClickListener {
            onEditButtonClick?.invoke(questions[holder.adapterPosition])
        }
        return  holder
    }

    override fun getItemCount(): Int {
       return questions.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val currentQuestion = questions[position]
        // Numbering comes from the row's position, so position 0 with text "Why?" shows "1. Why?".
        holder.textQuestion.text = "${position+1}. "+currentQuestion.text
    }
}
