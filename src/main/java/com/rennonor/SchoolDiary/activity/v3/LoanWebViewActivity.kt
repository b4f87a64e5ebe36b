/*
 * Opens a loan page in a WebView, passing the child and academic-year ids from the launching
 * intent as query parameters. init builds the URL, turns on JavaScript and DOM storage, sends page
 * console output to Logger and starts the load. MyWebClient keeps followed links in the same
 * WebView and shows the progress view from page start to page finish. It also closes the screen
 * when a main-frame load fails. The launching intent must carry the url, childId and
 * academicYearId extras.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.util.Common
import com.rennonor.SchoolDiary.util.Logger

class LoanWebViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.loan_webview)
        init()
    }

    private fun init() {
        showActionBar()

        // Bundle.getLong returns 0 for a missing key, so an absent id still produces a URL, with
        // the value 0.
        val url = intent.extras!!.getString("url")
        val childId = intent.extras!!.getLong("childId")
        val academicYearId = intent.extras!!.getLong("academicYearId")

        Logger.logger("api = $url \n child id = $childId \n academic year id = $academicYearId")

        val loanRequestUrl = "https://school-diary.example/Web/$url"
        // Example: url "loan/request", childId 12 and academicYearId 3 give
        // .../Web/loan/request?childId=12&academicYearId=3.
        val finalUrl = "$loanRequestUrl?childId=$childId&academicYearId=$academicYearId"

        Logger.logger("LoanWebViewActivity url = $finalUrl")
        findViewById<WebView>(R.id.loanWebView).webViewClient = MyWebClient()
        findViewById<WebView>(R.id.loanWebView).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.loanWebView).settings.javaScriptEnabled = true
        // Both console callbacks forward messages to Logger; the newer overload returns true,
        // which marks each message as handled.
        findViewById<WebView>(R.id.loanWebView).webChromeClient = object: WebChromeClient() {
            override fun onConsoleMessage(message: String, lineNumber: Int, sourceID: String) {
                Logger.logger("WebView $message -- From line $lineNumber of $sourceID")
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.let {
                    Logger.logger("WebView ${it.message()} -- From line ${it.lineNumber()} of ${it.sourceId()}" )
                }
                return true
            }
        }
        findViewById<WebView>(R.id.loanWebView).loadUrl(finalUrl)
        // The spinner is shown right away so it covers the time before the first onPageStarted.
        findViewById<ProgressView>(R.id.progressView).visibility = View.VISIBLE
        findViewById<ProgressView>(R.id.progressView).start()

        Common.showActionBar(this, resources.getString(R.string.app_name), null)
    }

    private fun showActionBar() {
        // Hides the up arrow and turns off the home button on the action bar.
        supportActionBar!!.run {
            setDisplayHomeAsUpEnabled(false)
            setHomeButtonEnabled(false)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    inner class MyWebClient: WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            findViewById<ProgressView>(R.id.progressView).visibility = View.VISIBLE
            findViewById<ProgressView>(R.id.progressView).start()
        }

        /**
         * The request-based overload passes the URL string to the string overload, so both WebView
         * callback paths follow one rule.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return if (view != null && request != null) {
                shouldOverrideUrlLoading(view, request.url.toString())
            } else {
                super.shouldOverrideUrlLoading(view, request)
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Keep every followed link inside this WebView
            view.loadUrl(url)
            return true
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // Hides the spinner once any page, including a followed link, finishes loading.
            findViewById<ProgressView>(R.id.progressView).visibility = View.GONE
            findViewById<ProgressView>(R.id.progressView).stop()
        }

        /**
         * A load error in the main frame shows a toast and closes the screen.
         */
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            // Errors for subresources such as images or scripts return here; a null request is not
            // treated as a subresource error, so it still reaches the toast.
            if (request?.isForMainFrame == false) return
            Toast.makeText(this@LoanWebViewActivity, resources.getString(R.string.oops_something_went_wrong_please_try_again_later), Toast.LENGTH_LONG).show()
            finish()
        }
    }

}
