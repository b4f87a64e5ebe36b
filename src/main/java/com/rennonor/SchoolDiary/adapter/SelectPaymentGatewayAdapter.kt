/*
 * Fills a BaseAdapter list with payment gateways. Each row shows the gateway name from
 * paymentGatewayList and an image resource id taken from list at the same position. The two lists
 * are matched only by index, and the row count comes from paymentGatewayList alone, so list needs
 * at least that many entries.
 */
package com.rennonor.SchoolDiary.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.pojo.UserResponse
import com.rennonor.SchoolDiary.util.FontUtils

class SelectPaymentGatewayAdapter(
    private val context: Context, private val paymentGatewayList: ArrayList<UserResponse.PaymentGatewaysV2>,
    private val list: ArrayList<Int>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled convertView is reused when one is given, and a new row is inflated only
        // otherwise. The child views are still looked up on every call because nothing caches
        // them.
        var item = convertView
        if (item == null) {
            val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            item = layoutInflater.inflate(R.layout.select_payment_gateway_adapter, parent, false)
        }
        val tvPaymentGatewayName = item!!.findViewById<View>(com.rennonor.npsdiary.R.id.tvPaymentGatewayName) as TextView
        val imgIcon = item.findViewById<View>(com.rennonor.npsdiary.R.id.paymentGatewayImg) as ImageView

        FontUtils.setFont(context, tvPaymentGatewayName, FontUtils.MYRIADPRO_SEMIBOLD, FontUtils.FONT_SIZE_LARGE)
        tvPaymentGatewayName.text = paymentGatewayList[position].paymentGateway

        imgIcon.setImageResource(list[position])

        return item
    }

    /**
     * Returns the gateway record for a position, so the selected row can be mapped back to its
     * gateway data.
     */
    override fun getItem(position: Int): UserResponse.PaymentGatewaysV2 {
  return paymentGatewayList[position]
    }

    override fun getItemId(position: Int): Long {
     return 0
    }

    override fun getCount(): Int {
    return paymentGatewayList.size
    }
}
