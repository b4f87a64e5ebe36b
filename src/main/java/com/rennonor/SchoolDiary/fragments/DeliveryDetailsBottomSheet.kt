/*
 * Builds the sheet's rows in code from the challans it was given, numbering them from 1 in list
 * order. Each row sums up the challan's status and the total quantity of its SKUs. A tap starts
 * DeliveryChallanDetailsActivity with the child, the matching order and the challan, then closes
 * the sheet.
 */
package com.rennonor.SchoolDiary.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.store.DeliveryChallanDetailsActivity
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.MyOrders
import com.rennonor.SchoolDiary.pojo.StoreDeliveryChallan

/**
 * Lists the delivery challans of one order, one row each with its status and item count. A row
 * opens that challan's details with the order it belongs to.
 */
class DeliveryDetailsBottomSheet(
    private val mContext: Context,
    private val challans: List<StoreDeliveryChallan>,
    private val myOrdersList: List<MyOrders>,
    private val orderId: Long,
    private val child: Child
) : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.delivery_details_bottom_sheet, container, false)
        val list = view.findViewById<LinearLayout>(R.id.challanList)
        // The order is found by orderId in the list given. With no match, null is put in the
        // intent.
        val order = myOrdersList.firstOrNull { it.orderId == orderId }
        challans.forEachIndexed { index, challan ->
            val row = inflater.inflate(android.R.layout.simple_list_item_2, list, false)
            // Titles follow list position, so the third challan gets 3.
            row.findViewById<TextView>(android.R.id.text1).text = mContext.getString(R.string.delivery_challan_title, index + 1)
            // Any status other than "delivered", in any letter case, shows as not delivered.
            val status = if (challan.status.equals("delivered", true)) R.string.delivered else R.string.not_delivered
            row.findViewById<TextView>(android.R.id.text2).text =
                mContext.getString(R.string.delivery_challan_summary, mContext.getString(status), challan.skus.sumOf { it.quantity })
            row.setOnClickListener {
                val intent = Intent(mContext, DeliveryChallanDetailsActivity::class.java)
                intent.putExtra("child_details", child)
                // The extras go under these keys: the order as "tag_ids" and the challan as
                // "WhichScreen".
                intent.putExtra("tag_ids", order)
                intent.putExtra("WhichScreen", challan)
                startActivity(intent)
                dismiss()
            }
            list.addView(row)
        }
        return view
    }
}
