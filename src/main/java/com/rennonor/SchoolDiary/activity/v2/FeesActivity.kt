/*
 * Shows and pays a child's fee installments. onResume reloads the fees every time: from the
 * network when online, otherwise from the response cached per child. showYear picks which academic
 * year to show, and bindFees fills the year header and the payments list. setAdapter then builds a
 * fresh FeesAdapter that shares selectedPayments with this screen. The pay action keeps only
 * unpaid selections and opens the gateway dialog, and the chosen gateway starts its payment screen
 * with those payments.
 */
package com.rennonor.SchoolDiary.activity.v2

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.activity.GatewayWebViewActivity
import com.rennonor.SchoolDiary.activity.v3.FeesLoanActivity
import com.rennonor.SchoolDiary.activity.v3.TransactionHistoryActivity
import com.rennonor.SchoolDiary.adapter.FeesAdapter
import com.rennonor.SchoolDiary.async.FeesTask
import com.rennonor.SchoolDiary.async.TaskExecutor
import com.rennonor.SchoolDiary.dialogs.PaymentGatewaysDialog
import com.rennonor.SchoolDiary.listener.CustomListener
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.FeesData
import com.rennonor.SchoolDiary.pojo.Payment
import com.rennonor.SchoolDiary.pojo.UserResponse
import com.rennonor.SchoolDiary.util.IOUtils

/**
 * A child's fee installments for one academic year (the current one first). Unpaid ones can be
 * selected and paid through the gateway the user picks; paid ones offer their receipt.
 */
class FeesActivity : BaseActivity(), PaymentGatewaysDialog.Listener {

    private lateinit var child: Child
    /**
     * All years from the last load; empty until a load succeeds, or when the cache has nothing.
     */
    private var feesDataList: List<FeesData> = listOf()
    /**
     * The year being shown. It is kept across reloads so showYear can keep the user's choice.
     */
    private var feesData: FeesData? = null
    /**
     * Non-null payments of the shown year, refilled by bindFees and handed to the adapter.
     */
    private val payments = ArrayList<Payment>()
    /**
     * Shared with the adapter and cleared whenever a new adapter is built, so a reload, a year
     * change or unselecting all drops the selection.
     */
    private val selectedPayments = ArrayList<Payment>()
    private var feesAdapter: FeesAdapter? = null
    private lateinit var progressView: ProgressView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fees)
        // The child must be present: casting a missing extra to the non-null Child throws.
        child = intent.getSerializableExtra("child_details") as Child
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.fees)
        toolbar.subtitle = child.fullName
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.btn_back)
        progressView = findViewById(R.id.progressView)
        findViewById<CheckBox>(R.id.selectAll).setOnClickListener {
            // The adapter only ever adds to the selection, so unselecting all rebuilds its rows.
            if ((it as CheckBox).isChecked) feesAdapter?.setAllChecked(true) else setAdapter()
            // Redraws the rows after either branch.
            feesAdapter?.notifyDataSetChanged()
        }
        findViewById<View>(R.id.transactionHistory).setOnClickListener {
            val intent = Intent(this, TransactionHistoryActivity::class.java)
            intent.putExtra("isStore", false)
            startActivity(intent)
        }
        findViewById<View>(R.id.loanOption).setOnClickListener {
            val intent = Intent(this, FeesLoanActivity::class.java)
            // The child goes on to the loan screen as a Serializable extra.
            intent.putExtra("child_details", child)
            startActivity(intent)
        }
    }

    /**
     * Runs on every return, including from payment screens, so the selection is also reset each
     * time.
     */
    override fun onResume() {
        super.onResume()
        // Paid states change while this screen is away (gateway, thank-you), so fees reload here.
        loadFees()
    }

    private fun loadFees() {
        // Offline, the last cached response for this child is shown without a network call or
        // progress view.
        if (!IOUtils.isConnectingToInternet(this)) {
            showYear(UserPreferenceManager.forUser(loggedInUserId, this).getFeesChild(child.id))
            return
        }
        progressView.start()
        progressView.visibility = View.VISIBLE
        TaskExecutor.execute(FeesTask.FeesFetch(this, object : CustomListener.ResponseListener {
            // The response is cached under the forUserId the task reports back, not read again
            // from loggedInUserId.
            override fun onSuccess(response: String, forUserId: Long) {
                progressView.stop()
                progressView.visibility = View.GONE
                // A null response parses to null, which showYear treats as an empty list.
                val list: List<FeesData>? = Gson().fromJson(response, object : TypeToken<List<FeesData>>() {}.type)
                // The receipt download records its file against these cached fees.
                UserPreferenceManager.forUser(forUserId, this@FeesActivity).setFeesChild(response)
                showYear(list)
            }

            // On failure the fees already on screen stay as they were.
            override fun onError(msg: String?, forUserId: Long) {
                progressView.stop()
                progressView.visibility = View.GONE
                Toast.makeText(this@FeesActivity, msg ?: resources.getString(R.string.msg_no_data_found), Toast.LENGTH_SHORT).show()
            }
        }, child.id, loggedInUserId))
    }

    /**
     * Shows the year chosen before, else the current one, else the last in the list.
     */
    private fun showYear(list: List<FeesData>?) {
        // A null list becomes empty, which leaves feesData null and bindFees showing no data.
        feesDataList = list ?: listOf()
        val previous = feesData?.academicYear?.id
        // For example, if year id 3 was shown and the reload returns ids 3 and 4 with 4 current,
        // id 3 stays. If it returns only 4 and 5 with neither current, 5 is shown.
        feesData = feesDataList.firstOrNull { it.academicYear?.id == previous }
            ?: feesDataList.firstOrNull { it.academicYear?.isCurrentYear == true } ?: feesDataList.lastOrNull()
        bindFees()
    }

    private fun bindFees() {
        val data = feesData
        payments.clear()
        // The no-data text shows when there is no year or the year has no payments.
        findViewById<TextView>(R.id.noData).visibility = if (data == null || data.payments.isNullOrEmpty()) View.VISIBLE else View.GONE
        findViewById<View>(R.id.loanOption).visibility = if (data?.showLoanOption == true) View.VISIBLE else View.GONE
        // The year label goes on one line and the formatted total on the next; with no year the
        // header is blank.
        findViewById<TextView>(R.id.academicYear).text = if (data == null) "" else
            resources.getString(R.string.fee_payble_for_academic_year) + " " + data.academicYear?.label + "\n" +
                    IOUtils.getFormatedAmount(this, data.totalFees, loggedInUserId)
        // Null entries from the server list are dropped.
        data?.payments?.let { payments.addAll(it.filterNotNull()) }
        // Select all is offered only when at least one installment's status is exactly "unPaid".
        findViewById<CheckBox>(R.id.selectAll).visibility = if (payments.any { it.paidStatus == "unPaid" }) View.VISIBLE else View.GONE
        setAdapter()
    }

    /**
     * Clears the selection and the select-all box before building the adapter, so no old selection
     * outlives the rows it belonged to. The adapter also gets a flag for whether any row is
     * payable, and the year id, which is 0 when unknown.
     */
    private fun setAdapter() {
        selectedPayments.clear()
        findViewById<CheckBox>(R.id.selectAll).isChecked = false
        // The adapter cannot show an empty list (it has one view type per row).
        feesAdapter = if (payments.isEmpty()) null else FeesAdapter(this, R.layout.fees_list_item_layout, payments, selectedPayments,
            child, payments.any { it.paidStatus == "unPaid" }, feesData?.academicYear?.id ?: 0, loggedInUserId)
        // A null adapter empties the list view.
        findViewById<ListView>(R.id.feesList).adapter = feesAdapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_calendar_refresh, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            // Refresh reloads just as onResume does, resetting the selection.
            R.id.action_refresh -> loadFees()
            R.id.action_calendar -> chooseYear()
            R.id.action_pay -> pay()
        }
        return true
    }

    private fun chooseYear() {
        // With no years loaded there is nothing to choose, so no dialog opens.
        if (feesDataList.isEmpty()) return
        val labels = feesDataList.map { it.academicYear?.label }.toTypedArray()
        // The checked item is the shown year's index, or -1, meaning none is checked, when nothing
        // is shown.
        AlertDialog.Builder(this)
            .setTitle(resources.getString(R.string.select_an_academic_year))
            .setSingleChoiceItems(labels, feesDataList.indexOf(feesData)) { dialog, which ->
                feesData = feesDataList[which]
                // A new year is bound from the stored list without a network call, which also
                // clears the selection through setAdapter.
                bindFees()
                dialog.dismiss()
            }.show()
    }

    private fun pay() {
        // Select all may also have picked paid rows; only unpaid ones are paid.
        selectedPayments.retainAll { it.paidStatus == "unPaid" }
        // If nothing unpaid remains after filtering, a toast asks for a selection and no dialog
        // opens.
        if (selectedPayments.isEmpty()) {
            Toast.makeText(this, R.string.fees_select_to_pay, Toast.LENGTH_SHORT).show()
            return
        }
        // The activity implements the dialog's Listener, and onPaymentGatewayRowClicked handles
        // the chosen gateway.
        PaymentGatewaysDialog.newInstanceForFeePayment().show(supportFragmentManager, "PaymentGatewaysDialog")
    }

    override fun onPaymentGatewayRowClicked(gateway: UserResponse.PaymentGatewaysV2) {
        val intent = Intent()
        intent.putExtra("child_details", child)
        // The selection is sent as a new ArrayList, the type FeesPayActivity casts "fees_option"
        // back to.
        intent.putExtra("fees_option", ArrayList(selectedPayments))
        // Gateway names are matched case-insensitively. Any name other than ATOM, RazorPay or
        // Citrus opens the web view with that gateway's return and web URLs.
        when {
            gateway.paymentGateway.equals("ATOM", true) -> intent.setClass(this, AtomPaymentGatewayActivity::class.java)
            gateway.paymentGateway.equals("RazorPay", true) -> intent.setClass(this, RazorPaymentGatewayActivity::class.java)
            // Citrus gets no "tag_ids", so FeesPayActivity takes its fees branch and sums these
            // installments.
            gateway.paymentGateway.equals("Citrus", true) -> intent.setClass(this, FeesPayActivity::class.java)
            else -> {
                intent.setClass(this, GatewayWebViewActivity::class.java)
                // Only the web view path sets "tag_ids", to "0".
                intent.putExtra("tag_ids", "0")
                intent.putExtra("PaymentGateway", gateway.paymentGateway)
                intent.putExtra("returnUrl", gateway.returnUrl)
                intent.putExtra("Url", gateway.webUrl)
            }
        }
        // This screen stays under the payment screen, and onResume reloads the fees when it
        // returns.
        startActivity(intent)
    }
}
