/*
 * Lists payment history rows showing the child name, formatted amount, date, status and a rounded
 * avatar drawn from the child's short name. A row click passes the PaymentHistory at the clicked
 * position to onItemClick. updateData swaps the contents in place and lets DiffUtil work out which
 * rows changed. It matches rows by transactionId and compares their contents with equals.
 */
package com.rennonor.SchoolDiary.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.pojo.PaymentHistory
import com.rennonor.SchoolDiary.util.BitmapUtils
import com.rennonor.SchoolDiary.util.DateUtils
import com.rennonor.SchoolDiary.util.IOUtils

import java.text.SimpleDateFormat
import java.util.Collections

/**
 * data is the caller's own list object, so the clear and refill in updateData also change the list
 * the caller passed in.
 */
class TransactionHistoryAdapter(var context: Context, var data:ArrayList<PaymentHistory>, var forUserId: Long):RecyclerView.Adapter<TransactionHistoryAdapter.PaymentHistoryViewHolder>() {


    val colors = arrayListOf("#2196f3","#ab003c","#b28704","#009688","#2c387e")

    /**
     * Shuffled once per adapter instance, so each new adapter gets its own color order.
     */
    init {
        Collections.shuffle(colors)
    }

    var onItemClick: ((PaymentHistory)-> Unit)? = null

    inner class PaymentHistoryViewHolder(view:View):RecyclerView.ViewHolder(view),View.OnClickListener{

        val image: ImageView = view.findViewById(R.id.imgProfile)
        val name: TextView = view.findViewById(R.id.name)
        val dateAndTime: TextView = view.findViewById(R.id.dateAndTime)
        val status: TextView = view.findViewById(R.id.status)
        val amount: TextView = view.findViewById(R.id.amount)

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            val position = adapterPosition
            // Skips clicks on a row that has no bound position, such as one being removed during
            // an animation.
            if (position != RecyclerView.NO_POSITION) onItemClick?.invoke(data[position])
        }

    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PaymentHistoryViewHolder {

        return PaymentHistoryViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.transaction_history_adapter,parent,false))
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: PaymentHistoryViewHolder, position: Int) {
        holder.name.text = data[position].childName
        holder.amount.text = IOUtils.getFormatedAmount(context,data[position].amount,forUserId)
        // DateUtils parses the stored date string, and a new formatter per bind prints it as
        // day-month-year with 24-hour time.
        holder.dateAndTime.text = SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(DateUtils.getDateFromString(data[position].date))
        holder.status.text = data[position].status
        holder.status.text = data[position].status
        // The text bitmap also receives the row position; the result is then rounded with radius
        // 200.
        holder.image.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(BitmapUtils.drawTextToBitmap(context,IOUtils.getShortName(data[position].childName),position),200))
    }

    fun updateData(newData:ArrayList<PaymentHistory>){
        // The diff must be computed before clear(), because the callback's old list is this same
        // data object; clearing first would make the old list empty.
        val diffResult = DiffUtil.calculateDiff(DiffCallBack(this.data,newData))
        data.clear()
        data.addAll(newData)
        // Dispatched after the swap so the notifications match the new contents and size.
        diffResult.dispatchUpdatesTo(this)
    }


    inner class DiffCallBack(
        private var oldList:ArrayList<PaymentHistory>,
        private var newList:ArrayList<PaymentHistory>
    ):DiffUtil.Callback(){
        /**
         * Row identity is the transactionId; areContentsTheSame then decides via equals whether a
         * matched row must rebind.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldList[oldItemPosition].transactionId == newList[newItemPosition].transactionId

        override fun getOldListSize(): Int = oldList.size

        override fun getNewListSize(): Int = newList.size

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldList[oldItemPosition].equals(newList[newItemPosition])
    }
}
