/*
 * Shows the logged-in user's payment history, filtered to either store purchases or fee payments
 * depending on the "isStore" intent extra. onCreate sets up the toolbar, subscribes to the
 * transactions, errors and loading LiveData of TransactionHistoryViewModel, builds the adapter,
 * and only then calls loadData. Each transactions response first has child names filled in from
 * db, then is filtered by transaction type. An empty filtered list hides the RecyclerView and
 * shows the message view instead. Tapping a row opens a bottom sheet for that transaction.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.adapter.TransactionHistoryAdapter
import com.rennonor.SchoolDiary.dialogs.TransactionHistoryBottomSheet
import com.rennonor.SchoolDiary.pojo.PaymentHistory
import com.rennonor.SchoolDiary.services.models.PaymentHistoryResponse
import com.rennonor.SchoolDiary.viewmodels.TransactionHistoryViewModel

class TransactionHistoryActivity : BaseActivity() {

    private lateinit var paymentHistoryadapter: TransactionHistoryAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.transaction_history_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = toolbar.resources.getString(R.string.transaction_status)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.btn_back)
        }

        // A missing extra reads as false, so the screen defaults to fee payments; the same flag is
        // also handed to the bottom sheet.
        val isStore = intent.getBooleanExtra("isStore", false)

        val model = ViewModelProviders.of(this).get(TransactionHistoryViewModel::class.java)
        model.transactions.observe(this, Observer<PaymentHistoryResponse> { response ->
            if (response == null) {
                return@Observer
            }

            // Every item in the response gets a child name, including items the filter below
            // drops, by looking up its childId in db.
            for (paymentHistory in response.result) {
                val child = db.getChildByID(paymentHistory.childId)
                paymentHistory.childName = child.fullName
            }

            val paymentHistoryList: List<PaymentHistory>
            // Exact, case-sensitive match on transactionType: a response with 3 "store" rows and 2
            // "fees" rows shows 3 when isStore and 2 otherwise, and a row with any other type is
            // never shown.
            if (isStore) {
                paymentHistoryList = response.result.filter { it.transactionType.equals("store") }
            } else {
                paymentHistoryList = response.result.filter { it.transactionType.equals("fees") }
            }
            // On an empty list the adapter is not updated, so rows from an earlier response stay
            // in it while the RecyclerView is hidden.
            if (paymentHistoryList.isEmpty()){
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                findViewById<TextView>(R.id.message).visibility = View.VISIBLE
            }else{
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                findViewById<TextView>(R.id.message).visibility = View.GONE
                paymentHistoryadapter.updateData(paymentHistoryList as ArrayList<PaymentHistory>)
            }


        })
        model.errors.observe(this, Observer { errorMessage ->
            if (errorMessage != null) {
                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
            }
        })

        // The progress view is started and shown while loading, then stopped and removed from
        // layout when loading ends.
        model.loading.observe(this, Observer { isLoading ->
            if (isLoading) {

                findViewById<ProgressView>(R.id.progressView).visibility = View.VISIBLE
                findViewById<ProgressView>(R.id.progressView).start()
            } else {
                findViewById<ProgressView>(R.id.progressView).stop()
                findViewById<ProgressView>(R.id.progressView).visibility = View.GONE
            }
        })

        paymentHistoryadapter = TransactionHistoryAdapter(this, ArrayList(),loggedInUserId).also {
            // Each tap creates a new bottom sheet and passes it the tapped row, the store/fees
            // flag and the user id.
            it.onItemClick = { paymentHistory ->

                val transactionHistoryBottomSheet = TransactionHistoryBottomSheet.newInstance(10)
                transactionHistoryBottomSheet.show(supportFragmentManager, transactionHistoryBottomSheet.tag)
                transactionHistoryBottomSheet.transactionDetails = paymentHistory
                transactionHistoryBottomSheet.isStore = isStore
                transactionHistoryBottomSheet.loggedInUserId = loggedInUserId
            }
        }

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = paymentHistoryadapter
        // Called last so the observers and adapter exist before any result arrives.
        model.loadData(loggedInUserId)
    }

    /**
     * The Up arrow closes the screen; true is returned for every item, so every selection counts
     * as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> finish()
        }
        return true
    }

}
