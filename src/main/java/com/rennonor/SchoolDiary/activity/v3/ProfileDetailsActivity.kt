/*
 * Displays one contact's profile: name and role in the toolbar, the photo, a role label, email and
 * phone as tappable links, and a children card for parent accounts. The contact comes from the
 * launching intent. Media for the logged-in user and this contact is requested through a view
 * model on create and again on every resume, and the view model's error, loading and media
 * LiveData drive the UI. Media is reversed and filtered to entries with a path, and at most four
 * are shown in a grid; the full filtered list is kept for the view-all screen.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.content.Intent
import android.os.Bundle
import android.text.util.Linkify
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager

import com.squareup.picasso.Picasso
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.adapter.MyDownloadsAdapter
import com.rennonor.SchoolDiary.pojo.MediaDetails
import com.rennonor.SchoolDiary.pojo.MyContact
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.viewmodels.ProfileDetailsViewModel
import com.rennonor.SchoolDiary.toJson

import kotlin.coroutines.CoroutineContext

import kotlinx.android.synthetic.main.activity_profile_details.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

class ProfileDetailsActivity : AppCompatActivity(), CoroutineScope {
    val sJob: Job = SupervisorJob()
    /**
     * Coroutines launched from this scope run on the main thread as children of sJob, so one
     * failing child does not cancel the others.
     */
    override val coroutineContext: CoroutineContext
        get() = sJob + Dispatchers.Main
    private lateinit var contact: MyContact
    /**
     * Full filtered list from the last setUpMedia call, not just the four shown; it stays empty
     * until media arrives and is what view-all passes on.
     */
    private var mediaList: ArrayList<MediaDetails> = ArrayList()
    /**
     * Read once, when the activity object is constructed.
     */
    private val loggedInUserId = AppRennonor.getLoggedInUserId()
    private lateinit var viewModel: ProfileDetailsViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_details)
        init()
        setListeners()
    }

    private fun init() {
        // The launching intent must carry a MyContact under this key; if it is missing, the
        // non-null cast throws and the screen never opens.
        contact = intent.getSerializableExtra("contact_details") as MyContact
        intent.getLongExtra("threadId", 0)
        viewModel = ViewModelProviders.of(this).get(ProfileDetailsViewModel::class.java)
        // This runs before setListeners attaches observers, but LiveData still delivers its latest
        // value once the observers become active.
        viewModel.loadMediaFromDb(loggedInUserId, contact.id)
        var profileText = ""

        // With first name null and last name "B", the title becomes " B" with a leading space;
        // with both null it is empty.
        if (contact.firstName != null) {
            profileText = "" + contact.firstName
        }
        if (contact.lastName != null) {
            profileText += " " + contact.lastName
        }

        toolbar.title = profileText
        toolbar.subtitle = contact.role
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.btn_back)
        if (contact.imageUrl != null)
            Picasso.get().load(contact.imageUrl).placeholder(R.drawable.no_profile_pic).into(profilePic)
        else Picasso.get().load(R.drawable.no_profile_pic).into(profilePic)

        // The children card appears only for role "user" (labelled as parent) and only when its
        // details text is not empty.
        if(contact.role == "user" && !contact.childrenDetails.isNullOrEmpty()){
            childrenDetailsCardView.visibility = View.VISIBLE
            childrenDetailsText.text = contact.childrenDetails
        }else{
            childrenDetailsCardView.visibility = View.GONE
        }

        // Unknown roles are shown as their raw string.
        roleText.text = when (contact.role) {
            "coordinator" -> resources.getString(R.string.coordinator)
            "user" -> resources.getString(R.string.parent)
            "branchAdmin" -> resources.getString(R.string.branch_admin)
            "teacher" -> resources.getString(R.string.teacher)
            else -> contact.role
        }

        if (!contact.email.isNullOrEmpty()) {
            emailTextView.text = contact.email
            Linkify.addLinks(emailTextView, Linkify.ALL)
        } else emailTextView.text = "--"
        // Only nationalNumber is checked for emptiness; phone itself is dereferenced directly.
        if (!contact.phone.nationalNumber.isNullOrEmpty()) {
            phoneText.text = contact.phone.nationalNumber
            Linkify.addLinks(phoneText, Linkify.ALL)
        } else phoneText.text = "--"
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            finish()
        }
        // Returns true for every item, so no menu selection falls through to the superclass.
        return true
    }

    private fun setUpMedia(media: ArrayList<MediaDetails>) {
        val mediaList = ArrayList<Any>()
        // For 6 items, the first 4 are shown and view-all becomes visible; for 3 items, all 3 are
        // shown and it is hidden.
        mediaList.addAll(
            if(media.size <=4) {
                viewAllImage.visibility = View.GONE
                ArrayList(media.take(media.size))
            }else{
                viewAllImage.visibility = View.VISIBLE
                ArrayList(media.take(4))
            }
        )
        val mediaAdapter = MyDownloadsAdapter(mediaList, this, true)
        mediaGridView.layoutManager = GridLayoutManager(this, 4).apply {
            // Media items take one cell; any other entry spans the whole row
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (mediaList[position] is MediaDetails) 1 else 4
                }
            }
        }
        mediaGridView.adapter = mediaAdapter
        mediaAdapter.notifyDataSetChanged()
        // This stores the untruncated list so that view-all can open every item.
        this.mediaList = media
    }

    private fun setListeners() {
        viewModel.error.observe(this, Observer {
            Toast.makeText(
                this,
                resources.getString(R.string.oops_something_went_wrong_please_try_again_later),
                Toast.LENGTH_SHORT
            ).show()
            progressView.stop()
            progressView.visibility = View.GONE
        })
        viewModel.mediaList.observe(this, Observer {
            // Null emissions are ignored.
            it ?: return@Observer
            Logger.logger("Media fetched "+it.size+" ${it.toJson()}")
            // The list is reversed in place, so the grid shows it in the opposite order to the one
            // the view model emitted.
            it.reverse()
            // Only an empty list hides the card; a list whose entries all lack a path still
            // reaches setUpMedia, which then shows an empty grid.
            if (it.size <= 0) {
                mediaCardView.visibility = View.GONE
            } else {
                val newList = ArrayList<MediaDetails>(it.filter {  !it.mediaPath.isNullOrEmpty() })
                setUpMedia(newList)
            }
        })
        viewModel.loading.observe(this, Observer {
            // Comparing with true treats a null value as not loading.
            if (it == true) {
                progressView.start()
                progressView.visibility = View.VISIBLE
            } else {
                progressView.visibility = View.GONE
                progressView.stop()
            }
        })
        viewAllImage.setOnClickListener {
            val intent = Intent(this, MyDownloadsActivity::class.java)
            intent.putExtra("all_path", mediaList)
            intent.putExtra("tag_ids", true)
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.loadMediaFromDb(loggedInUserId, contact.id)
    }
}
