/*
 * Shows a child's fee schedule for one academic year, with an optional loan entry point, by
 * fetching fee data from the network when online and otherwise reading the copy cached in the
 * user's preferences. Each onResume clears the working lists and calls loadFeesData. Online, a
 * FeesTask.FeesFetch runs through TaskExecutor and its listener merges the cached payments with
 * the response, stores the result and re-reads the cache. Both paths then pick one FeesData into
 * feesData, fill the header and loan row, and flatten its payments into feeDetails through
 * groupByData for a FeesLoanAdapter. The calendar menu item opens a year picker that re-renders
 * from feesDataList and remembers the picked index in selectedYear.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.adapter.FeesLoanAdapter
import com.rennonor.SchoolDiary.async.FeesTask
import com.rennonor.SchoolDiary.async.TaskExecutor
import com.rennonor.SchoolDiary.listener.CustomListener
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.Fee
import com.rennonor.SchoolDiary.pojo.FeesData
import com.rennonor.SchoolDiary.pojo.Payment
import com.rennonor.SchoolDiary.util.Common
import com.rennonor.SchoolDiary.util.IOUtils
import java.lang.reflect.Type

class FeesLoanActivity : BaseActivity() {
    /**
     * Holds the cached fee records for the selected child after the most recent online load; the
     * year picker reads from it, so it stays null until a load succeeds online.
     */
    var feesDataList: List<FeesData>? = null
    /**
     * The record currently on screen. The loan click handler and the render code read it with !!,
     * so it must be set before either runs.
     */
    var feesData: FeesData? = null
    private var selectedChild: Child? = null
    /**
     * An index into feesDataList chosen in the picker rather than a year value; it survives
     * onResume reloads.
     */
    private var selectedYear: Int? = null
    private val selectedPayments = ArrayList<Payment>()
    /**
     * A flat list for the adapter that mixes String installment headers with Fee rows. groupByData
     * only appends, so callers clear it first.
     */
    private var feeDetails = ArrayList<Any>()
    private lateinit var adapter: FeesLoanAdapter
    private lateinit var context: Context
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fees_loan_activity)
        context = this@FeesLoanActivity
        try {
            db = AppRennonor.getSqliteHelper(loggedInUserId).mOpenHelper
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
        val notificationManager: NotificationManager = getSystemService(
                Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        // Removes the status bar notification with this fixed id, so opening the screen dismisses
        // it.
        notificationManager.cancel(43540)
        try {
            // If the extra is absent, casting null to the non-null Child type throws. The
            // exception is caught, which leaves selectedChild null and triggers the id lookup
            // below.
            selectedChild = this@FeesLoanActivity.intent.getSerializableExtra("child_details") as Child
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (selectedChild == null) {
            // A missing CHILDID extra falls back to 0, which is then looked up in the database
            // like any other id.
            val childID = this@FeesLoanActivity.intent.getLongExtra("CHILDID", 0)
            selectedChild = db.getChildByID(childID)
        }

        Common.showActionBar(this@FeesLoanActivity, resources.getString(R.string.fees), selectedChild?.fullName)
        val loanView = findViewById<RelativeLayout>(R.id.loanView)
        // The handler passes the loan URL, the child id and the academic year id from whatever
        // record is on screen at click time, so a year picked in the dialog changes the loan
        // request.
        loanView.setOnClickListener {
            val intent = Intent(this@FeesLoanActivity, LoanWebViewActivity::class.java)
            intent.putExtra("url", feesData!!.loanURL)
            intent.putExtra("childId", feesData!!.childId)
            intent.putExtra(
                    "academicYearId",
                    feesData!!.academicYear!!.id
            )
            this@FeesLoanActivity.startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // The lists are cleared here because loadFeesData and groupByData only add to feeDetails.
        // Reloading on every resume would otherwise duplicate every row.
        selectedPayments.clear()
        feeDetails.clear()
        loadFeesData()
    }

    private fun loadFeesData() {
        findViewById<ProgressView>(R.id.progressView).visibility = View.VISIBLE
        findViewById<ProgressView>(R.id.progressView).start()
        if (IOUtils.isConnectingToInternet(applicationContext)) {
            val listener: CustomListener.ResponseListener = object : CustomListener.ResponseListener {
                override fun onSuccess(response: String, forUserId: Long) {

                    findViewById<ProgressView>(R.id.progressView).visibility = View.GONE
                    findViewById<ProgressView>(R.id.progressView).stop()
                    // A TypeToken is needed so Gson keeps the generic List<FeesData> element type
                    // when it parses the response array.
                    val type: Type = object : TypeToken<List<FeesData>>() {}.type
                    val list = Gson().fromJson<List<FeesData>>(response, type)
                    val upm = UserPreferenceManager.forUser(
                            forUserId,
                            context
                    )
                    // A null or empty response takes the else branch, which hides the fee card and
                    // loan row and leaves the cache as it is.
                    if (list != null && !list.isEmpty()) {
                        // The previous cache is read before being overwritten so that each cached
                        // payment can be merged into the new response by checkFeesAndAddInList.
                        feesDataList = upm.getFeesChild(selectedChild!!.id)
                        if (feesDataList != null && feesDataList!!.isNotEmpty()) {
                            // The raw response is stored first. Each checkFeesAndAddInList call
                            // then rewrites the same cache with the merged list, so the last
                            // call's version is what is kept.
                            upm.setFeesChild(Gson().toJson(list))
                            for (feesLoanData in feesDataList!!) {
                                if (feesLoanData.payments!!.size > 0) {
                                    for (payment in feesLoanData.payments!!) {
                                        checkFeesAndAddInList(payment!!, list)
                                    }
                                }
                            }
                        } else {
                            val jsonFees = Gson().toJson(list)
                            upm.setFeesChild(jsonFees)
                        }
                        // The list is re-read from preferences rather than taken from the
                        // response, so the screen shows the merged, stored form.
                        feesDataList = upm.getFeesChild(selectedChild!!.id)

                        // If several records are marked as the current year, the last one wins,
                        // because the loop does not stop at the first match.
                        for (data in feesDataList!!) {
                            if (data.academicYear!!.isCurrentYear) {
                                feesData = data
                            }
                        }
                        // feesData is not reset before the loop above. A value left from an
                        // earlier load therefore blocks this fallback to the last record when no
                        // year is current.
                        if (feesData == null && feesDataList!!.isNotEmpty()) {
                            feesData = feesDataList!![feesDataList!!.size - 1]
                        }

                        // Fee details are hidden only when the total compares exactly equal to
                        // 0.0. Any non-zero total, even a negative one, shows the card.
                        if (feesData!!.totalFees == 0.0) {
                            findViewById<CardView>(R.id.feeDetailsView).visibility = View.GONE
                            findViewById<TextView>(R.id.noDataAvailable).visibility = View.VISIBLE
                        } else {
                            findViewById<CardView>(R.id.feeDetailsView).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.noDataAvailable).visibility = View.GONE
                        }
                        findViewById<TextView>(R.id.academicYear).text =
                                this@FeesLoanActivity.resources.getString(R.string.fee_payble_for_academic_year) + " " + feesData!!.academicYear!!.label
                        // The total is prefixed with the rupee sign and printed with Double's
                        // default formatting. For example, 1500.0 shows as "₹ 1500.0".
                        findViewById<TextView>(R.id.amountView).text =
                                "\u20B9 " + feesData!!.totalFees

                        if (feesData!!.showLoanOption!!) {
                            findViewById<RelativeLayout>(R.id.loanView).visibility =
                                    View.VISIBLE
                        } else {
                            findViewById<RelativeLayout>(R.id.loanView).visibility = View.GONE
                        }

                        // A new adapter and layout manager are created on every load instead of
                        // refreshing the existing adapter.
                        groupByData(feesData!!)
                        adapter = FeesLoanAdapter(feeDetails)
                        findViewById<RecyclerView>(R.id.dataList).layoutManager = LinearLayoutManager(
                                this@FeesLoanActivity,
                                LinearLayoutManager.VERTICAL,
                                false
                        )
                        findViewById<RecyclerView>(R.id.dataList).adapter = adapter
                    } else {
                        findViewById<TextView>(R.id.noDataAvailable).visibility =
                                View.VISIBLE
                        findViewById<RelativeLayout>(R.id.loanView).visibility =
                                View.GONE
                        findViewById<CardView>(R.id.feeDetailsView).visibility = View.GONE
                    }
                    setProgressBarIndeterminateVisibility(false)
                }

                override fun onError(msg: String?, forUserId: Long) {
                    findViewById<ProgressView>(R.id.progressView).visibility = View.GONE
                    findViewById<ProgressView>(R.id.progressView).stop()
                    setProgressBarIndeterminateVisibility(false)
                }
            }
            // The fetch runs asynchronously, so the listener above, not this method, decides what
            // is shown. Its onError only stops the progress view and leaves the previous content
            // on screen.
            TaskExecutor.execute(
                    FeesTask.FeesFetch(
                            context,
                            listener,
                            selectedChild!!.id,
                            loggedInUserId
                    )
            )
        } else {
            // Offline: show the cached fees without touching feesDataList
            val feesChild =
                UserPreferenceManager.forUser(
                        loggedInUserId,
                        context
                ).getFeesChild(selectedChild!!.id)
            // Offline, the first cached record is shown whether or not it is the current year, and
            // feesDataList stays as it was, so the year picker still uses the last online list.
            if (feesChild != null && !feesChild.isEmpty()) {
                feesData = feesChild[0]

                if (feesData!!.totalFees == 0.0) {
                    findViewById<CardView>(R.id.feeDetailsView).visibility = View.GONE
                    findViewById<TextView>(R.id.noDataAvailable).visibility = View.VISIBLE
                } else {
                    findViewById<CardView>(R.id.feeDetailsView).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.noDataAvailable).visibility = View.GONE
                }

                findViewById<TextView>(R.id.academicYear).text =
                        resources.getString(R.string.fee_payble_for_academic_year) + " " + feesData!!.academicYear!!.label
                findViewById<TextView>(R.id.amountView).text =
                        "\u20B9 " + feesData!!.totalFees

                if (feesData!!.showLoanOption!!) {
                    findViewById<RelativeLayout>(R.id.loanView).visibility =
                            View.VISIBLE
                } else {
                    findViewById<RelativeLayout>(R.id.loanView).visibility = View.GONE
                }

                groupByData(feesData!!)
                adapter = FeesLoanAdapter(feeDetails)
                findViewById<RecyclerView>(R.id.dataList).layoutManager = LinearLayoutManager(
                        context,
                        LinearLayoutManager.VERTICAL,
                        false
                )
                findViewById<RecyclerView>(R.id.dataList).adapter = adapter
            } else {
                findViewById<TextView>(R.id.noDataAvailable).visibility =
                        View.VISIBLE
                findViewById<RelativeLayout>(R.id.loanView).visibility =
                        View.GONE
                findViewById<CardView>(R.id.feeDetailsView).visibility = View.GONE
            }
        }
    }

    /**
     * Goes through every record and payment in feesNew. Where a payment matches the given one by
     * id and amount, it copies the paid state, paid date, convenience fee charges, late fee,
     * status, method and flat charge from the feesNew entry onto the given payment object. It then
     * puts that object into the record in place of the entry. Non-matching entries are kept as
     * they are. Afterwards it serialises all of feesNew into the logged-in user's preferences.
     */
    fun checkFeesAndAddInList(payment: Payment, feesNew: List<FeesData>) {
        for (i in 0 until (feesNew.size)) {
            val newCheckPayments = ArrayList<Payment>()
            for (oldPayment in feesNew[i].payments!!) {
                // Both id and amount must be equal. A payment whose amount changed on the server
                // is therefore kept as the new entry instead of the cached object.
                if (oldPayment.id == payment.id && oldPayment.amount == payment.amount) {
                    payment.isPaid = oldPayment.isPaid
                    payment.paidDate = oldPayment.paidDate
                    // A new ConvenienceFeeCharges is built field by field rather than sharing the
                    // source object. The !! means a matching entry with null charges throws here.
                    val convenienceFeeCharges = Payment.ConvenienceFeeCharges()
                    convenienceFeeCharges.creditCard = oldPayment.convenienceFeeCharges!!.creditCard
                    convenienceFeeCharges.debitCard = oldPayment.convenienceFeeCharges!!.debitCard
                    convenienceFeeCharges.netBanking = oldPayment.convenienceFeeCharges!!.netBanking
                    payment.convenienceFeeCharges = convenienceFeeCharges
                    payment.calculatedLateFee = oldPayment.calculatedLateFee
                    payment.paidStatus = oldPayment.paidStatus
                    payment.paymentMethod = oldPayment.paymentMethod
                    payment.atomPayRennoNorFlatCharge = oldPayment.atomPayRennoNorFlatCharge
                    newCheckPayments.add(payment)
                } else {
                    newCheckPayments.add(oldPayment)
                }
            }
            // Each record's payments are replaced by the rebuilt list, which has the same length
            // and order as before.
            feesNew[i].payments = newCheckPayments
        }
        val upm = UserPreferenceManager.forUser(
                loggedInUserId, this@FeesLoanActivity
        )
        val feesDataListNew = Gson().toJson(feesNew)
        upm.setFeesChild(feesDataListNew)
    }

    /**
     * Builds a single-choice dialog of academic year labels from feesDataList. Choosing an item
     * re-renders the screen for that record. Nothing happens when feesDataList is null, which is
     * the case until an online load has finished.
     */
    private fun getAcademicYear() {
        // feeDetails is emptied as soon as the dialog opens, before any year is chosen.
        feeDetails.clear()
        if (feesDataList != null) {
            val aniTypes = arrayOfNulls<String>(feesDataList!!.size)
            var iSelectedAniType = 0
            for (i in feesDataList!!.indices) {
                aniTypes[i] = feesDataList!![i].academicYear!!.label
                if (feesDataList!![i].academicYear!!.isCurrentYear) {
                    iSelectedAniType = i
                }
                // This check sits inside the loop, so an earlier choice always overrides the
                // current year. For example, with three years, the current one at index 2 and a
                // previous pick of 0, the dialog opens on 0.
                if (selectedYear != null) {
                    iSelectedAniType = selectedYear!!
                }
            }
            val builder: AlertDialog.Builder = this@FeesLoanActivity.let {
                AlertDialog.Builder(this@FeesLoanActivity)
            }
            builder.setTitle(this@FeesLoanActivity.resources.getString(R.string.select_an_academic_year))
            builder.setSingleChoiceItems(aniTypes, iSelectedAniType, object : DialogInterface.OnClickListener {
                override fun onClick(
                        di: DialogInterface,
                        i: Int
                ) {
                    if (feesDataList!![i].showLoanOption!!) {
                        findViewById<RelativeLayout>(R.id.loanView).visibility =
                                View.VISIBLE
                    } else {
                        findViewById<RelativeLayout>(R.id.loanView).visibility = View.GONE
                    }

                    if (feesDataList!![i].totalFees == 0.0) {
                        findViewById<CardView>(R.id.feeDetailsView).visibility = View.GONE
                        findViewById<TextView>(R.id.noDataAvailable).visibility =
                                View.VISIBLE
                    } else {
                        findViewById<CardView>(R.id.feeDetailsView).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.noDataAvailable).visibility = View.GONE
                    }

                    findViewById<TextView>(R.id.academicYear).text =
                            this@FeesLoanActivity.resources.getString(R.string.fee_payble_for_academic_year) + " " + feesDataList!![i].academicYear!!.label
                    findViewById<TextView>(R.id.amountView).text =
                            "\u20B9 " + feesDataList!![i].totalFees
                    // The chosen index and record are stored so the next dialog preselects this
                    // year and the loan click uses this record.
                    selectedYear = i
                    feesData = feesDataList!![i]

                    groupByData(feesDataList!![i])
                    adapter = FeesLoanAdapter(feeDetails)
                    findViewById<RecyclerView>(R.id.dataList).layoutManager =
                            LinearLayoutManager(
                                    this@FeesLoanActivity,
                                    LinearLayoutManager.VERTICAL, false
                            )
                    findViewById<RecyclerView>(R.id.dataList).adapter = adapter
                    di.dismiss()
                }
            })
            val dialog: AlertDialog? = builder.create()
            dialog?.show()
        }
    }

    /**
     * Turns a record's payments into header-and-row form. For installments "Term 1", "Term 1" and
     * "Term 2", feeDetails receives "Term 1", Fee, Fee, "Term 2", Fee. Groups follow the order in
     * which each installment first appears.
     */
    fun groupByData(feeData: FeesData) {
        val employees: MutableList<Fee> = mutableListOf<Fee>()
        for (i in 0 until feeData.payments!!.size) {
            employees.add(
                    Fee(
                            feeData.payments!![i].installment,
                            feeData.payments!![i].feeTypes!!,
                            feeData.payments!![i].amount
                    )
            )
        }
        // Group fees by installment, keeping insertion order
        val map: MutableMap<String?, MutableList<Fee>> = mutableMapOf<String?, MutableList<Fee>>()
        for (employee in employees) {
            val list = map.getOrPut(employee.installment) { mutableListOf<Fee>() }
            list.add(employee)
        }
        for (iterator in map.iterator()) {
            val id = iterator.key
            var empList = iterator.value
            // The null group gets no header string, so its Fee rows directly follow whatever group
            // came before.
            if (id != null)
                feeDetails.add(id)
            feeDetails.addAll(empList)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.menu_calendar_refresh, menu)
        // The shared calendar and refresh menu is reused, with refresh and pay hidden so that only
        // the calendar action is left for the year picker.
        menu.findItem(R.id.action_refresh).setVisible(false)
        menu.findItem(R.id.action_pay).setVisible(false)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> finish()
            R.id.action_calendar -> getAcademicYear()
        }
        // Every item is reported as handled, including unmatched ones, so those are not passed on
        // to the superclass.
        return true
    }
}
