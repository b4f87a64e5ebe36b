/*
 * Lists the questionnaires of one type, taken from the intent, in pager tabs whose layout depends
 * on the logged-in user's role. The role "user" gets Active and Closed tabs, split by canSubmit.
 * Any other role gets a single All tab and a visible create button. onCreate wires LiveData
 * observers on the view model for the loading flag and the questionnaire list. onStart then
 * triggers the load, so the list refreshes every time the screen becomes visible. The submitted
 * extra switches the screen to a submitted view, which changes the titles and leaves the options
 * menu empty.
 */
package com.rennonor.SchoolDiary.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.rey.material.widget.FloatingActionButton
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.adapter.ViewPagerAdapter
import com.rennonor.SchoolDiary.fragments.CreateQuestionnaireFragment
import com.rennonor.SchoolDiary.fragments.ExpiredQuestionnaireFrag
import com.rennonor.SchoolDiary.fragments.QuestionnairesFrag
import com.rennonor.SchoolDiary.services.models.QuestionnaireResponse
import com.rennonor.SchoolDiary.viewmodels.QuestionnairesActivityViewModel

class QuestionnairesActivity : AppCompatActivity() {

    private lateinit var progressView: ProgressView
    private lateinit var createQuestionnaireButton : FloatingActionButton
    private lateinit var viewModel: QuestionnairesActivityViewModel
    private lateinit var questionnairesViewManager: RecyclerView.LayoutManager
    private var submittedScreen = false
    private var type = ""
    private var childId = 1L
    private var isWizzards = false
    private var viewPagerAdapter: ViewPagerAdapter? = null
    private var viewpager: ViewPager? = null //initialize view pager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quiz_questionnaire)

        submittedScreen = intent.getBooleanExtra("submitted", false)
        // Defaults to 0 when the extra is absent, replacing the field's initial 1.
        childId = intent.getLongExtra("childId", 0)
        // The extra's key is itself a string resource, and the same key is used when relaunching
        // this screen from the menu.
        type = intent.getStringExtra(resources.getString(R.string.type))
        isWizzards = intent.getBooleanExtra("isWizzards", false)

        viewpager = findViewById(R.id.viewPager) //instantiate viewpager from the layout
        val tabLayout = findViewById<TabLayout>(R.id.tabs)
        // The TabLayout follows the pager and rebuilds its tabs when the adapter is assigned
        // further down.
        tabLayout?.setupWithViewPager(findViewById(R.id.viewPager))

        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        // For a Quiz, the title is chosen by isWizzards between the e-assessment and wizzards
        // labels. Any other type shows its raw type string. The submitted screen prefixes the
        // title with the submitted label.
        if (submittedScreen) {
            toolbar?.title = when {
                (type == "Quiz" && !isWizzards) -> {
                    resources.getString(R.string.submitted) + " " + resources.getString(R.string.e_assessment)
                }
                (type == "Quiz" && isWizzards) -> {
                    resources.getString(R.string.submitted) + " " + resources.getString(R.string.wizzards)
                }
                else -> {
                    resources.getString(R.string.submitted) + " " + type
                }
            }
        } else {
            toolbar?.title = when {
                (type == "Quiz" && !isWizzards) -> {
                    resources.getString(R.string.e_assessment)
                }
                (type == "Quiz" && isWizzards) -> {
                    resources.getString(R.string.wizzards)
                }
                else -> {
                    type
                }
            }
        }

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.btn_back)

        progressView = findViewById(R.id.progressView)
        createQuestionnaireButton = findViewById(R.id.createButton)

        // The view model comes from ViewModelProviders scoped to this activity, so it survives
        // configuration changes and keeps its LiveData.
        viewModel = ViewModelProviders.of(this).get(QuestionnairesActivityViewModel::class.java)
        val userPrefManager = UserPreferenceManager.forUser(AppRennonor.getLoggedInUserId(), this)

        /*setup 3 frags for the tabs here*/

        val expiredQuestionnaireFrag = ExpiredQuestionnaireFrag(arrayListOf(), childId, type, isWizzards)
        // All three fragments are built regardless of role. Only those added to the adapter below
        // are ever fed data by the questionnaire observer.
        val questionnairesFrag = QuestionnairesFrag(arrayListOf(), childId, type, isWizzards)
        val allQuestionnairesFrag = QuestionnairesFrag(arrayListOf(), childId, type, isWizzards)

        viewPagerAdapter = ViewPagerAdapter(supportFragmentManager)
        when {
            // The role match ignores case here.
            userPrefManager.userRole!!.equals("user", true) -> {
                // A limit of 2 keeps the other tab's fragment alive while it is off screen.
                viewpager?.offscreenPageLimit = 2
                viewPagerAdapter!!.addFragment(questionnairesFrag, "Active")
                viewPagerAdapter!!.addFragment(expiredQuestionnaireFrag, "Closed")
            }
            // other roles see a single tab with all questionnaires
            else -> {
                viewpager?.offscreenPageLimit = 1
                viewPagerAdapter!!.addFragment(allQuestionnairesFrag, "All")
            }
        }

        viewpager?.adapter = viewPagerAdapter //sets view pager adapter

        // Only an explicit true shows the spinner; false or null hides and stops it.
        viewModel.getLoading().observe(this, Observer {
            if (it == true) {
                progressView.start()
                progressView.visibility = View.VISIBLE
            } else {
                progressView.visibility = View.GONE
                progressView.stop()
            }
        })

        viewModel.getQuestionnaires().observe(this, Observer questionnaires@{ questionnaires ->
            if (questionnaires == null) return@questionnaires

            when {
                userPrefManager.userRole!!.equals("user", true) -> {
                    // Each tab gets its own new ArrayList copy: items that can no longer be
                    // submitted go to Closed and the rest to Active. For example, [A canSubmit, B
                    // not] puts A in Active and B in Closed.
                    expiredQuestionnaireFrag.loadData(ArrayList<QuestionnaireResponse>(questionnaires.filterNot { it.canSubmit }))
                    questionnairesFrag.loadData(ArrayList<QuestionnaireResponse>(questionnaires.filter { it.canSubmit }))
                }

                else -> {
                    allQuestionnairesFrag.loadData(questionnaires)
                }
            }
        })

        questionnairesViewManager = LinearLayoutManager(this)

        when {
            // The create button is only made visible here, for every role other than user.
            !userPrefManager.userRole!!.equals("user", true) -> {
                createQuestionnaireButton.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Items are inflated only for the user role on the non-submitted screen. True is still
        // returned, so the empty menu is shown in other cases.
        if (!submittedScreen) {
            val animPrefManager = UserPreferenceManager.forUser(AppRennonor.getLoggedInUserId(), this)
            // This role check is an exact, case-sensitive match on "user".
            if (animPrefManager.userRole.equals("user")) {
                menuInflater.inflate(R.menu.menu_questionnaires, menu)
                // The item's title follows the same type and isWizzards rules as the
                // submitted-screen toolbar title.
                menu?.findItem(R.id.submittedQuestionnaires)?.title = when {
                    (type == "Quiz" && !isWizzards) -> {
                        resources.getString(R.string.submitted) + " " + resources.getString(R.string.e_assessment)
                    }
                    (type == "Quiz" && isWizzards) -> {
                        resources.getString(R.string.submitted) + " " + resources.getString(R.string.wizzards)
                    }
                    else                           -> {
                        resources.getString(R.string.submitted) + " " + type
                    }
                }
            }
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.submittedQuestionnaires -> {
                // Opens a new instance of this same activity with the same type, child and
                // isWizzards values plus submitted=true. Pressing back returns here, and onStart
                // reloads the list.
                val intent = Intent(this, QuestionnairesActivity::class.java)
                intent.putExtra("submitted", true)
                intent.putExtra(resources.getString(R.string.type), type)
                intent.putExtra("childId", childId)
                intent.putExtra("isWizzards", isWizzards)
                startActivity(intent)
            }

            // Respond to the action bar's Up/Home button
            android.R.id.home -> finish()
        }

        // Every item, recognised or not, is reported as handled.
        return true
    }

    /**
     * Runs on every return to the foreground, so the list is reloaded each time. The user role
     * loads for the child, honouring submittedScreen; other roles load every questionnaire of the
     * type.
     */
    override fun onStart() {
        super.onStart()

        val userPrefManager = UserPreferenceManager.forUser(AppRennonor.getLoggedInUserId(), this)
        when {
            userPrefManager.userRole.equals("user") -> viewModel.loadQuestionnairesForChild(AppRennonor.getLoggedInUserId(), type, childId, submittedScreen)
            else                                    -> viewModel.loadQuestionnaires(AppRennonor.getLoggedInUserId(), type)
        }
    }

    /**
     * Takes a View, the signature of a click handler. It opens the create dialog, made
     * non-cancelable so back presses and outside touches do not dismiss it.
     */
    fun onCreate(view: View) {
        val createQuestionnaireFragment = CreateQuestionnaireFragment.newInstanceForCreate(type)
        createQuestionnaireFragment.isCancelable = false
        createQuestionnaireFragment.show(supportFragmentManager, createQuestionnaireFragment.tag)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any request whose result code equals 1 (Activity.RESULT_FIRST_USER) shows the success
        // toast; the request code is not checked.
        if (resultCode == 1) {
            Toast.makeText(this, resources.getString(R.string.successfully_submitted), Toast.LENGTH_LONG).show()
        }
    }
}
