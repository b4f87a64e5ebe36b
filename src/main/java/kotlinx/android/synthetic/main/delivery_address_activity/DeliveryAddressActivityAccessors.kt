/*
 * Activity extension properties for the delivery address form; each does a fresh findViewById with
 * the declared type as the cast. Text input is reached through TextInputEditText properties, and
 * most of them have a separate TextInputLayout property. landmarkText has no layout property.
 */
package kotlinx.android.synthetic.main.delivery_address_activity

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.rennonor.SchoolDiary.R
import com.rey.material.widget.ProgressView

val Activity.radioBtnLayout: LinearLayout get() = findViewById(R.id.radioBtnLayout)
val Activity.deliveredToAddress: RadioButton get() = findViewById(R.id.deliveredToAddress)
val Activity.deliveryAddressScroll: ScrollView get() = findViewById(R.id.deliveryAddressScroll)
val Activity.nameInputLayout: TextInputLayout get() = findViewById(R.id.nameInputLayout)
val Activity.nameText: TextInputEditText get() = findViewById(R.id.nameText)
val Activity.phoneNumberInputLayout: TextInputLayout get() = findViewById(R.id.phoneNumberInputLayout)
val Activity.textPhoneNumber: TextInputEditText get() = findViewById(R.id.textPhoneNumber)
val Activity.emailInputLayout: TextInputLayout get() = findViewById(R.id.emailInputLayout)
val Activity.textEmail: TextInputEditText get() = findViewById(R.id.textEmail)
val Activity.flatInputLayout: TextInputLayout get() = findViewById(R.id.flatInputLayout)
val Activity.flatNoText: TextInputEditText get() = findViewById(R.id.flatNoText)
val Activity.colonyInputLayout: TextInputLayout get() = findViewById(R.id.colonyInputLayout)
val Activity.colonyText: TextInputEditText get() = findViewById(R.id.colonyText)
val Activity.landmarkText: TextInputEditText get() = findViewById(R.id.landmarkText)
/**
 * The state, city and pincode spinners are separate ids, each looked up on its own.
 */
val Activity.stateSpinner: Spinner get() = findViewById(R.id.stateSpinner)
val Activity.citySpinner: Spinner get() = findViewById(R.id.citySpinner)
val Activity.pincodeSpinner: Spinner get() = findViewById(R.id.pincodeSpinner)
val Activity.pinInputEditTextLayout: TextInputLayout get() = findViewById(R.id.pinInputEditTextLayout)
/**
 * The pin code has both a spinner and a text field accessor; these properties only find the views
 * and decide nothing about which one is shown.
 */
val Activity.pinEdiText: TextInputEditText get() = findViewById(R.id.pinEdiText)
val Activity.btnCancel: ImageView get() = findViewById(R.id.btnCancel)
/**
 * Typed as plain View, so only View methods are available without a further cast; txtNoteDivider
 * is the same.
 */
val Activity.pinView: View get() = findViewById(R.id.pinView)
val Activity.setHome: CheckBox get() = findViewById(R.id.setHome)
val Activity.txtNoteDivider: View get() = findViewById(R.id.txtNoteDivider)
val Activity.txtNote: TextView get() = findViewById(R.id.txtNote)
val Activity.deliveredAddress: Button get() = findViewById(R.id.deliveredAddress)
/**
 * deliveredAddress and deliveredAddress2 are two distinct Button ids.
 */
val Activity.deliveredAddress2: Button get() = findViewById(R.id.deliveredAddress2)
/**
 * progressView is declared in other accessor packages too, so only one can be imported per file.
 */
val Activity.progressView: ProgressView get() = findViewById(R.id.progressView)
