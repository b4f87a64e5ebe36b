/*
 * Starts the logo reveal and, beside it, a 400 ms animator from 0 to 0.1 that drives
 * LoginImageZoomListener. At the end the background is shifted left by a tenth of its width and
 * scaled to 1.1x.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.animation.ValueAnimator

/**
 * Runs 400 ms after the splash starts: reveals the logo and zooms the background image in.
 */
internal class DelayedStartRunnable(private val outer: OnCreateRunnable) : Runnable {
    override fun run() {
        LogoRevealRunnable(outer.activity).run()
        ValueAnimator.ofFloat(0f, 0.1f).apply {
            duration = 400L
            addUpdateListener(LoginImageZoomListener(outer.activity))
        }.start()
    }
}
