/*
 * Counts down the time allowed for one question of a QuestionnaireActivity and writes the time
 * left as hh:mm:ss into tvQuestionTimer on each tick. When time runs out it compares the current
 * question's id with the last question's id. If they differ, it asks the activity to show the
 * question at the next index; otherwise it hides the next button and posts the entry with the
 * final flag set.
 */
package com.rennonor.SchoolDiary.activity

import android.graphics.Color
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.services.models.QuestionnaireResponse
import java.util.concurrent.TimeUnit

class QuestionTimer(private val activity: QuestionnaireActivity, private val questionnaire: QuestionnaireResponse, private val questionNumberCount : Int, private val duration: Long, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {

        val hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
        // Minutes left after whole hours are removed, and seconds left after whole minutes:
        // 3,725,000 ms gives 1 h, 62 − 60 = 2 min and 3725 − 3720 = 5 s, shown as 01:02:05.
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(hours)

        val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
        activity.findViewById<TextView>(R.id.tvQuestionTimer).setTextColor(Color.RED)
        activity.findViewById<TextView>(R.id.tvQuestionTimer).text = "Time Left for this question: " + String.format("%02d:%02d:%02d", hours, minutes, seconds)

    }

    override fun onFinish() {
        // An index outside the question list throws inside get, and the exception is only printed,
        // so nothing advances or submits.
        try {
            if (questionnaire.questions?.get(questionnaire.questions.size - 1)?.id != questionnaire.questions?.get(questionNumberCount)?.id) {
                activity.showOneByOneQuestions(questionnaire, questionNumberCount + 1)
            } else {
                if (questionnaire.questions?.get(questionnaire.questions.size - 1)?.id == questionnaire.questions?.get(questionNumberCount)?.id) {
                    activity.nextButton.visibility = View.GONE
                    activity.viewModel
                        .postEntry(AppRennonor.getLoggedInUserId(), activity.dataSource, activity.childId,true)

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
