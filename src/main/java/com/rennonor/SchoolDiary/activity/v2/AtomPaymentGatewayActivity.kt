/*
 * Runs one payment through the Atom gateway, either for a store checkout or for a set of fee
 * items, and then confirms the result with the backend. onCreate registers the view model
 * observers first and then calls initViews and initData; initViews reads the intent extras into
 * screen, checkOut or paymentList/paymentIds/amount, and initData hands the matching ids to the
 * view model to fetch the gateway config. When the config arrives, its observer shows the total,
 * builds the product XML and wires the Pay button to launch PayActivity. onActivityResult collects
 * the gateway's key/value arrays and verifies them in a coroutine on the main thread, then opens
 * ThankYouPaymentActivity or shows a dialog that closes the screen. A null screen means fees and
 * "Store" means store; every branch checks it the same way.
 */
package com.rennonor.SchoolDiary.activity.v2

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.atom.mobilepaymentsdk.PayActivity
import com.rey.material.widget.Button
import com.rey.material.widget.ProgressView
import java.util.Base64
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.pojo.CheckOut
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.Payment
import com.rennonor.SchoolDiary.services.models.AtomAppConfigResponse
import com.rennonor.SchoolDiary.services.models.AtomPaymentVerifyStatus
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.util.Constants
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.viewmodels.AtomPaymentGatewayViewModel
import java.io.StringWriter
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import org.w3c.dom.Element

class AtomPaymentGatewayActivity : BaseActivity(), CoroutineScope {

    /**
     * Work launched from this activity runs on the main thread under sJob, so onDestroy can cancel
     * it with one call.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob

    lateinit var context: Context
    lateinit var progressView: ProgressView
    lateinit var container: RelativeLayout
    lateinit var btnPay: Button
    lateinit var tvAmount: TextView
    private lateinit var tvTaxCharges: TextView
    /**
     * Read from the intent in initViews; the cast is non-null, so the "child_details" extra must
     * be present.
     */
    private lateinit var selectedChild: Child
    private lateinit var paymentList: ArrayList<Payment>
    /**
     * Sum of the selected fee amounts, built in initViews; stays 0.0 on the store path.
     */
    var amount: Double = 0.0
    /**
     * Holds the intermediate "[a,b]" text from which paymentIds is cut.
     */
    private lateinit var paymentIdsString: String
    private lateinit var paymentIds: String
    var screen: String? = null
    /**
     * Set from the gateway's own status text, and used only when backend verification returns
     * null.
     */
    private var isAtomSucces = false
    lateinit var checkOut: CheckOut
    /**
     * XML product list sent as "mprod" for multi-product payments; stays null if building it
     * threw.
     */
    var mprod: String? = null
    private lateinit var atomPaymentGatewayViewModel: AtomPaymentGatewayViewModel
    val sJob = SupervisorJob()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atom_payment_gateway_activity)
        context = this

        // The observers can be registered before initViews runs because LiveData delivers values
        // only once the activity is started, and by then the views and intent fields are set.
        atomPaymentGatewayViewModel = ViewModelProviders.of(this).get(AtomPaymentGatewayViewModel::class.java)
        atomPaymentGatewayViewModel.error.observe(this, Observer<String> { errorMessage ->
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
            // Any error from the view model ends the screen after the toast.
            finish()
        })

        atomPaymentGatewayViewModel.taxChargesText.observe(this, Observer<String?> { taxesStr ->
            tvTaxCharges.text = taxesStr
        })

        atomPaymentGatewayViewModel.atomConfig.observe(this, Observer<AtomAppConfigResponse> { config ->
            progressView.stop()
            progressView.visibility = View.GONE
            container.visibility = View.VISIBLE

            // With a null config, the total keeps the text set in initViews and the Pay button has
            // no click handler.
            config ?: return@Observer

            Logger.logger("razorConfig received")


           try {
               mprod = createXmlForProducts(config.products)
            }
            catch (e: Exception)
            {
                e.printStackTrace()
            }

            val user = UserPreferenceManager.forUser(loggedInUserId, context).currentUser

            // An empty flat charge leaves the total from initViews unchanged. "0" shows the plain
            // total, and any other value adds it as a convenience fee. For example, amount 500.0
            // with charge "10" gives "… ₹500.0 + … ₹10".
            if (!TextUtils.isEmpty(config.rennonorFlatCharge)) {
                if (screen != null) {
                    if (screen == "Store") {
                        if (config.rennonorFlatCharge == "0") {
                            tvAmount.text = "${context.resources.getString(R.string.total_amount)} ₹${checkOut.price}"
                        } else {
                            tvAmount.text = "${context.resources.getString(R.string.total_amount)} ₹${checkOut.price} + ${context.resources.getString(R.string.convenience_fees)} ₹${config.rennonorFlatCharge}"
                        }
                    }
                } else {
                    if (config.rennonorFlatCharge == "0") {
                        tvAmount.text = "${context.resources.getString(R.string.total_amount)} ₹$amount"
                    } else {
                        tvAmount.text = "${context.resources.getString(R.string.total_amount)} ₹$amount + ${context.resources.getString(R.string.convenience_fees)} ₹${config.rennonorFlatCharge}"
                    }
                }
            }

            // The handler reads config when it is clicked, so each new config emission replaces
            // the previous handler.
            btnPay.setOnClickListener {
                Logger.logger("config.mprod = ${mprod}")

                val intent = Intent(context, PayActivity::class.java)
                intent.putExtra("merchantId", config.merchantLogin)
                intent.putExtra("txnscamt", "0")
                intent.putExtra("loginid", config.merchantLogin)
                intent.putExtra("password", config.merchantPassword)
                intent.putExtra("txncurr", config.transactionCurrency)
                // Only the client code is Base64-encoded before it is passed to the gateway; a
                // null from encodeBase64 is passed through as is.
                intent.putExtra("clientcode", encodeBase64(config.clientCode))
                intent.putExtra("custacc", config.customerAccountNo)
                intent.putExtra("amt", config.transactionAmount)
                intent.putExtra("txnid", config.transactionId)
                intent.putExtra("date", config.transactionDateTime)
                intent.putExtra("discriminator", config.mdd)
                intent.putExtra("signature_request", config.reqHashKey)
                intent.putExtra("signature_response", config.respHashKey)
                intent.putExtra("ru", config.returnUrl)
                intent.putExtra("customerName", "${user?.firstName} ${user?.lastName}")
                intent.putExtra("customerEmailID", user?.email ?: "")
                intent.putExtra("customerMobileNo", user?.phone?.nationalNumber ?: "")
                intent.putExtra("optionalUdf9", "app_${user?.id}")

                // For multi-product payments the gateway gets the XML list and the literal "Multi"
                // instead of a single product id.
                if (config.isMultiProductPayment) {
                    intent.putExtra("mprod", mprod)
                    intent.putExtra("prodid", "Multi")
                } else {
                    intent.putExtra("prodid", config.productId)
                    Log.e("config.productId", "config.productId =" + config.productId)
                }
                // Request code 1 is the only code onActivityResult handles.
                startActivityForResult(intent, 1)
            }
        })

        initViews()
        initData()
    }

    private fun initData() {

        // Store checkouts send "0" as the fee ids with the order id and flag 1. Fee payments send
        // the comma-joined ids with order 0 and flag 0. A non-null screen other than "Store"
        // fetches nothing.
        if (screen != null) {
            if (screen == "Store") {
                atomPaymentGatewayViewModel.feeDetailIds = "0"
                atomPaymentGatewayViewModel.orderId = checkOut.orderId
                atomPaymentGatewayViewModel.fetchAtomConfigNote(loggedInUserId, 1)
            }
        } else {
            Logger.logger("paymentList.id = ${paymentList}")
            atomPaymentGatewayViewModel.feeDetailIds = paymentIds
            atomPaymentGatewayViewModel.orderId = 0
            atomPaymentGatewayViewModel.fetchAtomConfigNote(loggedInUserId, 0)
        }
    }

    private fun initViews() {
        val toolbar = findViewById<Toolbar>(com.rennonor.npsdiary.R.id.toolbar)
        // screen is read first because every later branch depends on it.
        screen = intent.getSerializableExtra("WhichScreen") as? String
        selectedChild = intent.getSerializableExtra("child_details") as Child

        progressView = findViewById(com.rennonor.npsdiary.R.id.progressView)
        tvAmount = findViewById(R.id.tvAmount)
        tvTaxCharges = findViewById(R.id.tvTaxCharges)
        btnPay = findViewById(R.id.btnPay)
        container = findViewById(R.id.container)
        progressView.visibility = View.VISIBLE
        progressView.start()

        if (screen != null) {
            if (screen == "Store") {
                toolbar.title = context.resources.getString(R.string.store)
                toolbar.subtitle = selectedChild.fullName
                // The checkout object is only needed, and only set, on the store path; the later
                // reads of checkOut are inside the same Store check.
                checkOut = intent.getSerializableExtra("tag_ids") as CheckOut
                if (checkOut.price != 0.0) {
                    tvAmount.text = "${context.resources.getString(R.string.total_amount)} ${"₹"}${checkOut.price}"
                }
            }
        } else {
            toolbar.title = context.resources.getString(R.string.fees)
            toolbar.subtitle = selectedChild.fullName
            // Unchecked cast: the list's items are treated as Payment when they are read below.
            paymentList = intent.getSerializableExtra("fees_option") as ArrayList<Payment>
            val ids = mutableListOf<Long>()
            paymentList.forEach { payment ->
                amount += payment.amount
                ids.add(payment.id)
            }

            // A list's toString gives "[12, 15]"; whitespace is removed to get "[12,15]", and the
            // brackets are cut to get "12,15". An empty list gives "[]" and then "". The text
            // always has at least the brackets, so it is never blank and paymentIds is always set
            // here.
            paymentIdsString = ids.toString()
            if (!paymentIdsString.isBlank()) {
                paymentIdsString = paymentIdsString.replace("""\s+""".toRegex(), "")
                paymentIds = paymentIdsString.substring(1, paymentIdsString.length - 1)
            }

            Logger.logger("paymentIdsString : ${paymentIds} amount = $amount")
            // A zero total leaves the layout's default text in place.
            if (amount != 0.0) {
                tvAmount.text = "${context.resources.getString(R.string.total_amount)} ${"₹"}$amount"
            }
        }

        this.setSupportActionBar(toolbar)
        // The non-null assertion depends on setSupportActionBar having just installed the toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.btn_back)
    }


    /**
     * Only the up arrow acts, by closing the screen; every item is reported as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return true
    }


    /**
     * This method encodes the plain text into BASE64 data
     *
     * @param encode represents plain text data which needs to be encoded
     * @return encoded String is returned, or null if encoding fails
     */
    fun encodeBase64(encode: String): String? {
        println("[encodeBase64] Base64 encode : $encode")
        var base64: String? = null

        try {
            // Kotlin's toByteArray encodes as UTF-8 unless told otherwise.
            val encodeBase64Bytes = encode.toByteArray()
            base64 = Base64.getEncoder().encodeToString(encodeBase64Bytes)
        } catch (e: Exception) {
            println("Unable to decode : $e")
        }

        return base64
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null data intent, for example when the user backs out of the gateway, changes nothing
        // and leaves the Pay screen as it was.
        if (requestCode == 1) {
            println("---------INSIDE-------")
            if (data != null) {
                val message = data.getStringExtra("status")
                val resKeyArray = data.getStringArrayExtra("responseKeyArray")
                val resValueArray = data.getStringArrayExtra("responseValueArray")
                var txId = ""


                // Keys and values are paired by index. If "mer_txn" appears more than once, the
                // last value wins; if it is absent, txId stays empty.
                if (resKeyArray != null && resValueArray != null) {
                    for (j in resKeyArray.indices) {
                        println("  " + j + " resKey : " + resKeyArray[j] + " resValue : " + resValueArray[j])

                        if (resKeyArray[j] == "mer_txn") {
                            Logger.logger("txId = ${resValueArray[j]}")
                            txId = resValueArray[j]

                        }
                    }
                }

                // The text must match exactly; any other wording counts as not successful.
                isAtomSucces = message != null && message == "Transaction Successful!"

                Logger.logger("Receive message -->> $message")


                // Verification receives the raw arrays, so the backend decides the outcome, and
                // the gateway status text is only a fallback.
                launch {
                    val response = atomPaymentGatewayViewModel.atomPaymentVerify(loggedInUserId, resKeyArray, resValueArray)
                    Logger.logger("response = ${response?.toJson()}")

                    progressView.stop()
                    progressView.visibility = View.GONE

                    if (response != null) {
                        // Only a Success status leads to the thank-you screen; CLEAR_TOP and
                        // SINGLE_TOP reuse an existing instance lower in the task instead of
                        // stacking a new one.
                        if (response.status == AtomPaymentVerifyStatus.Success) {
                            val intent = Intent(context, ThankYouPaymentActivity::class.java)
                            intent.putExtra("child_details", selectedChild)

                            // The thank-you screen tells the cases apart by "tag_ids": "Store"
                            // also carries the order id, and fee payments send the string "null".
                            if (screen != null) {
                                if (screen == "Store") {
                                    intent.putExtra("fees_payment_id", checkOut.orderId)
                                    intent.putExtra("tag_ids", "Store")
                                }
                            } else {
                                intent.putExtra("tag_ids", "null")
                            }
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            intent.putExtra(Constants.TRANSACTIONID,txId)

                            startActivity(intent)
                            finish()

                            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                        } else {
                            // The backend message is preferred, and the generic failure text is
                            // used when it is null.
                            val errorMsg = response.message ?: context.resources.getString(R.string.atom_payment_failed)
                            showAlertDialogForPaymentFail(errorMsg)
                        }
                    } else if (isAtomSucces) {
                        if (screen != null) {
                            if (screen == "Store") {
                                val msg = context.resources.getString(R.string.payment_gateway_success_but_our_api_fail_message_for_store)
                                showAlertDialogForPaymentFail(msg)
                            }
                        } else {
                            val msg = context.resources.getString(R.string.payment_gateway_success_but_our_api_fail_message_for_fees)
                            showAlertDialogForPaymentFail(msg)
                        }
                    } else {
                        val msg = context.resources.getString(R.string.atom_payment_failed)
                        showAlertDialogForPaymentFail(msg)
                    }
                }

                // Dispatchers.Main posts the launched block, so these lines run before it starts:
                // the spinner appears and the pay controls hide until the coroutine stops the
                // spinner.
                progressView.start()
                progressView.visibility = View.VISIBLE
                tvAmount.visibility = View.GONE
                tvTaxCharges.visibility = View.GONE
                btnPay.visibility = View.GONE
            }
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside or pressing back, so every failure path
     * ends only when OK closes the activity.
     */
    private fun showAlertDialogForPaymentFail(msg: String) {
        val builder = AlertDialog.Builder(context)
        builder.setCancelable(false)
        builder.setTitle(context.resources.getString(R.string.app_name))
        builder.setMessage(msg)
        builder.setPositiveButton(context.resources.getString(R.string.ok)) { dialog, which ->
            dialog.cancel()
            finish()
        }
        builder.show()

    }

    /**
     * Builds a products/product element for each item with id, name and amount children, and
     * returns it without the XML declaration. Callers catch the parser exception themselves.
     */
    @Throws(ParserConfigurationException::class)
    fun createXmlForProducts(products: ArrayList<AtomAppConfigResponse.Product>):String? {

        val docFactory = DocumentBuilderFactory.newInstance()
        val docBuilder = docFactory.newDocumentBuilder()
        val doc = docBuilder.newDocument()

        val productList = ArrayList<String>()
        productList.add("1,TWO,5")
        productList.add("2,NSE,2000")

        // root element
        val rootElement = doc.createElement("products")
        doc.appendChild(rootElement)

        // Each product is destructured by its first three components, in the order productId,
        // productName, productAmount.
        products.forEach { (productId, productName, productAmount) ->

            var product: Element? = doc.createElement("product")
            rootElement.appendChild(product)


            var id = doc.createElement("id")
            id.appendChild(doc.createTextNode("$productId"))
            // The non-null assertion always holds, because createElement returns the new element.
            product!!.appendChild(id)


            var name = doc.createElement("name")
            name.appendChild(doc.createTextNode(productName))
            product.appendChild(name)


            var amount = doc.createElement("amount")
            amount.appendChild(doc.createTextNode("$productAmount"))
            product.appendChild(amount)
        }






            // serialize the document to a string and keep the part after the XML declaration
            try {
                val source = DOMSource(doc)

                val writer = StringWriter()
                val result = StreamResult(writer)
                val transformerFactory = TransformerFactory.newInstance()
                val transformer = transformerFactory.newTransformer()
                transformer.transform(source, result)
                writer.flush()
                val xml = writer.toString()
                // The default transformer writes something like "<?xml version=\"1.0\" …
                // standalone=\"no\"?><products>…". Splitting on "?" gives "<", the declaration
                // body, and "><products>…". Element 2 with its first character dropped is the bare
                // "<products>…</products>".
                val array=xml.split("\\?".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                var finalString = array[2]
                finalString = finalString.substring(1,finalString.length)

                Logger.logger("Product XML : $finalString")

                return finalString
            } catch (tfe: TransformerException) {
                tfe.printStackTrace()
            }

        // Reached only when serialization throws; the caller then keeps mprod null.
        return null

    }

    override fun onDestroy() {
        // Cancels a pending verification so that it cannot touch the views or start activities
        // after the screen is gone.
        sJob.cancelChildren()
        super.onDestroy()
    }

}
