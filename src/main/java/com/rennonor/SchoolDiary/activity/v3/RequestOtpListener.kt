/*
 * Handles a tap on the OTP submit button. It reads the typed email or phone, decides which it is,
 * locks the panel's buttons and shows progress. It then asks the activity's LoginTask for an OTP
 * on the IO dispatcher, within the activity's coroutine scope. Back on the main thread,
 * RequestOtpResultHandler gets this listener, the result and the exact username that was sent.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.util.IOUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Requests an OTP for the email or phone number typed in the OTP panel; a phone number gets the
 * selected country's dial code, as at login.
 */
internal class RequestOtpListener(val activity: LoginActivity) : View.OnClickListener {
    /**
     * Kept as a field so the result handler can read it through this listener.
     */
    var isMobile = false

    override fun onClick(v: View) {
        val typed = activity.findViewById<EditText>(R.id.otpUsernameText).text.toString().trim()
        if (typed.isEmpty()) {
            Toast.makeText(activity, R.string.please_fill_the_data, Toast.LENGTH_SHORT).show()
            return
        }
        // Anything that IOUtils.isEmail rejects is treated as a phone number.
        isMobile = !IOUtils.isEmail(typed)
        // For example, "12345" with dial code 91 becomes "+9112345". A number already starting
        // with '+', or an email, is sent unchanged.
        val tempUsername = if (!isMobile || typed.startsWith('+')) typed else "+${activity.selectedCountry.dialCode}$typed"
        // The panel stays locked until the result handler runs; nothing here unlocks it.
        activity.findViewById<MaterialButton>(R.id.otpCancelButton).isClickable = false
        activity.findViewById<MaterialButton>(R.id.otpSubmitButton).isClickable = false
        activity.findViewById<ProgressView>(R.id.otpProgressView).visibility = View.VISIBLE
        activity.findViewById<ProgressView>(R.id.otpProgressView).start()
        activity.launch(Dispatchers.IO) {
            val result = activity.loginTask.getOtp(tempUsername, isMobile)
            withContext(Dispatchers.Main) { RequestOtpResultHandler(this@RequestOtpListener, result, tempUsername).handle() }
        }
    }
}
