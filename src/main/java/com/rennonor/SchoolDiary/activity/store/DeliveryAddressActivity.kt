/*
 * Collects a delivery choice for a store cart, either collection at school or a typed address, and
 * sends the cart to a check-out check whose reply decides the next screen. Intent extras supply
 * the cart, child and vendor on start. The state, city and pin spinners are filled by
 * DeliveryAddressViewModel lookups that the activity observes, and a typed six-digit pin can be
 * looked up in reverse to fill state and city. For an address, the form is checked locally, then
 * verified by the view model, and only a true result leads to checkout(), which may open a second
 * copy of this activity for an alternate address. Submissions run StoreTask.checkOutCartCheckTask,
 * whose listener parses a CheckOut and routes on its status code, showing any message in a dialog
 * first.
 */
package com.rennonor.SchoolDiary.activity.store

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.activity.v3.StoreProductsListActivity
import com.rennonor.SchoolDiary.async.StoreTask
import com.rennonor.SchoolDiary.async.TaskExecutor
import com.rennonor.SchoolDiary.listener.CustomListener
import com.rennonor.SchoolDiary.pojo.CartCheckOut
import com.rennonor.SchoolDiary.pojo.CheckOut
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.util.Constants
import com.rennonor.SchoolDiary.util.IOUtils
import com.rennonor.SchoolDiary.viewmodels.DeliveryAddressViewModel
import com.rennonor.SchoolDiary.ifElse
import com.rennonor.SchoolDiary.toJson

import kotlinx.android.synthetic.main.delivery_address_activity.*

import java.io.Serializable
import java.util.ArrayList

class DeliveryAddressActivity : BaseActivity() {

    private lateinit var viewModel: DeliveryAddressViewModel

    private lateinit var toolbar: Toolbar
    /**
     * Filled from the "tag_ids" long extra, defaulting to 0 when the extra is absent.
     */
    private var storeId: Long = 0
    private var totalPrice: Double = 0.0
    private var tax: Double = 0.0
    private lateinit var child: Child
    /**
     * Cart being checked out, from the "WhichScreen" extra. It is null when that extra is missing,
     * and every write to it goes through a safe call, so nothing is set on a missing cart.
     */
    private var cartCheckOut: CartCheckOut? = null
    var isFromKit: Boolean = false
    private var vendorId: Long = 0
    /**
     * True while state and city come from a reverse pin lookup. While it is true, the spinner
     * listeners skip their city and pin fetches and the pin listener leaves pinCode alone. The
     * isFromApi observer sets it and pinError clears it.
     */
    var isFromApi: Boolean = false
    /**
     * Read in checkout() to decide whether a primary address is submitted at once, leads to a
     * yes/no prompt, or always opens an alternate-address screen.
     */
    private lateinit var alternateAddressConfig: CheckOut.AlternateAddressConfig
    private lateinit var context: Context
    private var stateArrayAdapter: ArrayAdapter<String>? = null
    private var cityArrayAdapter: ArrayAdapter<String>? = null
    private var pinArrayAdapter: ArrayAdapter<String>? = null
    private var states: ArrayList<String>? = null
    private var cities: ArrayList<String>? = null
    private var pins: ArrayList<String>? = null
    /**
     * True means collection at school, which is the radio default; false means the address form.
     * Both submit buttons branch on it.
     */
    private var checkIsAddress = true
    /**
     * Shared by both submit paths. It is assigned in init() after the click listeners that use it,
     * which works because they read it only when tapped.
     */
    private lateinit var checkCartProductListener : CustomListener.StringListener

    /**
     * True on the second screen opened by navigateToAlternateAddress. It changes the title and
     * button text, shows the primary address as a note, and makes submission store both addresses.
     */
    private var isAlternateAddress = false

    /**
     * Current location picks used by validation and by the address that is sent. The spinner
     * listeners, the pin text watcher, the cancel button and the list observers all write them,
     * and every lookup uses the default country.
     */
    private var pinCode: String = ""
    private var stateName: String? = ""
    private var cityName: String? = ""
    private var countryName: String? = "India"

    /**
     * Shows the server's message and leaves routing to the dismiss listener, so navigate() runs
     * only after the user closes the dialog.
     */
    fun showDialog(checkOut: CheckOut) {
        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setTitle("Message")
        alertDialog.setMessage(checkOut.message)
        // OK, back press or an outside touch all dismiss the dialog, and the dismiss listener
        // navigates once.
        alertDialog.setOnDismissListener { navigate(checkOut) }
        alertDialog.setPositiveButton("OK") { _,_ -> }
        alertDialog.show()
    }

    /**
     * Routes on CheckOut.statusCode. 0 opens payment selection with the child and this CheckOut. 1
     * empties the local cart for this child and vendor and returns to the product list. 2 and 3
     * write the returned products back to the local cart and close with a toast. 100 opens the
     * orders list and closes. Any other code does nothing, leaving the user on this screen.
     */
    private fun navigate(checkOut: CheckOut) {
        if (checkOut.statusCode == 0) {
            val intent = Intent(context, PaymentGatewaySelectionActivity::class.java)
            intent.putExtra("child_details", child as Serializable)
            intent.putExtra("tag_ids", checkOut as Serializable)
            intent.putExtra("isFromKit", isFromKit)
            intent.putExtra("vendorId", vendorId)
            context.startActivity(intent)
        } else if (checkOut.statusCode == 1) {
            db.removeAllProductFromCart(child.id, vendorId)
            val intent = Intent(context, StoreProductsListActivity::class.java)
            intent.putExtra("child_details", child as Serializable)
            intent.putExtra("vendorId", vendorId)
            // CLEAR_TOP with SINGLE_TOP reuses a product list already in the back stack and
            // removes the screens above it, including this one.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
            Toast.makeText(context, resources.getString(R.string.cart_is_empty), Toast.LENGTH_SHORT).show()
        } else if (checkOut.statusCode == 2) {
            val products = checkOut.cartProducts
            // A null or empty product list leaves the local cart untouched. Otherwise the products
            // are updated and then re-added for this child and vendor.
            if (products != null && products.size > 0) {
                db.updateProduct(products, child.id, vendorId)
                db.addAllProductToCart(products, child.id, vendorId)
            }
            Toast.makeText(context, context.resources.getString(R.string.cart_items_has_been_changed), Toast.LENGTH_SHORT).show()
            finish()
        } else if (checkOut.statusCode == 3) {
            val products = checkOut.cartProducts
            if (products != null && products.size > 0) {
                db.updateProduct(products, child.id, vendorId)
                db.addAllProductToCart(products, child.id, vendorId)
            }
            Toast.makeText(context, context.resources.getString(R.string.price_has_been_changed), Toast.LENGTH_SHORT).show()
            finish()
        } else if (checkOut.statusCode == 100) {
            val intent = Intent(context, MyOrdersActivity::class.java)
            intent.putExtra("child_details", child as Serializable)
            intent.putExtra("vendorId", vendorId)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(intent)
            finish()
        }
    }


    /**
     * context must be set before init(), since init() and every listener use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.delivery_address_activity)
        context = this@DeliveryAddressActivity
        init()

    }


    /**
     * Reads every extra, builds the toolbar and view model, and prefills the contact fields from
     * the logged-in user. It then wires the radio group, the submit buttons, the cart-check
     * listener and the LiveData observers. The radio listener is attached before the forced toggle
     * further down, so that toggle runs it.
     */
    fun init() {
        isAlternateAddress = intent.getBooleanExtra(INTENT_IS_ALTERNATE, false)
        // The stored enum ordinal indexes values(). With no extra the ordinal is 0, which picks
        // the first constant.
        alternateAddressConfig = CheckOut.AlternateAddressConfig.values()[intent.getIntExtra(intentAlternateAddressConfigOrdinal, 0)]
        child = intent.getSerializableExtra("child_details") as Child
        totalPrice = intent.getDoubleExtra("total_price", 0.0)
        tax = intent.getDoubleExtra("tax", 0.0)
        storeId = intent.getLongExtra("tag_ids", 0)
        cartCheckOut = intent.getSerializableExtra("WhichScreen") as CartCheckOut?
        cartCheckOut?.isPostCheckout = true
        val deliverTo = intent.getStringExtra("deliverTo")
        vendorId = intent.getLongExtra("vendorId", 0)
        isFromKit = intent.getBooleanExtra("isFromKit", false)
        toolbar = findViewById(R.id.toolbar)
        toolbar.title = isAlternateAddress.ifElse(context.resources.getString(R.string.alternate_delivery_address),context.resources.getString(R.string.delivery_address))
        toolbar.subtitle = child.fullName
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.btn_back)
        viewModel = ViewModelProviders.of(this).get(DeliveryAddressViewModel::class.java)
        addressListeners()
        val userPreferenceManager = UserPreferenceManager.forUser(loggedInUserId, context)
        val currentUser = userPreferenceManager.currentUser
        // currentUser is asserted non-null. The name, phone and email fields start from the
        // profile and can be edited before validation.
        nameText.setText(currentUser!!.firstName + " " + currentUser.lastName)
        textPhoneNumber.setText(currentUser.phone.nationalNumber)
        textEmail.setText(currentUser.email)
       if (currentUser.address != null) {
            flatNoText.setText(currentUser.address!!.street)
        }
        val radCollection = findViewById<RadioGroup>(R.id.radioCollection)

        // The button's tag decides the layout, not its id. For school collection the radio block
        // moves to the centre and the second button is shown; for an address the block is pinned
        // to the top and the form is shown.
        radCollection.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId < 0) return@setOnCheckedChangeListener
            var radioButton = group.findViewById(checkedId) as RadioButton
            if (radioButton.tag.toString() == "school") {
                checkIsAddress = true
                val params = radioBtnLayout.layoutParams as RelativeLayout.LayoutParams
                params.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                radioBtnLayout.layoutParams = params
                val enter_bottom_top = AnimationUtils.loadAnimation(context, R.anim.enter_bottom_top)
                radioBtnLayout.animation = enter_bottom_top
                deliveryAddressScroll.visibility = View.GONE
                deliveredAddress2.visibility = View.VISIBLE
            } else if (radioButton.tag.toString() == "address") {
                checkIsAddress = false
                val enter_bottom_top = AnimationUtils.loadAnimation(context, R.anim.enter_top_bottom)
                deliveryAddressScroll.visibility = View.VISIBLE
                deliveredAddress2.visibility = View.GONE
                deliveryAddressScroll.animation = enter_bottom_top
                val params = radioBtnLayout.layoutParams as RelativeLayout.LayoutParams
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                radioBtnLayout.layoutParams = params
                val enter_top_bottom = AnimationUtils.loadAnimation(context, R.anim.enter_top_bottom)
                radioBtnLayout.animation = enter_top_bottom
            }
            
        }

        // School collection sends the cart straight to the check with isDeliverToAddress false.
        // The address form must first pass isValidAddress() and then the server verification that
        // the isAddressValid observer receives.
        deliveredAddress.setOnClickListener {

            if(checkIsAddress){
                progressView.start()
                progressView.visibility = View.VISIBLE
                cartCheckOut?.isDeliverToAddress = false
                // Both buttons stay unclickable until the listener reports back, so another tap
                // cannot start a second check meanwhile.
                deliveredAddress.isClickable = false
                deliveredAddress2.isClickable = false
                TaskExecutor.execute(StoreTask.checkOutCartCheckTask(context, checkCartProductListener, cartCheckOut, loggedInUserId, vendorId))
            } else {
                if (isValidAddress()) {
                    viewModel.addressVerification(loggedInUserId, vendorId, countryName!!, stateName!!, cityName!!, pinCode)
                }
            }
        }

        // Branches the same way as deliveredAddress. This button is shown in its place while
        // school collection is picked.
        deliveredAddress2.setOnClickListener {
            if(checkIsAddress){
                progressView.start()
                progressView.visibility = View.VISIBLE
                cartCheckOut?.isDeliverToAddress = false
                deliveredAddress.isClickable = false
                TaskExecutor.execute(StoreTask.checkOutCartCheckTask(context, checkCartProductListener, cartCheckOut, loggedInUserId, vendorId))
            } else {
                if (isValidAddress()) {
                    viewModel.addressVerification(loggedInUserId, vendorId, countryName!!, stateName!!, cityName!!, pinCode)
                }
            }
        }

        // Each outcome stops the progress view and makes both buttons clickable again. A success
        // reply is parsed as a CheckOut: an empty message routes at once, while any message shows
        // the dialog, which routes on dismiss.
        checkCartProductListener = object : CustomListener.StringListener {
            override fun onSuccess(response: String, forUserId: Long) {
                progressView.stop()
                progressView.visibility = View.GONE
                deliveredAddress.isClickable = true
                deliveredAddress2.isClickable = true
                val type = object : TypeToken<CheckOut>() {}.type
                val checkOut = Gson().fromJson<CheckOut>(response, type)
                if (checkOut.message.isNullOrEmpty()) {
                    navigate(checkOut)
                } else {
                    showDialog(checkOut)
                }
            }

            override fun onUnauthorized() {
                progressView.stop()
                progressView.visibility = View.GONE
                deliveredAddress.isClickable = true
                deliveredAddress2.isClickable = true

                Toast.makeText(
                    context,
                    resources.getString(R.string.unauthorized_access),
                    Toast.LENGTH_SHORT
                ).show()
            }

            override fun onError(msg: String?) {
                progressView.stop()
                progressView.visibility = View.GONE
                deliveredAddress.isClickable = true
                deliveredAddress2.isClickable = true
                // A null error message falls back to the no-data string.
                if (msg != null) {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                } else
                    Toast.makeText(context, R.string.msg_no_data_found, Toast.LENGTH_SHORT).show()
            }
        }

        // Checking the address button also fires the radio listener above, which switches to the
        // form, and the radio block is hidden. The string compare ignores case and is false when
        // the extra is missing.
        if ((isAlternateAddress || (deliverTo.equals("address", true)))) {
            if (!deliveredToAddress.isChecked) {
                deliveredToAddress.toggle()
                radioBtnLayout.visibility = View.GONE
            }
        }

        // Show the primary address as a note while the alternate one is entered
        if (isAlternateAddress) {
            // Builds HTML in which only non-empty fields appear, each with its own separator. HTML
            // rendering ignores the appendLine newlines, so only <br/> breaks lines.
            val note = StringBuilder()
            note.append("<b>Primary Address:</b><br/>")
            note.appendLine()
            val primaryDeliveryAddressJson = intent.getStringExtra(INTENT_PRIMARY_ADDRESS)
            val deliveryAddressTypeToken = object : TypeToken<CartCheckOut.DeliveryAddress>() {}.type
            val address = Gson().fromJson<CartCheckOut.DeliveryAddress>(primaryDeliveryAddressJson, deliveryAddressTypeToken)

            if ((!address.fullName.isNullOrEmpty())) {
                note.append("<b>" + address.fullName + "</b><br/>")
                note.appendLine()
            }
            if (!address.flat.isNullOrEmpty()) {
                note.append(address.flat + ", ")
                note.appendLine()
            }
            if (!address.street.isNullOrEmpty()) {
                note.append(address.street + ", ")
                note.appendLine()
            }
            if (!address.landmark.isNullOrEmpty()) {
                note.append("<br/>" + address.landmark + ", ")
                note.appendLine()
            }
            if (!address.state.isNullOrEmpty()) {
                note.append("<br/>" + address.state + ", ")
                note.appendLine()
            }
            // The pin code is printed after the city, and only when a city is present.
            if (!address.city.isNullOrEmpty()) {
                note.append(address.city + " - " + address.pincode + "<br/>")
                note.appendLine()
            }
            if (!address.mobileNumber.isNullOrEmpty()) {
                note.append("<b>" + address.mobileNumber + "</b>")
                note.appendLine()
            }
            if (!address.email.isNullOrEmpty()) {
                note.append("<b>" + address.email + "</b>")
                note.appendLine()
            }

            // The flagged overload exists from API 24; older versions use the single-argument
            // form.
            txtNote.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                Html.fromHtml(note.toString(), Html.FROM_HTML_MODE_LEGACY)
            else
                Html.fromHtml(note.toString())


            txtNote.visibility = View.VISIBLE
            txtNoteDivider.visibility = View.VISIBLE
        }

        // Any value other than true, null included, hides and stops the progress view.
        viewModel.loading.observe(this, Observer {
            if (it == true) {
                progressView.start()
                progressView.visibility = View.VISIBLE

            } else {
                progressView.visibility = View.GONE
                progressView.stop()
            }
        })


        // Result of the server verification: true continues to checkout(), and anything else shows
        // a toast and hides the progress view.
        viewModel.isAddressValid.observe(this@DeliveryAddressActivity, Observer {
            if (it == true) {
                checkout()

            } else {
                Toast.makeText(
                    this@DeliveryAddressActivity,
                    "Please select valid state, city and pin.",
                    Toast.LENGTH_SHORT
                ).show()
                progressView.visibility = View.GONE
                progressView.stop()
            }
        })

        // The placeholder is inserted into the emitted list itself, and the contains check keeps a
        // re-emitted list from getting a second one. On a manual load, city and pin go back to
        // their first row and cityName is cleared. After a pin lookup, the first real state at
        // index 1 becomes stateName.
        viewModel.stateList.observe(this, Observer<ArrayList<String>> {
            stateArrayAdapter?.clear()
            if (it != null && !it.contains("Choose a State")) {
                it.add(0, "Choose a State")
                stateArrayAdapter?.addAll(it)
                if(!isFromApi) {
                    citySpinner.setSelection(0)
                    pincodeSpinner.setSelection(0)
                    cityName=""
                } else {
                    stateName = it[1]
                }
                stateArrayAdapter?.notifyDataSetChanged()
            }

        })

        // Handles the placeholder the same way. After a pin lookup the first real city is selected
        // and stored; otherwise the placeholder row is shown. The pin spinner always goes back to
        // its first row.
        viewModel.cityList.observe(this, Observer<ArrayList<String>> {
            cityArrayAdapter?.clear()
            if (it != null) {
                if (!it.contains("Choose a City")) {
                    it.add(0, "Choose a City")
                    cityArrayAdapter?.addAll(it)
                    if (isFromApi) {
                        cityName = it[1]
                        citySpinner.setSelection(1)
                    } else {
                        citySpinner.setSelection(0)
                    }
                    pincodeSpinner.setSelection(0)
                    cityArrayAdapter?.notifyDataSetChanged()
                }
            }
        })

        // Row 1 is the first entry after the placeholder in each list. With the flag set, the
        // spinner listeners do not fetch cities or pins for these selections.
        viewModel.isFromApi.observe(this, Observer {
            if (it) {
                citySpinner.setSelection(1)
                stateSpinner.setSelection(1)
                isFromApi = true
            }
        })

        viewModel.error.observe(this, Observer {
            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
        })

        // A failed pin lookup returns the form to spinner entry. The typed pin is cleared, the
        // spinners become clickable, and addressListeners() rebuilds the lists and fetches the
        // states again.
        viewModel.pinError.observe(this, Observer {
            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
            citySpinner.isClickable = true
            stateSpinner.isClickable = true
            isFromApi = false
            pinView.visibility = View.VISIBLE
            btnCancel.visibility = View.VISIBLE
            pinEdiText.setText("")
            pinCode = ""
            pinInputEditTextLayout.visibility = View.INVISIBLE
            addressListeners()
        })

        // Follows the same placeholder rule as the state and city lists, with the first row
        // selected.
        viewModel.pinList.observe(this, Observer {
            pinArrayAdapter?.clear()
            if (it != null) {
                if (!it.contains("Select pin code")) {
                    it.add(0, "Select pin code")
                    pinArrayAdapter?.addAll(it)
                    pincodeSpinner.setSelection(0)
                    pinArrayAdapter?.notifyDataSetChanged()
                }
            }
            
        })
    }


    /**
     * Builds the DeliveryAddress from the form and the current picks, then chooses the next step
     * by alternateAddressConfig. On an alternate screen the config is not read and the address is
     * submitted.
     */
    private fun checkout() {
        cartCheckOut?.isDeliverToAddress = true
        val deliveryAddress = CartCheckOut.DeliveryAddress()
        // trim() runs before trim(','), so " 12B, " becomes "12B," and then "12B".
        val addressName = nameText.text.toString().trim().trim(',')
        deliveryAddress.fullName = addressName

        // Reached only after isValidAddress() passed, and that check accepts only a phone string
        // that parses as a Long. Parsing drops leading zeros.
        val number = java.lang.Long.parseLong(textPhoneNumber.text.toString())
        deliveryAddress.mobileNumber = number.toString()

        val flatNo = flatNoText.text.toString().trim().trim(',')
        deliveryAddress.flat = flatNo

        val colony = colonyText.text.toString().trim().trim(',')
        deliveryAddress.street = colony

        val landmark = landmarkText.text.toString().trim().trim(',')
        deliveryAddress.landmark = landmark

        deliveryAddress.pincode = pinCode.toString()
        deliveryAddress.city = cityName
        deliveryAddress.state = stateName
        val email = textEmail.text.toString()
        deliveryAddress.email = email
        deliveryAddress.isHomeAddress = setHome.isChecked


        if (!isAlternateAddress) {
            when {
                alternateAddressConfig == CheckOut.AlternateAddressConfig.OPTIONAL -> {
                    // The Material alert theme is used from API 21.
                    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
                    else AlertDialog.Builder(context)
                    builder.setTitle("ALTERNATE ADDRESS")
                            .setMessage("Do you want to provide an alternate delivery address?")
                            .setPositiveButton("Yes") { dialog, which -> navigateToAlternateAddress(deliveryAddress) }
                            .setNegativeButton("No") { dialog, which -> submitAddress(deliveryAddress) }
                            .show()
                }
                alternateAddressConfig == CheckOut.AlternateAddressConfig.MANDATORY -> navigateToAlternateAddress(deliveryAddress)
                else -> submitAddress(deliveryAddress)
            }
        } else submitAddress(deliveryAddress)
    }





    /**
     * Builds fresh lists that hold only their placeholder, puts adapters over them, starts the
     * state fetch, and installs the spinner, cancel and pin text listeners. A second call replaces
     * the adapters, so the LiveData observers fill the new lists.
     */
    private fun addressListeners() {

        states = ArrayList<String>()
        cities = ArrayList<String>()
        pins = ArrayList<String>()
        if (!states!!.contains("Choose a State")) states!!.add("Choose a State")
        if (!cities!!.contains("Choose a City")) cities!!.add("Choose a City")
        if (!pins!!.contains("Select pin code")) pins!!.add(0, "Select pin code")
        if (stateName == "" || stateName != null) {
            citySpinner?.isClickable = false
            pincodeSpinner?.isClickable = false
        }
        // The result arrives through the stateList observer, which fills whichever adapter the
        // field holds at that moment.
        viewModel.getStates(loggedInUserId, vendorId, countryName!!)

        // The adapter is backed by the list passed in, so the observers' clear and addAll change
        // that list.
        stateArrayAdapter = ArrayAdapter<String>(context, R.layout.address_spinner_item, states)
        stateSpinner.adapter = stateArrayAdapter

        pinArrayAdapter = ArrayAdapter(context, R.layout.address_spinner_item, pins)
        pincodeSpinner?.adapter = pinArrayAdapter

        cityArrayAdapter = ArrayAdapter(context, R.layout.address_spinner_item, cities)
        citySpinner?.adapter = cityArrayAdapter

        val stateListener: AdapterView.OnItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {}
            // A real state picked by hand triggers a city fetch and clears pinCode. The
            // placeholder, or a selection made by a pin lookup, only updates stateName. In every
            // case the city and pin spinners become clickable.
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                if(position<0) return
                stateName = stateSpinner.getItemAtPosition(position) as String

                if(stateName!="Choose a State" && !isFromApi){
                    viewModel.getCities(loggedInUserId, vendorId, countryName!!, stateName!!)
                    pinCode = ""
                }

                citySpinner.isClickable = true
                pincodeSpinner.isClickable = true
            }
        }

        val cityListener: AdapterView.OnItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {}
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                if (position < 0) return
                cityName = citySpinner.getItemAtPosition(position) as String

                // A real city picked by hand fetches the pins for the stored state and city and
                // clears pinCode.
                if (cityName != "Choose a City" && !isFromApi) {
                    viewModel.getPinCodes(loggedInUserId, vendorId, countryName!!, stateName!!, cityName!!)
                    pinCode = ""
                }
            }
        }

        val pinListener: AdapterView.OnItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {}
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                if (position < 0) return
                val pin = pincodeSpinner.getItemAtPosition(position) as String
                // pinCode takes the chosen pin only on a manual pick; after a lookup it keeps the
                // typed value.
                if (!pin.equals("Select pin code", true) && !isFromApi)
                    pinCode = pin

                // btnCancel appears once any real pin row is selected.
                if (!pin.equals("Select pin code", true)) {
                    btnCancel.visibility = View.VISIBLE
                }
            }
        }

        stateSpinner?.onItemSelectedListener = stateListener
        citySpinner?.onItemSelectedListener = cityListener
        pincodeSpinner?.onItemSelectedListener = pinListener

        deliveredAddress.text = isAlternateAddress.ifElse("Continue",resources.getString(R.string.deliver_to_this_address))

        // Switch from the spinners to typing the pin code by hand
        btnCancel.setOnClickListener {
            pinView.visibility = View.INVISIBLE
            btnCancel.visibility = View.INVISIBLE
            pinInputEditTextLayout.visibility = View.VISIBLE
            pinEdiText.requestFocus()
            pinCode = ""
            stateName=""
            cityName=""
            citySpinner.setSelection(0)
            stateSpinner.setSelection(0)
            citySpinner.isClickable = false
            stateSpinner.isClickable = false
        }

        // A complete six-digit pin code is looked up to fill in state and city
        pinEdiText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only an exact length of six starts the reverse lookup and stores the pin; at any
                // other length nothing is sent.
                if (s.toString().length == 6) {
                    viewModel.reverseZipCode(loggedInUserId, vendorId, countryName!!, s.toString())
                    pinCode = s.toString()
                    pinInputEditTextLayout.isErrorEnabled = false
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

    }

    /**
     * Writes the message into the spinner's selected row, which is cast to TextView, so the row
     * layout must be a TextView.
     */
    private fun setError(spinner: Spinner, from: String) {
        val errorText = spinner.selectedView as TextView
        errorText.error = ""
        errorText.setTextColor(Color.RED)
        errorText.setText("Please select a valid " + from)
    }

    /**
     * Opens another copy of this activity for the alternate address, copying the original extras
     * and adding the alternate flag and this address as JSON. The config ordinal is not copied,
     * but the new copy has isAlternateAddress true, so its checkout() never reads the config.
     */
    private fun navigateToAlternateAddress(deliveryAddress: CartCheckOut.DeliveryAddress) {
        val intent = Intent(this@DeliveryAddressActivity, DeliveryAddressActivity::class.java)
        intent.putExtra("child_details", getIntent().getSerializableExtra("child_details"))
        intent.putExtra("total_price", getIntent().getDoubleExtra("total_price", 0.0))
        intent.putExtra("tax", getIntent().getDoubleExtra("tax", 0.0))
        intent.putExtra("tag_ids", getIntent().getLongExtra("tag_ids", 0))
        intent.putExtra("WhichScreen", getIntent().getSerializableExtra("WhichScreen"))
        intent.putExtra("deliverTo", getIntent().getStringExtra("deliverTo"))
        intent.putExtra(INTENT_IS_ALTERNATE, true)
        intent.putExtra("vendorId", vendorId)
        intent.putExtra("isFromKit", isFromKit)
        intent.putExtra(INTENT_PRIMARY_ADDRESS, deliveryAddress.toJson())
        startActivity(intent)
    }

    /**
     * Checks every field and marks each bad one rather than stopping at the first, then returns
     * false if any check failed.
     */
    private fun isValidAddress(): Boolean {
        var valid = true

        val fullName = nameText.text.toString().trim { it <= ' ' }

        if (TextUtils.isEmpty(fullName)) {
            nameInputLayout.error = resources.getString(R.string.please_enter_full_name)
            valid = false
        } else {
            nameInputLayout.error = ""
        }

        val email = textEmail.text.toString().trim { it <= ' ' }
        if (TextUtils.isEmpty(email) || !IOUtils.isEmail(textEmail.text.toString())) {
            emailInputLayout.error = resources.getString(R.string.please_enter_valid_email)
            valid = false
        } else {
            emailInputLayout.error = ""
        }

        val phoneNumber = textPhoneNumber.text.toString()

        // Example: "09876543210" parses to 9876543210, which has ten digits, so it passes and the
        // field is rewritten without the zero. "98765" fails.
        if (phoneNumber.toLongOrNull()!=null && phoneNumber.toLong().toString().length==10) {
            phoneNumberInputLayout.error = ""
            textPhoneNumber.setText(if (textPhoneNumber.text.toString().toLongOrNull()==null) textPhoneNumber.text.toString() else textPhoneNumber.text.toString().toLong().toString())
        } else {
            phoneNumberInputLayout.error = resources.getString(R.string.please_enter_valid_phone_number)
            valid = false
        }

        // The pin is checked only for the Euro and School_Diary flavours; for other flavours it
        // always passes. It must parse as an Int whose decimal form has six digits, so "560001"
        // passes while "56001" or the placeholder fails.
        var pin = if(Constants.APP_FLAVOR == Constants.AppFlavor.Euro || Constants.APP_FLAVOR == Constants.AppFlavor.School_Diary) ((pinCode.equals("Select pin code", true)) || (pinCode.toIntOrNull()==null) || (pinCode.toInt().toString().length!=6) || pinCode == "") else false
        if (pin) {
            setError(pincodeSpinner, "pin code")
            pinInputEditTextLayout.error = resources.getString(R.string.please_enter_pincode)
            valid = false
        }

        val flat = flatNoText.text.toString().trim().trim(',')
        if (TextUtils.isEmpty(flat)) {
            flatInputLayout.error = resources.getString(R.string.please_enter_flat_house_no)
            valid = false
        } else {
            flatInputLayout.error = ""
        }

        val colony = colonyText.text.toString().trim().trim(',')
        if (TextUtils.isEmpty(colony)) {
            colonyInputLayout.error = resources.getString(R.string.please_enter_colony)
            valid = false
        } else {
            colonyInputLayout.error = ""
        }

        // City and state are checked from the stored names, so a placeholder pick or a name
        // cleared by the cancel button fails.
        if (cityName.isNullOrBlank() || cityName.equals("Choose a City", true) || cityName == "") {
            setError(citySpinner, "city")
            valid = false
        }

        if (stateName.equals("Choose a State", true) || stateName.isNullOrBlank() || stateName == "") {
            setError(stateSpinner, "state")
            valid = false
        }

        return valid
    }

    /**
     * On an alternate screen, the primary address is rebuilt from its JSON extra and the form
     * becomes the alternate address; otherwise the form is the only address. It then starts the
     * same check-out task that school collection uses, and the task's listener makes the button
     * clickable again.
     */
    private fun submitAddress(deliveryAddress: CartCheckOut.DeliveryAddress) {
        if (isAlternateAddress) {
            cartCheckOut?.deliveryAddress = Gson().fromJson<CartCheckOut.DeliveryAddress>(
                    intent.getStringExtra(INTENT_PRIMARY_ADDRESS),
                    object : TypeToken<CartCheckOut.DeliveryAddress>() {}.type)
            cartCheckOut?.alternateDeliveryAddress = deliveryAddress
        } else {
            cartCheckOut?.deliveryAddress = deliveryAddress
        }
        progressView.start()
        progressView.visibility = View.VISIBLE
        deliveredAddress.isClickable = false
        TaskExecutor.execute(StoreTask.checkOutCartCheckTask(context, checkCartProductListener, cartCheckOut, loggedInUserId, vendorId))
    }

    /**
     * Every item is reported as handled, and only Up closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        val REQUEST_CODE_COUNTRY_PICKER = 562

        /**
         * Extra keys shared by init() and navigateToAlternateAddress(), so both sides read and
         * write the same names.
         */
        val INTENT_IS_ALTERNATE = "alternate"
        val INTENT_PRIMARY_ADDRESS = "primaryAddress"
        val intentAlternateAddressConfigOrdinal = "alternateAddressConfigOrdinal"
    }
}
