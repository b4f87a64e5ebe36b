/*
 * Entry screen for login. onCreate takes LoginTask and Retrofit from the application's components,
 * defaults the country to dial code 91, and wires the buttons. It then posts OnCreateRunnable to
 * the root layout so the splash starts after layout. Choosing a country takes two steps: the
 * picker's result opens CountryConfigActivity, and that result sets verificationMethods, which
 * decides whether the OTP button works. Password login hands the credentials to loginCoroutine on
 * the IO dispatcher. loginSuccess stores the session and the user variants, then calls
 * startNavigation. All coroutines, including the OTP request, run in this activity's scope, which
 * onDestroy cancels.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import com.google.android.material.button.MaterialButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.PreferenceManagerKt
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.UsersListActivity
import com.rennonor.SchoolDiary.activity.v2.CountryPickerActivity
import com.rennonor.SchoolDiary.pojo.Authorization
import com.rennonor.SchoolDiary.pojo.CountryCode
import com.rennonor.SchoolDiary.services.models.CountryVerificationMethodResponse
import com.rennonor.SchoolDiary.tasks.LoginTask
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import retrofit2.Retrofit

/**
 * The launcher: plays the splash (OnCreateRunnable), then goes on to the accounts when one is
 * logged in, else shows the login form: country, user name (email or phone) and password, or OTP.
 */
class LoginActivity : AppCompatActivity(), CoroutineScope {

    /**
     * With a SupervisorJob, a failing login or OTP coroutine does not cancel the scope's other
     * children.
     */
    private val job = SupervisorJob()
    /**
     * Main is the default, so a launch with no dispatcher argument runs on the UI thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    lateinit var loginTask: LoginTask
    lateinit var retrofit: Retrofit
    lateinit var firebaseAnalytics: FirebaseAnalytics
    lateinit var selectedCountry: CountryCode
    var verificationMethods: List<CountryVerificationMethodResponse> = emptyList()
    var startTime = 0L
    val TAG = "LoginActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val app = application as AppRennonor
        loginTask = app.dataTasksComponent.loginTask
        retrofit = app.netComponent.retrofit
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // The country list must contain dial code 91; first throws otherwise.
        selectedCountry = CountryCode.getCountryCodes(this).first { it.dialCode == DEFAULT_DIAL_CODE }

        findViewById<TextView>(R.id.countryName).setOnClickListener {
            startActivityForResult(Intent(this, CountryPickerActivity::class.java)
                .putExtra("dialCode", selectedCountry.dialCode), CountryPickerActivity.RESULT_CODE)
        }
        findViewById<MaterialButton>(R.id.loginButton).setOnClickListener { login() }
        findViewById<MaterialButton>(R.id.useOtpButton).setOnClickListener {
            findViewById<Group>(R.id.otpGroup).visibility = View.VISIBLE
        }
        // OTP is offered once the chosen country's login methods say it is supported.
        findViewById<MaterialButton>(R.id.useOtpButton).isClickable = false
        findViewById<MaterialButton>(R.id.otpCancelButton).setOnClickListener {
            findViewById<Group>(R.id.otpGroup).visibility = View.GONE
        }
        findViewById<MaterialButton>(R.id.otpSubmitButton).setOnClickListener(RequestOtpListener(this))
        // Posting waits until the root has been laid out, so the splash animations see real view
        // sizes; the zoom uses the image's width.
        findViewById<ConstraintLayout>(R.id.root).post(OnCreateRunnable(this))
    }

    private fun login() {
        // The username is trimmed, but the password is used exactly as typed.
        val username = findViewById<EditText>(R.id.usernameText).text.toString().trim()
        val password = findViewById<EditText>(R.id.passwordText).text.toString()
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.please_fill_the_data, Toast.LENGTH_SHORT).show()
            return
        }
        // Both buttons are locked so a second login or an OTP request can't start while this one
        // runs; nothing here unlocks them.
        findViewById<MaterialButton>(R.id.loginButton).isClickable = false
        findViewById<MaterialButton>(R.id.useOtpButton).isClickable = false
        findViewById<ProgressView>(R.id.progressView).visibility = View.VISIBLE
        findViewById<ProgressView>(R.id.progressView).start()
        launch(Dispatchers.IO) { loginCoroutine(username, password) }
    }

    fun loginSuccess(authorization: Authorization?) {
        // The double-bang operators require a non-null authorization and session; a null here
        // throws.
        PreferenceManagerKt.setAuthorization(authorization!!.session!!.id, this)
        PreferenceManagerKt.setUserVariants(ArrayList(authorization.allUsers), this)
        PreferenceManagerKt.setUnAuthorized(false, this)
        PreferenceManagerKt.setHasMigratedToken(true, this)
        startNavigation()
    }

    /**
     * A stored, authorized login goes on to the account list (which opens Home for a set-up
     * account); otherwise the login form is shown.
     */
    fun startNavigation() {
        // Both conditions must hold: not flagged unauthorized, and a non-empty stored session id.
        if (!PreferenceManagerKt.getUnAuthorized(this) && PreferenceManagerKt.getAuthorization(this).isNotEmpty()) {
            startActivity(Intent(this, UsersListActivity::class.java))
            finish()
        } else {
            findViewById<Group>(R.id.loginGroup).visibility = View.VISIBLE
        }
    }

    /**
     * listFiles gives null for a path that isn't a readable directory; that becomes an empty list,
     * and subdirectories are filtered out.
     */
    fun getListFiles(parentDir: File): List<File> =
        parentDir.listFiles()?.filter { it.isFile } ?: emptyList()

    /**
     * Copies with overwrite and then deletes the source. A failed copy throws before the delete,
     * so the source is never lost.
     */
    fun moveFile(inputPath: String, inputFile: String, outputPath: String) {
        File(outputPath).mkdirs()
        File(inputPath, inputFile).copyTo(File(outputPath, inputFile), true)
        File(inputPath, inputFile).delete()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A picker closed without a result brings no data and is ignored.
        if (data == null) return
        if (resultCode == CountryPickerActivity.RESULT_CODE) {
            // The picked country is checked for its login methods before it is taken.
            startActivityForResult(Intent(this, CountryConfigActivity::class.java)
                .putExtra(CountryConfigActivity.ARG_COUNTRY, data.getStringExtra(CountryPickerActivity.INTENT_COUNTRY)),
                CountryConfigActivity.RESULT_CODE)
            // The country is taken at once, so the OTP dial code follows it even before the config
            // result arrives; the name on screen changes only after that result.
            selectedCountry = Gson().fromJson(data.getStringExtra(CountryPickerActivity.INTENT_COUNTRY), CountryCode::class.java)
        } else if (resultCode == CountryConfigActivity.RESULT_CODE) {
            // The TypeToken carries the generic list type that Gson needs to build
            // List<CountryVerificationMethodResponse>.
            verificationMethods = Gson().fromJson(data.getStringExtra(CountryConfigActivity.RESULT_DATA),
                object : TypeToken<List<CountryVerificationMethodResponse>>() {}.type)
            findViewById<TextView>(R.id.countryName).text = selectedCountry.name
            // The OTP button works only if an email or phone method supports OTP. A country
            // without one turns it off again.
            findViewById<MaterialButton>(R.id.useOtpButton).isClickable = verificationMethods.any {
                (it.name.equals("email", true) || it.name.equals("phone", true)) && it.isOTPSupported
            }
        }
    }

    override fun onDestroy() {
        // Cancels running login and OTP coroutines so they don't reach views of a destroyed
        // screen.
        job.cancelChildren()
        super.onDestroy()
    }

    companion object {
        const val DEFAULT_DIAL_CODE = 91
    }
}
