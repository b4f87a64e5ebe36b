/*
 * Hosts a payment gateway page in a WebView and watches its navigations to decide when the payment
 * has ended. onCreate reads the child, the type ("0" for fee payments, "1" for store products),
 * the return URL and the gateway URL from the intent extras, then loads the gateway URL with type
 * and comma-joined ids as query parameters. Popups the page opens are added as child WebViews that
 * share the same clients. MyWebClient compares each navigation with returnUrl: a successful return
 * either finishes the screen or opens ThankYouPaymentActivity, while success=false or a main-frame
 * error closes the screen with a toast.
 */
package com.rennonor.SchoolDiary.activity

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.MenuItem
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.Toast

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.v2.ThankYouPaymentActivity
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.Payment
import com.rennonor.SchoolDiary.util.Constants
import com.rennonor.SchoolDiary.util.Logger

class GatewayWebViewActivity : BaseActivity() {
    /**
     * Holds the "tag_ids" extra; "0" selects fee payments and "1" store products, and a successful
     * return reads it with !! to pick the next step.
     */
    var type: String? = null
    private var paymentGateway: String? = null
    /**
     * Only the most recently created popup is held here, so onCloseWindow removes only that one.
     */
    private var newWindowWebView: WebView? = null
    private lateinit var webUrl: String
    /**
     * Absolute URL the gateway redirects to when it is done; isSuccessfulReturn compares each
     * navigation against it.
     */
    lateinit var returnUrl: String
    /**
     * Comma-separated ids sent as the ids query parameter and passed on to the thank-you screen;
     * stays empty for any type other than "0" or "1".
     */
    var paymentIds: String = ""
    lateinit var webView: WebView
    var child: Child = Child()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gateway_web_view)
        showActionBar()
        webView = findViewById(R.id.googleWebView)
        child = intent.getSerializableExtra("child_details") as Child
        paymentGateway = intent.getSerializableExtra("PaymentGateway") as? String
        type = intent.extras!!.getString("tag_ids")
        returnUrl = intent.extras!!.getString("returnUrl")!!
        // A relative value such as "/pay/return" is joined to the portal base, giving
        // ".../Web/pay/return"; the "http" prefix check also accepts https URLs.
        if (!returnUrl.startsWith("http")) returnUrl = "https://portal.example/Web/" +
                returnUrl.removePrefix("/")
        webUrl = intent.extras!!.getString("Url")!!
        if (type == "0") {
            // Ids are formatted as "[1, 2, 3]"; whitespace and brackets are stripped
            val arrayPaymentIds = (intent.getSerializableExtra("fees_option") as ArrayList<Payment>)
                .map { payment -> payment.id }
                .toString()
            // List.toString never yields a blank string (an empty list gives "[]"), so this always
            // runs: [12, 7] becomes "[12, 7]", then "[12,7]", then "12,7", and an empty list ends
            // as "".
            if (arrayPaymentIds.isNotBlank()) {
                paymentIds = arrayPaymentIds.replace("\\s+".toRegex(), "")
                    .let { ids -> ids.substring(1, ids.length - 1) }
            }
        } else if (type == "1") {
            // For store purchases the ids arrive already formatted as one string extra.
            paymentIds = intent.getSerializableExtra("storeProducts") as String
        }

        // For example, "/gateway/pay" with type "0" and ids "12,7" loads the portal base plus
        // "gateway/pay?type=0&ids=12,7"; a null type appears as "null" through the string
        // template.
        val sourceUrl = if (webUrl.startsWith("http", true)) {
            "${webUrl.removePrefix("/")}?type=${type}&ids=${paymentIds}"
        } else {
            "https://portal.example/Web/${webUrl.removePrefix("/")}?type=${type}&ids=${paymentIds}"
        }
        Logger.logger("GatewayUrl : ${paymentIds} ")
        Logger.logger("GatewayUrl= $sourceUrl")
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.btn_back)
        webView.webViewClient = MyWebClient()
        webView.settings.domStorageEnabled = true
        webView.settings.javaScriptEnabled = true
        // Multiple windows plus automatic opening let gateway scripts call window.open, which
        // arrives at onCreateWindow below.
        webView.settings.setSupportMultipleWindows(true)
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.webChromeClient = object : WebChromeClient() {
            // The popup is stacked over the main view, handed to WebView through the
            // WebViewTransport in resultMsg, and sending the message completes the window
            // creation; returning true reports that a window was made.
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                newWindowWebView = WebView(this@GatewayWebViewActivity).apply {
                    webViewClient = MyWebClient()
                    layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    settings.domStorageEnabled = true
                    settings.javaScriptEnabled = true
                    settings.setSupportMultipleWindows(true)
                    settings.javaScriptCanOpenWindowsAutomatically = true
                    // Sharing the chrome client lets a popup open further popups and report its
                    // own close through onCloseWindow.
                    webChromeClient = webView.webChromeClient
                }
                webView.addView(newWindowWebView)
                (resultMsg!!.obj as WebView.WebViewTransport).webView = newWindowWebView
                resultMsg.sendToTarget()
                return true
            }

            override fun onCloseWindow(window: WebView?) {
                if (window == newWindowWebView && newWindowWebView != null) {
                    webView.removeView(window)
                    newWindowWebView?.destroy()
                    newWindowWebView = null
                }
                super.onCloseWindow(window)
            }
        }
        webView.loadUrl(sourceUrl)
    }

    /**
     * The toolbar up button leads to the same exit confirmation as the back key.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                showAlertDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Yes shows a cancellation toast and finishes the screen; No only dismisses the dialog and
     * leaves the page loaded. The Material alert theme is used on Lollipop and later.
     */
    private fun showAlertDialog() {
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert) else AlertDialog.Builder(this))
            .setTitle("Do you really want to exit?")
            .setPositiveButton("Yes") { _, _ ->
                Toast.makeText(this, "Transaction cancelled.", Toast.LENGTH_LONG).show()
                finish()
            }
            .setNegativeButton("No") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    private fun showActionBar() {
        val actionBar = supportActionBar
        actionBar?.setLogo(R.drawable.btn_back)
        actionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Back never walks the web history; it always goes through the exit dialog.
     */
    override fun onBackPressed() {
        showAlertDialog()
    }

    inner class MyWebClient : WebViewClient() {
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            // Only a failed main-frame request reports an error and closes the screen.
            if (request?.isForMainFrame != true) return
            Toast.makeText(this@GatewayWebViewActivity, resources.getString(R.string.oops_something_went_wrong_please_try_again_later), Toast.LENGTH_LONG).show()
            finish()
        }

        /**
         * Forwards to the string overload when both view and request are present; otherwise the
         * default WebViewClient behaviour applies.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return view?.let { nnView ->
                request?.let { nnRequest ->
                    shouldOverrideUrlLoading(nnView, nnRequest.url.toString())
                } ?: super.shouldOverrideUrlLoading(
                    nnView,
                    request
                )
            } ?: super.shouldOverrideUrlLoading(view, request)
        }

        /**
         * http and https URLs are loaded into the same view and true is returned, so WebView does
         * not navigate a second time; other schemes are not loaded but are still consumed.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.startsWith("http", true) || url.startsWith("https", true)) view.loadUrl(url)
            Logger.logger("shouldOverrideUrlLoading $url")
            when {
                // The success check runs first, so a matching return with success=true never
                // reaches the failure branch, while success=false anywhere in any URL finishes the
                // screen.
                isSuccessfulReturn(url) -> {
                    // Type "1" opens the thank-you screen without finishing this one; any type
                    // besides "0" or "1" does nothing on success.
                    when (type!!) {
                        "1" -> {
                            val intent = Intent(this@GatewayWebViewActivity, ThankYouPaymentActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            intent.putExtra("fees_payment_id", paymentIds)
                            intent.putExtra("tag_ids", "Store")
                            intent.putExtra("child_details", child)
                            intent.putExtra(Constants.TRANSACTIONID, "")
                            startActivity(intent)
                        }
                        "0" -> {
                            finish()
                        }
                    }
                }
                url.contains("success=false", true) -> {
                    Toast.makeText(this@GatewayWebViewActivity, "Transaction failed.", Toast.LENGTH_LONG).show()
                    finish()
                }
            }
            return true
        }

        private fun isSuccessfulReturn(url: String): Boolean {
            val target = Uri.parse(url)
            val expected = Uri.parse(returnUrl)
            return target.scheme.equals(expected.scheme, true) &&
                    target.host.equals(expected.host, true) &&
                    target.port == expected.port &&
                    (target.path ?: "").startsWith(expected.path ?: "", true) &&
                    target.getQueryParameter("success").equals("true", true)
        }
    }

}
