/*
 * Pinch zoom between 1x and 4x, plus one-finger panning while zoomed. Every touch event goes to
 * the scale detector first. When a pinch starts at 1x, the current fitted image matrix is copied
 * into zoomMatrix and the view switches to MATRIX scaling. From then on, both pinching and panning
 * change zoomMatrix and assign it back as the image matrix. Coming back to 1x restores the scale
 * type read at construction, which fits the image again and drops any pan.
 */
package com.rennonor.SchoolDiary.view

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * Image view zoomed by pinching (up to 4x) and panned by dragging while zoomed. The listener hears
 * when a touch starts and ends.
 */
class TouchImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    interface TouchImageViewListener {
        fun onTouchUpdate(isTouching: Boolean)
    }

    var touchListener: TouchImageViewListener? = null
    private val zoomMatrix = Matrix()
    private var zoom = 1f
    private var lastX = 0f
    private var lastY = 0f
    /**
     * Property initializers run after the superclass constructor has applied the XML attributes,
     * so this holds the scale type set in the layout.
     */
    private val initialScaleType = scaleType

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            if (zoom == 1f) {
                zoomMatrix.set(imageMatrix)
                scaleType = ScaleType.MATRIX
            }
            // The new total zoom is clamped, and the matrix is scaled by the ratio. At zoom 3, a
            // pinch factor of 1.5 gives 4.5, which is clamped to 4, so the factor is 4/3. At zoom
            // 1.2, a factor of 0.5 gives 0.6, which is clamped to 1, so the factor is 1/1.2.
            val factor = (zoom * detector.scaleFactor).coerceIn(1f, 4f) / zoom
            zoom *= factor
            zoomMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
            // Shrinking to 1x or below snaps zoom to exactly 1, so the zoom == 1f checks match
            // again.
            if (zoom <= 1f) {
                zoom = 1f
                scaleType = initialScaleType
            } else {
                imageMatrix = zoomMatrix
            }
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchListener?.onTouchUpdate(true)
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                // Panning is skipped at 1x and during a pinch. lastX and lastY still update, so
                // the next pan step starts from here instead of jumping.
                if (zoom > 1f && !scaleDetector.isInProgress) {
                    zoomMatrix.postTranslate(event.x - lastX, event.y - lastY)
                    imageMatrix = zoomMatrix
                }
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touchListener?.onTouchUpdate(false)
                // Only a release at 1x counts as a click, so ending a pan while zoomed does not
                // click.
                if (event.actionMasked == MotionEvent.ACTION_UP && zoom == 1f) performClick()
            }
        }
        return true
    }
}
