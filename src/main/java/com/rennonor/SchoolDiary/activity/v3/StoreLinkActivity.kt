/*
 * Handles an incoming store link: it reads the launching URI, sends anyone whose stored role is
 * not "user" to HomeActivity, and chooses a screen from the productid and vendorid query
 * parameters. A product id starts a fetch through StoreLinkViewModule. The observers on its
 * loading, error and data LiveData then drive the progress UI and the follow-up screen. A vendor
 * id alone opens GradesActivity, and a link with neither goes home.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.activity.HomeActivity
import com.rennonor.SchoolDiary.activity.v2.ChildActivity
import com.rennonor.SchoolDiary.activity.v2.GradesActivity
import com.rennonor.SchoolDiary.activity.v2.StoreLoadingActivity
import com.rennonor.SchoolDiary.pojo.StoreLink
import com.rennonor.SchoolDiary.viewmodels.StoreLinkViewModule

class StoreLinkActivity : BaseActivity() {
    private var url = ""
    lateinit var viewModel: StoreLinkViewModule
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.store_link_activity)

        // The role comes from the preferences of the logged-in user and must be exactly "user".
        // Any other value, including a different case, redirects to the home screen and stops
        // setup.
        val preference = UserPreferenceManager.forUser(loggedInUserId, this)
        val userRole = preference.userRole
        if (userRole != "user") {
            val homeActivity = Intent(this, HomeActivity::class.java)
            startActivity(homeActivity)
            finish()
            return
        }
        val intent = intent
        url = intent.data!!.toString()
        val uri = Uri.parse(url)
        // A missing parameter gives null, and non-numeric text makes toLong throw.
        val productId = uri.getQueryParameter("productid")?.toLong()
        val vendorId = uri.getQueryParameter("vendorid")?.toLong()
        viewModel = ViewModelProviders.of(this).get(StoreLinkViewModule::class.java)

        // A zero id counts the same as a missing one. So "?productid=0&vendorid=4" skips the
        // product fetch and opens GradesActivity for vendor 4.
        if (productId != null && productId != 0L) {
            viewModel.getStoreLinkData(loggedInUserId, productId)
        } else if (vendorId != null && vendorId != 0L) {
            val intent1 = Intent(this, GradesActivity::class.java)
            intent1.putExtra("tag_ids", "StoreLink")
            intent1.putExtra("vendorId", vendorId)
            // SINGLE_TOP with CLEAR_TOP reuses an existing GradesActivity in the task and removes
            // the activities above it.
            intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent1)
            finish()
        } else {
            val homeActivity = Intent(this, HomeActivity::class.java)
            startActivity(homeActivity)
            finish()
        }
        // A null or false loading value hides both the progress bar and the message.
        viewModel.loading.observe(this, Observer<Boolean?> { aBoolean ->
            if (aBoolean == true) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                findViewById<TextView>(R.id.message).visibility = View.VISIBLE
            } else {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                findViewById<TextView>(R.id.message).visibility = View.GONE
            }
        })
        // An error hides the spinner but keeps the message visible, showing the error text.
        viewModel.error.observe(this, Observer<String?> { s ->
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            findViewById<TextView>(R.id.message).visibility = View.VISIBLE
            findViewById<TextView>(R.id.message).text = s
        })
        // Routing follows the number of child ids in the result. With [5, 9] the whole StoreLink
        // goes to ChildActivity for a choice, [5] opens product details for child 5 from the local
        // database, and an empty list opens StoreLoadingActivity with the parent's first stored
        // child.
        viewModel.data.observe(this, Observer<StoreLink> { storeLink ->
            if (storeLink.childrenIds.size > 1) {
                val intent12 = Intent(this@StoreLinkActivity, ChildActivity::class.java)
                intent12.putExtra("storeLinkData", storeLink)
                intent12.putExtra("FROM", "STORE_LINK")
                startActivity(intent12)
            } else if (storeLink.childrenIds.size == 1) {
                val storeProductDetailsActivity = Intent(this@StoreLinkActivity, StoreProductDetailsActivity::class.java)
                storeProductDetailsActivity.putExtra("Child", db.getChildByID(storeLink.childrenIds[0]))
                storeProductDetailsActivity.putExtra("storeProduct", storeLink.product)
                startActivity(storeProductDetailsActivity)
            } else {
                val storeLoadingActivity = Intent(this@StoreLinkActivity, StoreLoadingActivity::class.java)
                val childList = db.getChildrenByParent(loggedInUserId)
                if (childList != null) {
                    storeLoadingActivity.putExtra("child_details", childList[0])
                    startActivity(storeLoadingActivity)
                }
            }
        })
    }
}
