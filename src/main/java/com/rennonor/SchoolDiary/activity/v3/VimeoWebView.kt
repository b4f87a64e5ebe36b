/*
 * Loads the URL passed in the intent extra "link" into a full-screen WebView with JavaScript and
 * DOM storage enabled, showing a spinning progress view until loading ends. The inner client keeps
 * every navigation inside the same WebView and hides the spinner when a page finishes or a load
 * error is reported.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.R

class VimeoWebView: Activity() {

    lateinit var webView: WebView
    lateinit var progressView: ProgressView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vimeo_web_view)

        webView = findViewById(R.id.vimeoWebView)
        progressView = findViewById(R.id.progressView)
        // Callers must put the URL under the "link" key; if the intent carries no extras at all,
        // the !! throws here.
        val link = intent.extras!!.getString("link")

        // The client is attached before loadUrl so that callbacks for the first page already reach
        // it and can hide the spinner.
        webView.webViewClient = VimeoWebClient()
        webView.settings.domStorageEnabled = true
        webView.settings.javaScriptEnabled = true

        progressView.start()
        progressView.visibility = View.VISIBLE

        webView.setBackgroundColor(Color.BLACK)
        webView.loadUrl(link)

    }

    inner class VimeoWebClient: WebViewClient() {
        /**
         * Reloading the URL in this same view and returning true keeps tapped links from leaving
         * the activity.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            view?.loadUrl(url)
            return true
        }

        /**
         * The request-based overload forwards to the string overload so both callback variants
         * behave alike; null arguments fall back to the default handling.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            if (view != null && request != null) {
                return shouldOverrideUrlLoading(view, request.url.toString())
            }
            return super.shouldOverrideUrlLoading(view, request)
        }



        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            progressView.stop()
            progressView.visibility = View.GONE
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            // Errors also hide the spinner, so a failed load does not leave it spinning over the
            // black background.
            super.onReceivedError(view, request, error)
            progressView.stop()
            progressView.visibility = View.GONE
        }
    }

}
