/*
 * Counts down the overall time of a QuestionnaireActivity and writes hh:mm:ss into timeCountDown
 * on each tick. The text is white while at least a minute remains and turns red in the last
 * minute. When the time runs out, it posts the activity adapter's data source as the final entry.
 */
package com.rennonor.SchoolDiary.activity

import android.graphics.Color
import android.os.CountDownTimer
import android.widget.TextView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import java.util.concurrent.TimeUnit

class StartTimer(private val activity: QuestionnaireActivity, private val diffInMillSec : Long, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {

        val hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(hours)

        val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
        // Red is set only while some seconds remain in the last minute. For example, 59,500 ms
        // shows 00:00:59 in red and 61,000 ms shows 00:01:01 in white. At 00:00:00 the color is
        // left as it was.
        if (minutes <= 0 && hours <= 0) {
            if (seconds > 0 && minutes == 0L && hours == 0L) {
                activity.findViewById<TextView>(R.id.timeCountDown).setTextColor(Color.RED)
            }
        } else {
            activity.findViewById<TextView>(R.id.timeCountDown).setTextColor(Color.WHITE)
        }
        activity.findViewById<TextView>(R.id.timeCountDown).text = String.format("%02d:%02d:%02d", hours, minutes, seconds)

    }

    override fun onFinish() {
        activity.viewModel
            .postEntry(AppRennonor.getLoggedInUserId(), activity.questionsViewAdapter.dataSource, activity.childId, true)

    }

}
