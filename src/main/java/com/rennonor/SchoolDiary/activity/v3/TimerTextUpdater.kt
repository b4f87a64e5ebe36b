/*
 * A Runnable that reads the activity's temp count and writes it as minutes and seconds into
 * txtTicTicTime.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.widget.TextView
import com.rennonor.SchoolDiary.R

/**
 * Shows the elapsed time of the activity's timer as m:ss.
 */
class TimerTextUpdater(private val activity: CreateNoticeActivity) : Runnable {

    override fun run() {
        val min = activity.temp / 60
        val sec = activity.temp % 60
        val strSec = "$sec"

        // Single-digit seconds get a leading zero, e.g. temp 65 shows 1:05 and temp 75 shows 1:15.
        if (strSec.length == 1) {
            activity.findViewById<TextView>(R.id.txtTicTicTime).text = "$min:0$strSec"
        } else {
            activity.findViewById<TextView>(R.id.txtTicTicTime).text = "$min:$strSec"
        }
    }
}
