/*
 * Per-row listener that copies each change of the star bar into that row's DaycareRating.
 */
package com.rennonor.SchoolDiary.adapter

import android.widget.RatingBar

import com.rennonor.SchoolDiary.pojo.DaycareRating

/**
 * Writes the bar's value into the rating shown in that row; the list screen posts the ratings later.
 */
class RatingChangeListener(
    private val holder: DaycarePendingRatingsAdapter.PendingRatingsViewHolder,
    private val rating: DaycareRating
) : RatingBar.OnRatingBarChangeListener {

    override fun onRatingChanged(ratingBar: RatingBar?, value: Float, fromUser: Boolean) {
        // Reads the holder's bar rather than value, then truncates: 3.5 stars is stored as 3.
        rating.rating = holder.ratingBar.rating.toInt()
    }
}
