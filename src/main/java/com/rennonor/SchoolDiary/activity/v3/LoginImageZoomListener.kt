/*
 * On each animation frame, moves the login background image left and grows it by the animated
 * value.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.animation.ValueAnimator
import android.widget.ImageView
import com.rennonor.SchoolDiary.R

internal class LoginImageZoomListener(val loginActivity: LoginActivity) :
    ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The cast needs a float animator; DelayedStartRunnable builds it with ofFloat.
        val value = animation.animatedValue as Float
        // Shifts left by the image's own width times value, e.g. width 200 and value 0.5 gives
        // -100, scaled to 1.5x.
        loginActivity.findViewById<ImageView>(R.id.loginImage).translationX = -loginActivity.findViewById<ImageView>(R.id.loginImage).width * value
        loginActivity.findViewById<ImageView>(R.id.loginImage).scaleY = (1 + value)
        loginActivity.findViewById<ImageView>(R.id.loginImage).scaleX = (1 + value)
    }
}
