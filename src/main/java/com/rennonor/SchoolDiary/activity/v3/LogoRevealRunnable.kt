/*
 * Reveals the logo card with a circular reveal while sliding it to its laid-out position and
 * fading it in, from whatever offset and alpha it had.
 */
package com.rennonor.SchoolDiary.activity.v3

import androidx.cardview.widget.CardView
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.createCircularReveal

internal class LogoRevealRunnable(val loginActivity: LoginActivity) : Runnable {
    override fun run() {
        // The reveal and the slide/fade both take 400 ms, so the card ends at translationY 0,
        // fully opaque.
        loginActivity.findViewById<CardView>(R.id.logoImageCard).createCircularReveal(null, 400L)
        loginActivity.findViewById<CardView>(R.id.logoImageCard).animate()
            .translationY(0f).alpha(1f).setDuration(400L).start()
    }
}
