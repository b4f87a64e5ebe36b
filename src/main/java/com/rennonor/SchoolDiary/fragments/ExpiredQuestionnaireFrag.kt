/*
 * Shows a list of questionnaires in a RecyclerView and sends row button taps to other screens. The
 * constructor values are kept in the fragment. onCreateView builds the adapter from data, a role
 * check and the logged-in user's time zone offset, then wires the view and edit callbacks.
 * loadData swaps in a new list afterwards.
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

class ExpiredQuestionnaireFrag(var data: ArrayList<QuestionnaireResponse>, var childId :Long,var type:String,var isWizzards:Boolean) : Fragment() {
    private lateinit var questionnairesViewAdapter: QuestionnairesListAdapter
    private lateinit var questionnairesViewManager: RecyclerView.LayoutManager
    private var questionnairesRecyclerView: RecyclerView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.activity_questionnaires, container, false)

        questionnairesViewManager = LinearLayoutManager(container?.context)
        // The second argument is true only when the logged-in user's stored role equals "user".
        questionnairesViewAdapter =
            QuestionnairesListAdapter(
                data,
                UserPreferenceManager.forUser(AppRennonor.getLoggedInUserId()).userRole == "user",
                false,type, UserPreferenceManager.forUser(AppRennonor.getLoggedInUserId()).timeZoneOffset
            )

        questionnairesRecyclerView = view.findViewById<RecyclerView>(R.id.questionnairesRecyclerView).apply {
            layoutManager = questionnairesViewManager

            adapter = questionnairesViewAdapter
        }

        // Opens QuestionnaireActivity for the tapped item, passing its id, childId, type (keyed by
        // the R.string.type text) and isWizzards. CLEAR_TOP with SINGLE_TOP reuses an instance
        // already in the task and drops the activities above it, instead of stacking a new one.
        questionnairesViewAdapter.onViewButtonClick = {
            val intent = Intent(context, QuestionnaireActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("id", it.id)
            intent.putExtra("childId", childId)
            intent.putExtra(resources.getString(R.string.type), type)
            intent.putExtra("isWizzards",isWizzards)
            startActivityForResult(intent, 1)
        }
        // The edit dialog is made non-cancelable, so back presses and outside taps do not close
        // it.
        questionnairesViewAdapter?.onEditButtonClick = {
            val newFragment = CreateQuestionnaireFragment.newInstanceForEdit("quiz", it)
            newFragment.isCancelable = false
            newFragment.show(fragmentManager!!, newFragment!!.tag)
        }
        questionnairesViewAdapter?.onDeleteButtonClick = {
        }
        return view
    }

    /**
     * data is assigned before the adapter is touched, so a view created later still uses the new
     * list. If the view does not exist yet, reading the lateinit adapter throws; the exception is
     * caught and printed.
     */
    fun loadData( updatedData:ArrayList<QuestionnaireResponse>) {
        this.data = updatedData
        try
        {
            questionnairesViewAdapter.dataSource = data
            questionnairesViewAdapter.notifyDataSetChanged()
        }catch (e: Exception)
        {
            e.printStackTrace()
        }


    }
}
