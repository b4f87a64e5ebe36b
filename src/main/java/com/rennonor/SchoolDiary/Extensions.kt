/*
 * Small extension helpers for copying collections, converting dp to pixels, round-tripping JSON
 * with Gson, revealing a view with a circular animation, choosing between two values by a boolean,
 * copying a stream into a file and falling back on null. Each function stands alone, and none
 * keeps shared state.
 */
package com.rennonor.SchoolDiary

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewAnimationUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlin.math.hypot

inline fun <reified T> Collection<T>.toArrayList(): ArrayList<T> = ArrayList(this)

/**
 * Converts density-independent pixels using the screen's display metrics and truncates the result;
 * 10 dp at density 2.625 gives 26.25, which is returned as 26.
 */
infix fun Context.dpToPixels(value: Int): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value.toFloat(),
        this.resources.displayMetrics
    ).toInt()
}

fun Any.toJson(): String {
    return Gson().toJson(this)
}

/**
 * The anonymous TypeToken subclass keeps the reified type's generic arguments, so a target such as
 * List<UserResponse> is parsed with its element type.
 */
inline fun <reified T> String.fromJson(): T {
    return Gson().fromJson<T>(this, object : TypeToken<T>() {}.type)
}

fun View.createCircularReveal(startDelay: Long? = null, duration: Long? = null) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        visibility = View.VISIBLE
        return
    }
    // Posting waits until the view has been laid out, so width and height are measured. The radius
    // reaches the corners: a 200x100 view gives centre (100, 50) and a radius of about 111.8.
    post {
        val cx = width / 2
        val cy = height / 2
        val finalRadius = hypot(cx.toDouble(), cy.toDouble()).toFloat()
        val anim = ViewAnimationUtils.createCircularReveal(
            this,
            cx,
            cy,
            0f,
            finalRadius
        )
        if (startDelay != null)
            anim.startDelay = startDelay
        if (duration != null)
            anim.duration = duration
        anim.addListener(object : AnimatorListenerAdapter() {
            // The view is made visible only when the animation starts, so it keeps its earlier
            // visibility during any start delay.
            override fun onAnimationStart(animation: Animator?) {
                this@createCircularReveal.visibility = View.VISIBLE
            }
        })
        anim.start()
    }
}

/**
 * Both values are evaluated before the call, unlike the branches of an if expression.
 */
inline fun <T> Boolean.ifElse(trueValue: T, falseValue: T): T {
    if (this) return trueValue else return falseValue
}



/**
 * Copy all the bytes from an [InputStream] to a [File], closing both streams.
 */
@Throws(IOException::class)
fun InputStream.copyToFile(outputFile: File) {
    use { input ->
        outputFile.outputStream().use { fileOut ->
            val buffer = ByteArray(4096)
            while (true) {
                val read = input.read(buffer)
                // A negative count marks the end of the stream. A read of zero bytes writes
                // nothing and loops again.
                if (read < 0) {
                    fileOut.flush()
                    break
                }
                fileOut.write(buffer, 0, read)
            }
        }
    }
}

fun <T> Any?.valueOrDefault(defaultValue: T) = if (this == null) defaultValue else this as T
