package com.rennonor.SchoolDiary.adapter

import android.widget.RatingBar

import com.rennonor.SchoolDiary.pojo.DaycareRating

/**
 * Writes the stars set on a pending-rating row into that row's rating, in whole stars.
 */
class RatingChangeListener(
    val holder: DaycarePendingRatingsAdapter.PendingRatingsViewHolder,
    val rating: DaycareRating
) : RatingBar.OnRatingBarChangeListener {

    override fun onRatingChanged(ratingBar: RatingBar?, value: Float, fromUser: Boolean) {
        rating.rating = value.toInt()
    }
}
