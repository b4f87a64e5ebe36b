/*
 * Shows a bottom-sheet receipt for one payment: amount, status icon and label, date, transaction
 * id, child name, an optional suggested action and a letter avatar. For store payments with an
 * order id, it asks TransactionHistoryDetailedViewModel for the child's orders and shows a "view
 * more" button once they arrive. Tapping the button finds the order whose id matches the payment
 * and opens OrderDetailsActivity with it. The three properties read and write the fragment's
 * arguments bundle, so that bundle must exist before any of them is touched.
 */
package com.rennonor.SchoolDiary.dialogs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.store.OrderDetailsActivity
import com.rennonor.SchoolDiary.pojo.MyOrders
import com.rennonor.SchoolDiary.pojo.PaymentHistory
import com.rennonor.SchoolDiary.util.BitmapUtils
import com.rennonor.SchoolDiary.util.DateUtils
import com.rennonor.SchoolDiary.util.IOUtils
import com.rennonor.SchoolDiary.viewmodels.TransactionHistoryDetailedViewModel
import java.io.Serializable
import java.text.SimpleDateFormat

/**
 * Shows the receipt for a single transaction. The caller sets isStore, transactionDetails and
 * loggedInUserId before the sheet is shown. They are kept in the arguments from newInstance, so a
 * recreated sheet still has them.
 */
class TransactionHistoryBottomSheet : BottomSheetDialogFragment(){

    /**
     * Reading a key that was never set gives false here, 0 for loggedInUserId and null for
     * transactionDetails; a null value then fails the first !! in onViewCreated.
     */
    var isStore: Boolean
        get() = arguments!!.getBoolean("is_store")
        set(value) = arguments!!.putBoolean("is_store", value)
    var transactionDetails: PaymentHistory?
        get() = arguments!!.getSerializable("transaction_details") as PaymentHistory?
        set(value) = arguments!!.putSerializable("transaction_details", value)
    var loggedInUserId: Long
        get() = arguments!!.getLong("logged_in_user_id")
        set(value) = arguments!!.putLong("logged_in_user_id", value)

    companion object {
        // Creates the empty arguments bundle the property setters write into; the properties throw
        // on a sheet built any other way.
        fun newInstance(itemCount: Int): TransactionHistoryBottomSheet {
            val fragment = TransactionHistoryBottomSheet()
            val args = Bundle()
            args.putInt("item_count", itemCount)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.transaction_history_bottomsheet_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Any exception during setup, such as a missing transaction, is printed and the remaining
        // steps are skipped, so the sheet may show only part of its fields.
        try{
        val currency=requireView().findViewById<TextView>(R.id.amount)
        val text=  IOUtils.getFormatedAmount(context,transactionDetails!!.amount,loggedInUserId)

        currency.text=text
        // Status matching is exact and case-sensitive; any other value, "paid" included, leaves
        // the icon and the amountDeatils text as the layout defines them.
        if(transactionDetails!!.status=="Paid"){
            requireView().findViewById<ImageView>(R.id.successImage).setImageResource(R.drawable.success_tik)
            requireView().findViewById<TextView>(R.id.amountDeatils).text=resources.getString(R.string.paid)+" "+text
        }
        else if(transactionDetails!!.status=="Failed"){
            requireView().findViewById<ImageView>(R.id.successImage).setImageResource(R.drawable.failed)
            requireView().findViewById<TextView>(R.id.amountDeatils).text=resources.getString(R.string.failed)+" "+text

        }
        else if(transactionDetails!!.status=="Pending"){
            requireView().findViewById<ImageView>(R.id.successImage).setImageResource(R.drawable.pending)
            requireView().findViewById<TextView>(R.id.amountDeatils).text=resources.getString(R.string.pending)+" "+text

        }
        // Scoped to this fragment, so the loaded orders and errors belong only to this sheet.
        val model = ViewModelProviders.of(this).get(TransactionHistoryDetailedViewModel::class.java)

        if(isStore){
            // An orderId of 0 means the payment has no order to show, so the button is hidden and
            // nothing is loaded.
            if(transactionDetails!!.orderId != 0L){
                model.loadAllMyOrder(loggedInUserId,transactionDetails!!.childId)
            }else{
                requireView().findViewById<Button>(R.id.viewMore).visibility=View.GONE           }
        }else{
            requireView().findViewById<Button>(R.id.viewMore).visibility=View.GONE
        }

        // The stored date is parsed, then shown with this pattern in the device's default time
        // zone, for example 5 March 2021 at 14:07:09 becomes "05-03-2021 14:07:09".
        requireView().findViewById<TextView>(R.id.dateAndTime).text= SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(DateUtils.getDateFromString(transactionDetails!!.date))
        requireView().findViewById<TextView>(R.id.transactionId).text= transactionDetails!!.transactionId.toString()
        requireView().findViewById<TextView>(R.id.childName).text=transactionDetails!!.childName
        // A null or empty suggestion hides both the value and its caption, not just the empty
        // text.
        if(!transactionDetails?.suggestedAction.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.suggestedAction).text=transactionDetails?.suggestedAction
        }
        else
        {
            requireView().findViewById<TextView>(R.id.suggestedAction).visibility=View.GONE
            requireView().findViewById<TextView>(R.id.suggestedActionText).visibility=View.GONE
        }
        requireView().findViewById<ImageView>(R.id.childImage).setImageBitmap(BitmapUtils.getRoundedCornerBitmap(
            BitmapUtils.drawTextToBitmap(context, IOUtils.getShortName(transactionDetails!!.childName), 0),200))

        // Null errors are ignored; each non-null message is shown as a short toast.
        model.errors.observe(this, Observer {
            if(it != null){
                Toast.makeText(context,it,Toast.LENGTH_SHORT).show()
            }
        })

            // Captured by both lambdas below: the observer fills it in and the click handler reads
            // whatever list arrived most recently.
            var myorders:ArrayList<MyOrders>?=null

            // Every emission replaces the list and shows the button again, even if it was hidden
            // above.
            model.myAllOrders.observe(this, Observer {
                myorders=it
                requireView().findViewById<Button>(R.id.viewMore).visibility=View.VISIBLE
            })
            requireView().findViewById<Button>(R.id.viewMore).setOnClickListener {
                // A tap before the list arrives, or on an empty list, shows the generic error
                // toast.
                if(myorders==null || myorders!!.size==0){
                    Toast.makeText(context,resources.getString(R.string.oops_something_went_wrong_please_try_again_later),Toast.LENGTH_LONG).show()
                }else{
                    var orders:MyOrders?=null
                  // Linear search; the first order whose orderId matches the payment wins, and
                  // later duplicates are ignored.
                  for(item in myorders!!){
                      if(item.orderId==transactionDetails!!.orderId){
                         orders=item
                          break
                      }
                  }
                    if(orders==null){
                        Toast.makeText(context,resources.getString(R.string.oops_something_went_wrong_please_try_again_later),Toast.LENGTH_LONG).show()
                    }
                    else{
                        loadData(orders!!)
                    }
                }
            }

        }catch (e:Exception){e.printStackTrace()}

    }

    /**
     * Opens the order details with the matched order and the payment's child id as extras;
     * CLEAR_TOP with SINGLE_TOP reuses an existing OrderDetailsActivity on the task instead of
     * stacking a new one.
     */
    private fun loadData(order:MyOrders){
        val intent=Intent(context, OrderDetailsActivity::class.java)

        // Scene transitions need API 21, so older devices get the same intent without the
        // animation.
        if(android.os.Build.VERSION.SDK_INT>=21) {
            val pair1 = androidx.core.util.Pair.create(requireView().findViewById<TextView>(R.id.amount) as View, "orderAmount")
            // Both shared-element names are bound to the same amount view, so the target screen
            // can animate either of its two views from it.
            val pair2 = androidx.core.util.Pair.create(requireView().findViewById<TextView>(R.id.amount) as View, "orderTotalText")
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

            // The cast throws if the host activity is not an AppCompatActivity.
            val compat = ActivityOptionsCompat.makeSceneTransitionAnimation(activity as AppCompatActivity, pair1, pair2)
            intent.putExtra("tag_ids", order as Serializable)
            intent.putExtra("CHILDID", transactionDetails!!.childId)

            startActivity(intent, compat.toBundle())
        }else{
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("tag_ids",order as Serializable)
            intent.putExtra("CHILDID",transactionDetails!!.childId)
            startActivity(intent)
        }
    }

}
