/*
 * Shows a questionnaire page as one RecyclerView list and writes the user's answers back into the
 * list items. Every row is an IQuestionListItem, and the ordinal of its type picks both the layout
 * in onCreateViewHolder and the binding branch in onBindViewHolder. Answer listeners are attached
 * only when canSubmit is true at the moment a holder is created; canSubmit is pushed in by
 * QuestionnaireActivity through a callback. In one-by-one mode each answer event also copies this
 * page's items into the activity's own dataSource, so answers stay there after the adapter moves
 * on. Media taps and document picks are passed to the host through the downloadMedia and
 * onAttachDocumentClick lambdas.
 */
package com.rennonor.SchoolDiary.adapter

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.QuestionnaireActivity
import com.rennonor.SchoolDiary.pojo.Attachment
import com.rennonor.SchoolDiary.pojo.IQuestionListItem
import com.rennonor.SchoolDiary.pojo.QuestionListItem
import com.rennonor.SchoolDiary.pojo.QuestionListItemType
import com.rennonor.SchoolDiary.pojo.QuestionOptionListItem
import com.rennonor.SchoolDiary.pojo.QuestionPageTitleListItem
import com.rennonor.SchoolDiary.util.Logger

import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The context must be a QuestionnaireActivity, because init and the answer listeners cast it.
 * dataSource is read and changed in place, so an answer sets a field on the shared item objects.
 * questionNumberCount equal to -1 turns off copying answers into the activity, even in one-by-one
 * mode.
 */
class QuestionsListAdapter(
    var context: Context,
    var dataSource: ArrayList<IQuestionListItem>,
    var questionNumberCount: Int, var showOneByOneQuestion: Boolean, var showCorrectAns: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set by the host; it gets the tapped question's media, which may be null. If the lambda is
     * unset, a tap does nothing.
     */
    var downloadMedia: ((Attachment?) -> Unit)? = null

    /**
     * Starts false and changes only when the activity calls the callback registered in init. It is
     * read when holders are created and when rows are bound, so holders made before the first
     * update stay read-only.
     */
    private var canSubmit: Boolean = false

    /**
     * Gets the optionId of the document row the user tapped, so the host can attach a file for
     * that option.
     */
    var onAttachDocumentClick: ((Long) -> Unit)? = null

    /**
     * Registers the callback on the activity, which lets the activity turn submission on or off
     * later without holding a reference to this adapter.
     */
    init {
        (context as QuestionnaireActivity).canSubmitValue = { canSubmitValue ->
            canSubmit = canSubmitValue
        }
    }

    /**
     * The enum ordinal is the view-type number; onCreateViewHolder compares against the same
     * ordinals to turn it back into a layout.
     */
    override fun getItemViewType(position: Int): Int {
        return dataSource[position].type.ordinal
    }

    /**
     * Inflates the layout for the view type and attaches listeners once for each holder instead of
     * on every bind. Each listener reads holder.adapterPosition when the event fires, because a
     * recycled holder can show a different row by then.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if (viewType == QuestionListItemType.TITLE.ordinal) {
            return TitleViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.questions_list_item_title, parent, false)
            )
        } else if (viewType == QuestionListItemType.QUESTION.ordinal) {
            val holder = QuestionViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.questions_list_item_question, parent, false)
            )

            // Question rows get the media tap in every state, while the answer listeners below
            // depend on canSubmit.
            holder.imageView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {

                    val item = dataSource[holder.adapterPosition] as QuestionListItem

                    downloadMedia?.invoke(item.media)

                }
            })

            return holder
        } else if (viewType == QuestionListItemType.TEXT_OPTION.ordinal) {

            val textOptionViewHolder = TextOptionViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.questions_list_item_text_option, parent, false)
            )
            // When submission is off the field is only made non-clickable and gets no watcher, so
            // its edits are never stored.
            if (!canSubmit) {
                textOptionViewHolder.text.isClickable = false
            } else {
                textOptionViewHolder.text.addTextChangedListener(
                    object : TextWatcher {
                        override fun afterTextChanged(s: Editable?) {
                            // Only non-blank text is stored. Clearing the field leaves the
                            // previous value on the item rather than resetting it to null.
                            if (s.isNullOrBlank() == false) {
                                val item =
                                    dataSource[textOptionViewHolder.adapterPosition] as QuestionOptionListItem
                                item.value = s.toString()


                                // Copies this page into the activity's list. The second adapter
                                // item (index 1) is used as the key, matched by its text. If no
                                // row with that text exists, every adapter item is appended,
                                // including index 0.
                                if(showOneByOneQuestion){
                                    if(questionNumberCount != -1){
                                        // Question not yet in the activity's dataSource.
                                        if((context as QuestionnaireActivity).dataSource.find { it.text.equals(dataSource[1].text) } == null) {
                                            (context as QuestionnaireActivity).dataSource.addAll(
                                                dataSource
                                            )
                                        } else {
                                            // Replaces entries in place, starting where the key
                                            // was found. For example, with adapter items [title,
                                            // question, A, B] and the key at activity index 7, m
                                            // runs 1..3 and indices 7, 8 and 9 become question, A
                                            // and B. The title at index 0 is not copied on this
                                            // path.
                                            var currentIndex = (context as QuestionnaireActivity).dataSource.indexOfFirst { it.text.equals(dataSource[1].text) }
                                            // Each pass removes one entry and inserts at the same
                                            // index, so the list size stays the same and
                                            // currentIndex moves forward by one per pass.
                                            for (m in 1 until dataSource.size) {
                                                (context as QuestionnaireActivity).dataSource.removeAt(currentIndex)
                                                (context as QuestionnaireActivity).dataSource.add(currentIndex++, dataSource[m])
                                            }
                                        }
                                    }
                                }

                            }
                        }

                        override fun beforeTextChanged(
                            s: CharSequence?,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {

                        }

                        override fun onTextChanged(
                            s: CharSequence?,
                            start: Int,
                            before: Int,
                            count: Int
                        ) {

                        }
                    }
                )
            }

            return textOptionViewHolder
        } else if (viewType == QuestionListItemType.SINGLE_OPTION.ordinal) {

            val optionViewHolder = SingleOptionViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.questions_list_item_single_option, parent, false)
            )

            // RadioButtons are used like one group per question. Because each row is a separate
            // view, other selections are cleared by hand below.
            if (!canSubmit) {
                optionViewHolder.option.isClickable = false
            } else {
                optionViewHolder.option.setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val checkBox = view as RadioButton
                            val item =
                                dataSource[optionViewHolder.adapterPosition] as QuestionOptionListItem

                            // Finds the other checked options of the same question. The option
                            // being tapped is left out by its optionId, so it is not unchecked
                            // here.
                            val checkedOptions = dataSource.asIterable().filter {
                                it.questionId == item.questionId &&
                                        it is QuestionOptionListItem &&
                                        it.optionId != item.optionId &&
                                        it.value == "checked"
                            }

                            // Clears each checked option and rebinds its row, so its RadioButton
                            // is unchecked by onBindViewHolder.
                            for (option in checkedOptions) {
                                (option as QuestionOptionListItem).value = null
                                notifyItemChanged(dataSource.indexOf(option))
                            }


                            // Same page copy as for text answers. Here it runs before the tapped
                            // item's own value is set below.
                            if(showOneByOneQuestion){
                                if(questionNumberCount != -1){
                                    // Question not yet in the activity's dataSource.
                                    if((context as QuestionnaireActivity).dataSource.find { it.text.equals(dataSource[1].text) } == null) {
                                        (context as QuestionnaireActivity).dataSource.addAll(
                                            dataSource
                                        )
                                    } else {
                                        var currentIndex = (context as QuestionnaireActivity).dataSource.indexOfFirst { it.text.equals(dataSource[1].text) }
                                        for (m in 1 until dataSource.size) {
                                            (context as QuestionnaireActivity).dataSource.removeAt(currentIndex)
                                            (context as QuestionnaireActivity).dataSource.add(currentIndex++, dataSource[m])
                                        }
                                    }
                                }
                            }




                            // The value string "checked" marks a selected option. onBindViewHolder
                            // compares against the same string to restore the button state.
                            item.value = if (checkBox.isChecked) "checked" else null
                        }
                    }

                )
            }

            return optionViewHolder
        } else if (viewType == QuestionListItemType.MULTIPLE_OPTION.ordinal) {

            val optionViewHolder = MultipleOptionViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.questions_list_item_multiple_option, parent, false)
            )


            // Checkboxes allow several options per question, so no other option is cleared.
            if (!canSubmit) {
                optionViewHolder.option.isClickable = false
            } else {
                optionViewHolder.option.setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val checkBox = view as CheckBox
                            val item =
                                dataSource[optionViewHolder.adapterPosition] as QuestionOptionListItem

                            // The value is set before the page copy here, unlike the single-option
                            // branch.
                            item.value = if (checkBox.isChecked) "checked" else null


                            if(showOneByOneQuestion){
                                if(questionNumberCount != -1){
                                    // Question already in the activity's dataSource: replace its options.
                                    if((context as QuestionnaireActivity).dataSource.find { it.text?.equals(dataSource[1].text) == true } != null) {
                                        // Same in-place replacement as for text answers, keyed by
                                        // the text of the second adapter item. The else branch
                                        // appends the whole page when the key is not found yet.
                                        var currentIndex = (context as QuestionnaireActivity).dataSource.indexOfFirst { it.text.equals(dataSource[1].text) }
                                        for (m in 1 until dataSource.size) {
                                            (context as QuestionnaireActivity).dataSource.removeAt(currentIndex)
                                            (context as QuestionnaireActivity).dataSource.add(currentIndex++, dataSource[m])
                                        }
                                    }else{
                                        (context as QuestionnaireActivity).dataSource.addAll(
                                            dataSource
                                        )
                                    }
                                }
                            }


                        }
                    }

                )
            }


            return optionViewHolder
        } else if (viewType == QuestionListItemType.DOCUMENT_UPLOAD.ordinal) {

            val documentViewHolder = DocumentViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.questions_list_document_upload, parent, false)
            )
            // In read-only mode the upload button is hidden and both views lose their click
            // handling, so no pick event can reach the host.
            if (!canSubmit) {
                documentViewHolder.uploadDocument.visibility = View.GONE
                documentViewHolder.uploadDocument.isClickable = false
                documentViewHolder.imageDocument.isClickable = false
            } else {
                // The upload button and the preview image both send the same optionId, so tapping
                // an existing preview picks a new file for that option.
                documentViewHolder.uploadDocument.setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val item =
                                dataSource[documentViewHolder.adapterPosition] as QuestionOptionListItem
                            onAttachDocumentClick?.invoke(item.optionId)
                        }
                    }
                )

                documentViewHolder.imageDocument.setOnClickListener {
                    val item =
                        dataSource[documentViewHolder.adapterPosition] as QuestionOptionListItem
                    onAttachDocumentClick?.invoke(item.optionId)
                }
            }


            return documentViewHolder
        }

        // Reached for any view type without a branch above, which can happen if a new
        // QuestionListItemType is added without a layout.
        throw Exception("Unsupported view type")
    }

    /**
     * Casts the holder and item to the types that match the row's type. The casts hold as long as
     * getItemViewType and onCreateViewHolder pair the types the same way.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = dataSource[position]

        when (item.type) {
            QuestionListItemType.TITLE -> {
                holder as TitleViewHolder
                item as QuestionPageTitleListItem
                holder.title.text = item.text

                // BigDecimal with stripTrailingZeros and toPlainString turns a total of 10.0 into
                // "10" and 7.5 into "7.5". A null or zero total hides the label.
                if (item.totalMarks != null && item.totalMarks != 0F) {
                    val marks = BigDecimal(item.totalMarks.toDouble())
                    holder.totalMarks.visibility = View.VISIBLE
                    holder.totalMarks.text =
                        "TOTAL MARKS: ${marks.stripTrailingZeros().toPlainString()}"
                } else {
                    //hide marks if no marks found
                    holder.totalMarks.visibility = View.GONE
                }
            }
            QuestionListItemType.QUESTION -> {
                holder as QuestionViewHolder
                item as QuestionListItem

                // The image is shown only when both the media and its url are present. A PDF shows
                // a fixed icon, and any other mime type is loaded from the url by Picasso.
                if(item.media != null) {
                    if(item.media?.url != null) {
                        holder.imageView.visibility = View.VISIBLE
                        when(item.media?.mimeType) {
                            "application/pdf" -> {
                                holder.imageView.setImageResource(R.drawable.pdficon)
                            }
                            else -> {
                                Picasso.get()
                                    .load(item.media?.url)
                                    .placeholder(R.drawable.product_placeholder)
                                    .into(holder.imageView)
                            }
                        }
                    } else {
                        holder.imageView.visibility = View.GONE
                    }
                } else {
                    holder.imageView.visibility = View.GONE
                }

                holder.question.text = item.text

                // A null marks value passes this check, gives a null bigDecimal and is hidden in
                // the inner else.
                if (item.marks != 0F) {
                    val bigDecimal = item.marks?.let { BigDecimal(it.toDouble()) }
                    if (bigDecimal != null) {
                        // The float is widened to a double before rounding, so 0.1F becomes
                        // 0.1000000014… and then 0.10 after setScale(2, HALF_UP).
                        // stripTrailingZeros turns that into "0.1", and toPlainString keeps 10.00
                        // as "10" instead of "1E+1".
                        val roundedBigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP)
                            .stripTrailingZeros()
                        holder.marks.visibility = View.VISIBLE
                        holder.marks.text = "(${roundedBigDecimal.toPlainString()})"
                    } else {
                        holder.marks.visibility = View.GONE
                    }
                } else {
                    //hide marks if no marks found
                    holder.marks.visibility = View.GONE
                }
            }
            QuestionListItemType.TEXT_OPTION -> {
                holder as TextOptionViewHolder
                item as QuestionOptionListItem

                // Null becomes an empty string so that a recycled field does not keep the previous
                // row's text.
                holder.text.text = item.value ?: ""
            }
            QuestionListItemType.SINGLE_OPTION -> {
                holder as SingleOptionViewHolder
                holder.option.text = item.text

                // Both the checked and the unchecked state are set on every bind, because a
                // recycled button can still carry the last row's state.
                holder.option.isChecked = (item as QuestionOptionListItem).value == "checked"

                // The correct-answer mark appears only in read-only mode and when showCorrectAns
                // is on. In that mode the user cannot answer, so the mark is never shown while a
                // choice can still be changed.
                if (item.isCorrectOption == true && showCorrectAns && !canSubmit) {
                    holder.correctAns.visibility = View.VISIBLE
                } else {
                    holder.correctAns.visibility = View.GONE
                }


            }
            QuestionListItemType.MULTIPLE_OPTION -> {
                holder as MultipleOptionViewHolder
                holder.option.text = item.text

                holder.option.isChecked = (item as QuestionOptionListItem).value == "checked"

                if (item.isCorrectOption == true && showCorrectAns && !canSubmit) {
                    holder.correctAns.visibility = View.VISIBLE
                } else {
                    holder.correctAns.visibility = View.GONE
                }
            }
            QuestionListItemType.DOCUMENT_UPLOAD -> {
                holder as DocumentViewHolder


                item as QuestionOptionListItem

                // A row with no saved attachment and no local file shows the upload button.
                // Otherwise it shows a preview.
                if (item.optionMedia?.attachmentId == null && item.localUrl.isNullOrBlank()) {
                    holder.imageDocument.visibility = View.GONE
                    holder.uploadDocument.visibility = View.VISIBLE
                } else {

                    holder.imageDocument.visibility = View.VISIBLE
                    holder.uploadDocument.visibility = View.GONE

                    // These fields are shared by every row and are set only on this preview path.
                    // A row that skips this branch still logs the last preview row's values.
                    isPdfDoc = item.optionMedia?.mimeType == "application/pdf"
                    isImageDoc = item.optionMedia?.mimeType == "image/jpg"

                    // A local file path takes priority over the remote url. If the file no longer
                    // exists, nothing is loaded, and the ImageView keeps whatever it showed
                    // before.
                    if (item.localUrl.isNullOrBlank() == false) {

                        val file = File(
                            item.localUrl!!
                        )

                        // Only the mime types "image/jpg" and "application/pdf" get a preview. Any
                        // other type leaves the image as it was.
                        if (file.exists()) {
                            if (isImageDoc)
                                Picasso.get().load(file).into(holder.imageDocument)
                            else if (isPdfDoc)
                                holder.imageDocument.setImageResource(R.drawable.pdficon)
                        }
                    } else if (item.optionMedia?.url.isNullOrBlank() == false) {
                        // The remote path checks the same two mime types and adds a placeholder
                        // while Picasso downloads.
                        if (isImageDoc) {
                            Picasso.get()
                                .load(
                                    item.optionMedia?.url
                                )
                                .placeholder(R.drawable.ic_contacts).into(holder.imageDocument)
                        } else if (isPdfDoc) {
                            holder.imageDocument.setImageResource(R.drawable.pdficon)
                        }
                    }

                }

                // Applied after the branches above so that read-only mode always hides the upload
                // button, even for rows without a document.
                if(!canSubmit) {
                    holder.uploadDocument.visibility = View.GONE
                }

                Logger.logger("_optionId isPdfDoc ${isPdfDoc} isImageDoc ${isImageDoc} ${item.localUrl} canSubmit = ${canSubmit}")
            }
        }

    }

    /**
     * The count comes from the mutable dataSource, so changes to the list must be followed by a
     * notify call for the view to stay consistent.
     */
    override fun getItemCount(): Int {
        return dataSource.size
    }

    /**
     * Defers to RecyclerView's default, so the rows have no stable ids.
     */
    override fun getItemId(position: Int): Long {
        return super.getItemId(position)
    }

    /**
     * State about the last document row bound. It is kept on the adapter instead of on the holder
     * or the item.
     */
    private var isImageDoc = false
    private var isPdfDoc = false

    /**
     * Each holder looks up its views once by id. The same ids, such as option and correct_ans, are
     * reused across the option layouts.
     */
    class TitleViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val title = view.findViewById<TextView>(R.id.title)
        val totalMarks = view.findViewById<TextView>(R.id.totalMarks)
    }

    /**
     * imageView gets its tap listener in onCreateViewHolder. Its visibility and content are set
     * for each row in onBindViewHolder.
     */
    class QuestionViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val question = view.findViewById<TextView>(R.id.question)
        val marks = view.findViewById<TextView>(R.id.marks)
        val imageView = view.findViewById<ImageView>(R.id.imageView)
    }

    /**
     * The field is typed as TextView although it takes text input. The watcher added in
     * onCreateViewHolder reads from it.
     */
    class TextOptionViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val text = view.findViewById<TextView>(R.id.text)
    }

    /**
     * The RadioButton for one option of a single-choice question, plus a mark shown next to the
     * correct option.
     */
    class SingleOptionViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val option = view.findViewById<RadioButton>(R.id.option)
        val correctAns = view.findViewById<ImageView>(R.id.correct_ans)
    }

    /**
     * Same layout roles as the single-choice holder, but with a CheckBox, so several options can
     * stay checked.
     */
    class MultipleOptionViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val option = view.findViewById<CheckBox>(R.id.option)
        val correctAns = view.findViewById<ImageView>(R.id.correct_ans)
    }

    /**
     * The upload button is a Button from the com.rey.material library. imageDocument shows either
     * the document preview or a PDF icon.
     */
    class DocumentViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val uploadDocument = view.findViewById<com.rey.material.widget.Button>(R.id.uploadDocument)
        val imageDocument = view.findViewById<ImageView>(R.id.imageDocument)
    }
}
