/*
 * Normalizes the login identifier, submits it through loginTask, then on the main thread restores
 * the login screen and reports the outcome. Only the UI updates and toasts are switched to
 * Dispatchers.Main. The login call runs on whatever dispatcher the caller uses. A single toasted
 * flag records whether any branch already showed a message, so the generic failure toast appears
 * only when none did.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.view.View
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.transition.TransitionManager
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.pojo.Authorization
import com.rennonor.SchoolDiary.services.NullableResult
import com.rennonor.SchoolDiary.util.IOUtils
import com.rennonor.SchoolDiary.util.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LoginActivity.loginCoroutine(username: String, password: String) {
    //check if login a phone number
    val username = if (IOUtils.isEmail(username)) {
        username
    } else {
        if (username.startsWith('+'))
            username
        else
            "+${selectedCountry.dialCode}$username"
    }

    Logger.logger("$TAG: username: $username")

    // The result is captured before switching to the main thread and is then matched as Ok, Error
    // or Exception below.
    val result = loginTask.login(username, password)

    withContext(Dispatchers.Main) {
        // Animates the layout change inside the root view as the progress indicator is hidden.
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.root))
        findViewById<ProgressView>(R.id.progressView).stop()
        findViewById<ProgressView>(R.id.progressView).visibility = View.GONE

        findViewById<MaterialButton>(R.id.loginButton).isClickable = true
        // The OTP button becomes clickable again only if some verification method named email or
        // phone (case-insensitive) supports OTP.
        findViewById<MaterialButton>(R.id.useOtpButton).isClickable =
            verificationMethods.any {
                (it.name.equals("email", true) || it.name.equals(
                    "phone",
                    true
                )) && it.isOTPSupported
            }

        var toasted = false

        when (result) {
            is NullableResult.Ok -> {
                // An Ok result with a null value or a status other than "success" sets no flag and
                // falls through to the generic toast.
                if (result.value?.status == "success") {
                    loginSuccess(result.value)
                    toasted = true
                }
            }
            is NullableResult.Error -> {
                Logger.logger("LoginActivity: ${result.response.code()}")
                // A 401 shows the login-failed message. Any other code tries to read a status from
                // the error body.
                if (result.response.code() == 401) {
                    Toast.makeText(
                        this@loginCoroutine,
                        R.string.msg_login_failed,
                        Toast.LENGTH_SHORT
                    ).show()
                    toasted = true
                } else {
                    // The body is read from the exception's response, not from result.response.
                    result.exception.response()?.let {
                        it.errorBody()?.let {
                            val errorBody = it.string()
                            if (errorBody != null) {
                                val type = object : TypeToken<Authorization>() {}.type
                                // Malformed JSON, or a null or empty status, yields null, so no
                                // toast is shown here and toasted stays false.
                                val authorization = try { Gson().fromJson<Authorization>(errorBody, type) } catch (e: JsonSyntaxException) { null }?.takeIf { it.status.isNullOrEmpty().not() }
                                if (authorization != null) {
                                    Logger.logger("Response: ${authorization.status}")
                                    // Statuses other than "failure" and "accountLocked" leave
                                    // toasted false.
                                    when (authorization.status) {
                                        "failure" -> {
                                            Toast.makeText(
                                                this@loginCoroutine,
                                                R.string.msg_login_failed,
                                                Toast.LENGTH_SHORT
                                            ).show()
                                            toasted = true
                                        }
                                        "accountLocked" -> {
                                            Toast.makeText(
                                                this@loginCoroutine,
                                                "Your account has been locked!! Try login using OTP or contact School Diary support.",
                                                Toast.LENGTH_LONG
                                            ).show()
                                            toasted = true
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            is NullableResult.Exception -> {
                // Exceptions are only logged. The user sees the generic toast below.
                Logger.logger("ads" + result.exception)
            }
        }


        // Reached for every outcome that no branch handled, including network exceptions.
        if (!toasted)
            Toast.makeText(
                this@loginCoroutine,
                "Oops! Something went wrong. Make sure you have an active internet connection and try again later.",
                Toast.LENGTH_LONG
            ).show()

    }
}
