/*
 * Shows a bottom sheet that fetches the virtual classroom subjects for a channel, with an optional
 * subject, and either passes one classroom URL to a listener or lists the classrooms to pick from.
 * newInstance stores the ids in the arguments, onViewCreated reads them back and calls
 * loadSubjects, and loadSubjects runs a coroutine on the main thread that updates the views from
 * the result. onAttach picks the listener from the parent fragment or the host context. onDetach
 * cancels running loads and drops the listener.
 */
package com.rennonor.SchoolDiary.dialogs

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.models.VirtualClassroomSubjectResponse
import com.rennonor.SchoolDiary.tasks.IVirtualClassroomsTask

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class VirtualClassroomSubjectsDialog : BottomSheetDialogFragment(), CoroutineScope {

    /**
     * A SupervisorJob keeps one failing child from cancelling the scope, and cancelChildren in
     * onDetach stops loads while leaving the job usable.
     */
    val sJob: Job = SupervisorJob()

    /**
     * Coroutines launched here run on the main thread, which the view updates in loadSubjects
     * need.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob

    /**
     * Resolved from the application's component on first use, which happens inside loadSubjects.
     */
    private val virtualClassroomTask: IVirtualClassroomsTask by lazy {
        (AppRennonor.getAppContext() as AppRennonor).dataTasksComponent.virtualClassroomsTask
    }

    /**
     * Stays 0 until onViewCreated reads the arguments.
     */
    private var channelId: Long = 0

    /**
     * Null means no subject was given, so a list of several classrooms can be shown.
     */
    private var subjectId: Long? = null

    /**
     * Set in onAttach and cleared in onDetach; it receives the chosen classroom URL.
     */
    private var mListener: Listener? = null

    interface Listener {
        fun onSubjectClick(vcUrl: String)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.virtual_classroom_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no arguments, channelId stays 0 and subjectId stays null.
        arguments?.let {
            channelId = it.getLong(ARG_CHANNEL_ID)
            // containsKey is needed because getLong returns 0 for a missing key, which would turn
            // "no subject" into subject 0.
            subjectId = if (it.containsKey(ARG_SUBJECT_ID)) {
                it.getLong(ARG_SUBJECT_ID)
            } else null
        }
        loadSubjects()
    }

    private fun loadSubjects() {
        launch {
            view!!.findViewById<TextView>(R.id.title).text = "Loading classroom"
            view!!.findViewById<RecyclerView>(R.id.list).visibility = View.GONE
            view!!.findViewById<ProgressView>(R.id.progressView).start()
            view!!.findViewById<ProgressView>(R.id.progressView).visibility = View.VISIBLE

            // Show the cancel button only if loading takes a while
            Handler().postDelayed({
                view?.findViewById<ImageView>(R.id.cancelButton)?.let {cancelButton ->
                    cancelButton.visibility = View.VISIBLE
                }
            }, 5000)

            // The click handler is set at once, even though the button only becomes visible after
            // the delay.
            view!!.findViewById<ImageView>(R.id.cancelButton).let {cancelButton ->
                cancelButton.setOnClickListener {
                    dismiss()
                }
            }

            // Sends the logged-in user id, the channel and the optional subject id.
            val result = virtualClassroomTask.getSubjects(
                AppRennonor.getLoggedInUserId(),
                channelId,
                subjectId
            )
            if (!sJob.isCancelled) {
                view!!.findViewById<ProgressView>(R.id.progressView)?.let {progressView ->
                    progressView.stop()
                    progressView.visibility = View.GONE

                    when (result) {
                        is Result.Ok -> {
                            result.value.let {
                                // A non-blank API error is shown as a toast and closes the dialog,
                                // even if subjects came back.
                                if (!it.error.isNullOrBlank()) {
                                    //API error
                                    Toast.makeText(context, it.error, Toast.LENGTH_SHORT)
                                        .show()
                                    dismiss()
                                } else {
                                    // Holds the first subject object, not a URL string.
                                    val subjectUrl = it.subjects?.firstOrNull()
                                    val subjectsCount = it.subjects?.size ?: 0
                                    // With subjectId 7 and 3 results, the first is used. With no
                                    // subjectId and 1 result, that one is used. With no subjectId
                                    // and 2 results, a list is shown. With 0 results or a null
                                    // list, the unavailable toast appears.
                                    if (subjectId != null || subjectsCount == 1) {
                                        //user already chose the subject, so assume the single object returned
                                        // is the one they chose
                                        if (subjectUrl?.url.isNullOrBlank()) {
                                            Toast.makeText(
                                                context,
                                                "Oops! this classroom is not available.",
                                                Toast.LENGTH_SHORT
                                            )
                                                .show()
                                            dismiss()
                                        } else {
                                            // The url was checked non-blank just above, so the !!
                                            // holds here.
                                            mListener?.onSubjectClick(subjectUrl?.url!!)
                                            dismiss()
                                        }
                                    } else if (subjectsCount > 1) {
                                        //More than one class to choose from
                                        view!!.findViewById<TextView>(R.id.title).text = "Available classrooms"
                                        view!!.findViewById<RecyclerView>(R.id.list).apply {
                                            layoutManager = LinearLayoutManager(this@VirtualClassroomSubjectsDialog.context)
                                            // it.subjects is non-null here because subjectsCount >
                                            // 1.
                                            adapter = SubjectRowAdapter(it.subjects!!)
                                            visibility = View.VISIBLE
                                        }
                                    } else {
                                        //No classroom linked right now
                                        Toast.makeText(
                                            context,
                                            "Oops! this classroom is not available.",
                                            Toast.LENGTH_SHORT
                                        )
                                            .show()
                                        dismiss()
                                    }

                                }
                            }
                        }
                        else -> {
                            // Any result other than Result.Ok gets a generic message and closes
                            // the dialog.
                            Toast.makeText(
                                context,
                                R.string.oops_something_went_wrong_please_try_again_later,
                                Toast.LENGTH_SHORT
                            ).show()
                            dismiss()
                        }
                    }
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment wins over the host context. If neither implements Listener,
        // mListener stays null and a click only dismisses.
        if (parentFragment != null && parentFragment is Listener) {
            mListener = parentFragment!! as Listener
        } else if (context is Listener) {
            mListener = context
        }
    }

    override fun onDetach() {
        // Stops the coroutines started by loadSubjects so they do not keep working after the
        // fragment leaves its host.
        sJob.cancelChildren()
        mListener = null
        super.onDetach()
    }

    /**
     * Lists the returned subjects by name; tapping a row sends that subject's url to the listener
     * and closes the dialog.
     */
    private inner class SubjectRowAdapter internal constructor(private val dataSource: List<VirtualClassroomSubjectResponse>) :
        RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val holder = ViewHolder(inflater, parent)
            // The listener is set once per holder, and adapterPosition is read at click time, so a
            // recycled holder still resolves to the row it currently shows.
            holder.rootLayout.setOnClickListener { v ->
                mListener?.onSubjectClick(dataSource.get(holder.adapterPosition)?.url!!)
                dismiss()
            }
            return holder
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = dataSource[position]

            // A null name is shown as an empty label.
            holder.subjectName.text = item.name ?: ""

        }

        override fun getItemCount(): Int {
            return dataSource.size
        }
    }

    /**
     * Inflates one row and looks up its name label and clickable root once.
     */
    private inner class ViewHolder internal constructor(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.vc_subject_dialog_item, parent, false)) {

        internal val subjectName: TextView = itemView.findViewById(R.id.tvSubjectName)
        internal val rootLayout = itemView.findViewById<LinearLayout>(R.id.rootLayout)

    }

    companion object {
        /**
         * subjectId is only stored when non-null, so containsKey in onViewCreated can tell that it
         * is missing.
         */
        fun newInstance(
            channelId: Long,
            subjectId: Long? = null
        ): VirtualClassroomSubjectsDialog {
            return VirtualClassroomSubjectsDialog().apply {
                arguments = Bundle().apply {
                    putLong(ARG_CHANNEL_ID, channelId)
                    subjectId?.let {
                        putLong(ARG_SUBJECT_ID, it)
                    }
                }
            }
        }
    }

}
