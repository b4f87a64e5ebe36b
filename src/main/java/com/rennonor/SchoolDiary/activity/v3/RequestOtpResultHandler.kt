/*
 * Applies the outcome of an OTP request to the screen owned by a RequestOtpListener. It re-enables
 * both OTP buttons and stops and hides the progress view before looking at the result. It then
 * either opens OTPActivity with the entered username or shows a toast explaining why it did not.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.OTPActivity
import com.rennonor.SchoolDiary.services.Result

internal class RequestOtpResultHandler(private val outer: RequestOtpListener, private val result: Result<*>, private val tempUsername: String) {
    fun handle() {

        // The buttons are made clickable again before the result is examined, so every outcome
        // restores them.
        outer.activity.findViewById<MaterialButton>(R.id.otpCancelButton).isClickable = true
        outer.activity.findViewById<MaterialButton>(R.id.otpSubmitButton).isClickable = true

        outer.activity.findViewById<ProgressView>(R.id.otpProgressView).stop()
        outer.activity.findViewById<ProgressView>(R.id.otpProgressView).visibility = View.GONE

        if (result is Result.Ok) {
            // An Ok value of 1 opens OTPActivity, and the entered username is passed under the
            // mobile_number extra.
            if ((result.value as Number).toInt() == 1) {
                val intent = Intent(outer.activity, OTPActivity::class.java)
                intent.putExtra("mobile_number", tempUsername)
                outer.activity.startActivity(intent)
            } else {
                // Any other Ok value picks the not-registered message according to whether the
                // listener treats the input as a mobile number or an email.
                Toast.makeText(outer.activity, outer.activity.resources.getString(if (outer.isMobile) R.string.this_mobile_number_is_not_registered else R.string.this_email_id_is_not_registered), Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(outer.activity, "Oops! Something went wrong. Make sure you have an active internet connection and try again later.", Toast.LENGTH_LONG).show()
        }
    }
}
