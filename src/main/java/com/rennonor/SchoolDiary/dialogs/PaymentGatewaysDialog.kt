/*
 * Shows a bottom sheet that fetches the payment gateways open to the logged-in user, either for
 * fee payment or for one store order, and passes the chosen gateway back to a listener. The
 * factory methods put the mode, and the order id for store payments, into the arguments.
 * onViewCreated reads them and starts loadGateways in the fragment's own scope on the main
 * dispatcher. The filtered result is handed straight on when one gateway remains, listed when
 * several remain, or reported with a toast. onAttach takes the listener from the parent fragment
 * or the host context, and onDetach cancels pending loads and drops it.
 */
package com.rennonor.SchoolDiary.dialogs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.pojo.UserResponse
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.tasks.IEcommerceStoreTask

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Acts as its own CoroutineScope, so loads launched here run on the main thread and can be
 * cancelled together through sJob.
 */
class PaymentGatewaysDialog : BottomSheetDialogFragment(), CoroutineScope {

    enum class Type { FEES, STORE }

    interface Listener {
        fun onPaymentGatewayRowClicked(gateway: UserResponse.PaymentGatewaysV2)
    }

    companion object {
        /**
         * Store mode needs the order id, because loadGateways reads "order_id" from the arguments
         * with a non-null assertion.
         */
        fun newInstanceForStorePayment(orderId: Long): PaymentGatewaysDialog {
            return PaymentGatewaysDialog().apply {
                val args = Bundle().apply {
                    putSerializable("type", Type.STORE)
                    putLong("order_id", orderId)
                }
                arguments = args
            }
        }

        /**
         * Fee mode carries no order id; loadGateways then requests fee gateways with a fixed
         * second argument of 0.
         */
        fun newInstanceForFeePayment(): PaymentGatewaysDialog {
            return PaymentGatewaysDialog().apply {
                val args = Bundle().apply {
                    putSerializable("type", Type.FEES)
                }
                arguments = args
            }
        }
    }

    /**
     * Set in onAttach and cleared in onDetach; while it is null, a chosen gateway goes nowhere but
     * the dialog still dismisses.
     */
    var mListener: Listener? = null

    /**
     * Filled from the arguments in onViewCreated before loadGateways reads it, so the dialog has
     * to be created through one of the factories.
     */
    private lateinit var type: Type

    /**
     * A SupervisorJob keeps one failed child from cancelling the scope; onDetach cancels only its
     * children, so the scope can launch again.
     */
    val sJob: Job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob

    /**
     * Resolved on first use from the application's dependency component, so no lookup happens
     * until a load runs.
     */
    private val storeTask: IEcommerceStoreTask by lazy {
        (AppRennonor.getAppContext() as AppRennonor).dataTasksComponent.ecommerceStoreTask
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.payment_gateways_dialog, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        arguments?.let {
            type = it.getSerializable("type") as Type
        }

        loadGateways()
    }

    /**
     * The progress view is shown before the suspending call and hidden after it returns, and the
     * outcome decides whether the sheet stays open.
     */
    private fun loadGateways() = launch {
        val progressView = requireView().findViewById<ProgressView>(R.id.progressView)
        progressView.start()
        progressView.visibility = View.VISIBLE

        // Fee requests pass 0 as the second argument, and store requests pass 1 together with the
        // order id.
        val result = if (type == Type.FEES) {
            storeTask.getPaymentGatewaysForFees(AppRennonor.getLoggedInUserId(), 0)
        } else {
            storeTask.getPaymentGateways(
                    AppRennonor.getLoggedInUserId(),
                    1,
                    arguments!!.getLong("order_id")
            )
        }

        // Returns early only when the job is cancelled and the progress view can no longer be
        // found.
        if (sJob.isCancelled && (requireView().findViewById<ProgressView>(R.id.progressView)==null)) return@launch

        progressView.stop()
        progressView.visibility = View.GONE

        when (result) {
            is Result.Ok -> {
                // Known gateways are always usable; any other one needs both a return URL and a web URL
                val paymentGateways = result.value.filter {  v ->
                    if (!v.paymentGateway.equals("Citrus", ignoreCase = true) &&
                            !v.paymentGateway.equals("ATOM", ignoreCase = true) &&
                            !v.paymentGateway.equals("RazorPay", ignoreCase = true) &&
                            !v.paymentGateway.equals("PayPhi", ignoreCase = true) &&
                            !v.paymentGateway.equals("DirectPayOnline", ignoreCase = true)) {
                        // For example, a gateway named "Other" that has a webUrl but a blank
                        // returnUrl is dropped here; a gateway named "razorpay" passes, since the
                        // comparison ignores case.
                        if (v.returnUrl.isNullOrBlank()) return@filter false

                        if (v.webUrl.isNullOrBlank()) return@filter false
                    }
                    true
                }

                when {
                    // With exactly one usable gateway, the user is not asked: it goes to the
                    // listener and the sheet closes before any list is shown.
                    paymentGateways.size == 1 -> {
                        mListener?.onPaymentGatewayRowClicked(paymentGateways[0])
                        dismiss()
                    }
                    // With two or more gateways the list is filled, and each row click is handled
                    // by PaymentGatewayRowAdapter.
                    paymentGateways.size > 1 -> {
                        requireView().findViewById<TextView>(R.id.title).text = "Select any payment gateway"
                        requireView().findViewById<RecyclerView>(R.id.list).apply {
                            layoutManager = LinearLayoutManager(this@PaymentGatewaysDialog.context)
                            adapter = PaymentGatewayRowAdapter(paymentGateways)
                        }
                    }
                    else -> {
                        // Reached when the filter leaves nothing, including when the server
                        // returned an empty list.
                        Toast.makeText(context, "Oops! No payment gateway is available.", Toast.LENGTH_LONG).show()
                        dismiss()
                    }
                }
            }
            else -> {
                // Any result other than Ok closes the sheet with a generic error message.
                Toast.makeText(context, R.string.oops_something_went_wrong_please_try_again_later, Toast.LENGTH_SHORT).show()
                dismiss()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The parent fragment wins over the host context when both implement Listener.
        val parent = parentFragment
        if (parent != null && parent is Listener) {
            mListener = parent
        } else if (context is Listener) {
            mListener = context
        }
    }

    override fun onDetach() {
        // Cancels a running load, so it does not touch views or the listener after detaching.
        sJob.cancelChildren()
        mListener = null
        super.onDetach()
    }

    /**
     * Looks up its three views once at creation, so binding only has to set values.
     */
    inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.payment_gateways_dialog_item, parent, false)) {
        internal val paymentGatewayImg: ImageView = itemView.findViewById(R.id.paymentGatewayImg)
        internal val paymentGatewayName: TextView = itemView.findViewById(R.id.tvPaymentGatewayName)
        internal val rootLayout = itemView.findViewById<LinearLayout>(R.id.rootLayout)
    }

    inner class PaymentGatewayRowAdapter(val dataSource: List<UserResponse.PaymentGatewaysV2>) : RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val viewHolder = ViewHolder(LayoutInflater.from(parent.context), parent)
            // Attached once per holder and reads adapterPosition at click time, so it follows
            // whatever row the holder is currently bound to.
            viewHolder.rootLayout.setOnClickListener {
                mListener?.onPaymentGatewayRowClicked(dataSource[viewHolder.adapterPosition])
                dismiss()
            }
            return viewHolder
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val entry = dataSource[position]
            holder.paymentGatewayName.text = entry.paymentGateway

            // Glide loads the local drawable chosen by getGatewayLogo into the row's image.
            Glide.with(holder.paymentGatewayImg.context)
                    .load(getGatewayLogo(entry))
                    .into(holder.paymentGatewayImg)
        }

        override fun getItemCount(): Int {
            return dataSource.size
        }

        /**
         * Matches the same five names as the filter, ignoring case, so "RAZORPAY" maps to
         * razorpay_logo; any other name gets the placeholder image.
         */
        private fun getGatewayLogo(paymentGateway: UserResponse.PaymentGatewaysV2):Int{
            return when {
                paymentGateway.paymentGateway.equals("Citrus", ignoreCase = true) -> R.drawable.citruslogo
                paymentGateway.paymentGateway.equals("ATOM", ignoreCase = true) -> R.drawable.atomlogo
                paymentGateway.paymentGateway.equals("RazorPay", ignoreCase = true) -> R.drawable.razorpay_logo
                paymentGateway.paymentGateway.equals("PayPhi", ignoreCase = true) -> R.drawable.pay_phi
                paymentGateway.paymentGateway.equals("DirectPayOnline", ignoreCase = true) -> R.drawable.direct_pay_online
                else -> R.drawable.gateway_dummy_image
            }
        }
    }
}
