/*
 * Shows the membership payment page for one child in a WebView and sends the user home once the
 * page redirects to a completed-payment URL. onCreate sets the shared AppRennonor.paymentStatus
 * flag and onDestroy clears it, so the flag is true while this screen exists. The back key is
 * ignored and the up button is disabled, so leaving depends on that redirect. Console output from
 * the page is written to the log.
 */
package com.rennonor.SchoolDiary.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.util.Common
import com.rennonor.SchoolDiary.util.Logger

class PaymentWebViewActivity : BaseActivity() {
    var appRennonor: AppRennonor = AppRennonor.getAppContext() as AppRennonor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.webview_activity)
        AppRennonor.paymentStatus = true
        init()
    }

    private fun init() {
        val webView: WebView = findViewById(R.id.webview)
        showActionBar()
        // getLong gives 0 when the extra is absent, so the URL would end in "/0".
        val childId = intent.extras!!.getLong("child_id")
        val webUrl = "https://portal.example/Web/membership/payment/$childId"
        webView.webViewClient = MyWebClient()
        webView.settings.domStorageEnabled = true
        webView.settings.javaScriptEnabled = true
        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(message: String, lineNumber: Int, sourceID: String) {
                Logger.logger("WebView $message -- From line $lineNumber of $sourceID")
            }

            // Returning true marks each console message as handled after logging it.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.apply {
                    Logger.logger("WebView ${message()} -- From line ${lineNumber()} of ${sourceId()}")
                }
                return true
            }
        }
        webView.loadUrl(webUrl)
        Common.showActionBar(this, resources.getString(R.string.app_name), null)
    }

    private fun showActionBar() {
        val actionBar = supportActionBar
        // Also called from onCreateOptionsMenu so the up button stays disabled after the menu is
        // built.
        actionBar!!.setDisplayHomeAsUpEnabled(false)
        actionBar.setHomeButtonEnabled(false)
    }

    /**
     * Finishing here triggers onDestroy, which clears paymentStatus.
     */
    fun startHomeActivity() {
        val homeIntent = Intent()
        homeIntent.setClass(this, HomeActivity::class.java)
        startActivity(homeIntent)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        showActionBar()
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        AppRennonor.paymentStatus = false
    }

    override fun onBackPressed() {
        // Back press is ignored on this screen
    }

    inner class MyWebClient : WebViewClient() {
        /**
         * Every URL is loaded into the same view; home opens only when both
         * "/membership/paymentcompleted" and "redirect=true" appear, ignoring case, so
         * ".../membership/PaymentCompleted?redirect=true" goes home while the same path without
         * redirect stays.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            Logger.logger("shouldOverrideUrlLoading $url")

            if (url.contains("/membership/paymentcompleted", true)) {
                if (url.contains("redirect=true", true)){
                    startHomeActivity()
                }
            }
            return true
        }
    }
}
