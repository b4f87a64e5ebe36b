/*
 * Shows a list of questionnaire responses in a RecyclerView and reacts to the list's buttons by
 * opening QuestionnaireActivity or an edit dialog. onCreateView builds the adapter from the
 * constructor's list, the logged-in user's role flag and time zone offset, then wires the
 * adapter's view, edit and delete callbacks. loadData can swap in a new list later, but only
 * redraws once onCreateView has created the adapter.
 */
package com.rennonor.SchoolDiary.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.activity.QuestionnaireActivity
import com.rennonor.SchoolDiary.adapter.QuestionnairesListAdapter
import com.rennonor.SchoolDiary.services.models.QuestionnaireResponse

import java.util.ArrayList

class QuestionnairesFrag(data: ArrayList<QuestionnaireResponse>, var childId: Long, var type: String, var isWizzards:Boolean) : Fragment() {

    /**
     * A var because loadData replaces it; a view created later reads the latest list.
     */
    var data=data
    private lateinit var questionnairesRecyclerView: RecyclerView
    private var questionnairesViewAdapter: QuestionnairesListAdapter? = null
    private lateinit var questionnairesViewManager: RecyclerView.LayoutManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.activity_questionnaires, container, false)
        questionnairesViewManager = LinearLayoutManager(container?.context)
        // The role flag is true only for an exact, case-sensitive "user"; a missing preference or
        // role gives false instead of throwing.
        questionnairesViewAdapter = QuestionnairesListAdapter(
            data, (UserPreferenceManager.forUser(AppRennonor.getLoggedInUserId())?.userRole.equals("user",false)),
                true,
                type,
            UserPreferenceManager.forUser(AppRennonor.getLoggedInUserId())?.timeZoneOffset
        )
        questionnairesRecyclerView = view.findViewById<RecyclerView>(R.id.questionnairesRecyclerView).apply {
            layoutManager = questionnairesViewManager
            adapter = questionnairesViewAdapter
        }




        questionnairesViewAdapter?.onViewButtonClick = {
            if(UserPreferenceManager.forUser(AppRennonor.getLoggedInUserId())?.userRole!!.equals("user",true)) {
                val intent = Intent(context, QuestionnaireActivity::class.java).apply {
                    // If QuestionnaireActivity is already in the back stack, activities above it
                    // are cleared and that instance receives the intent in onNewIntent.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }

                intent.putExtra("id", it.id)
                intent.putExtra("childId", childId)
                intent.putExtra("isWizzards",isWizzards)
                intent.putExtra("questionnaireTitle", it.title)
                intent.putExtra(resources.getString(R.string.type), questionnairesViewAdapter?.type?:null)
                // Request code 1 marks the result returned to this fragment.
                startActivityForResult(
                    intent, 1
                )
            }
            else {
                val intent = Intent(context, QuestionnaireActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
                intent.putExtra("id", it.id)
                intent.putExtra("childId", childId)
                intent.putExtra("isWizzards",isWizzards)
                // Only non-"user" roles also get the whole response object, which putExtra accepts
                // only because QuestionnaireResponse is Parcelable or Serializable.
                intent.putExtra("questionnaireResponse", it)
                intent.putExtra("questionnaireTitle", it.title)
                intent.putExtra(resources.getString(R.string.type), questionnairesViewAdapter?.type?:null)
                startActivityForResult(
                    intent, 1
                )
            }
        }
        // Opens the questionnaire dialog in edit mode as "quiz"; it cannot be dismissed by back or
        // an outside tap, and fragmentManager!! throws if the fragment is detached.
        questionnairesViewAdapter?.onEditButtonClick = {
            val createQuestionnaireFragment =
                CreateQuestionnaireFragment.newInstanceForEdit("quiz",it)
            createQuestionnaireFragment.isCancelable = false
            createQuestionnaireFragment.show(fragmentManager!!, createQuestionnaireFragment.tag)
        }
        questionnairesViewAdapter?.onDeleteButtonClick = {

        }



        return view;

    }

    /**
     * Points the adapter at the new list and redraws every row; before onCreateView the adapter is
     * null, so only the field changes.
     */
    public fun loadData(updatedData: ArrayList<QuestionnaireResponse>)
    {
        data=updatedData;
        questionnairesViewAdapter?.dataSource = data
        questionnairesViewAdapter?.notifyDataSetChanged()

    }
}
