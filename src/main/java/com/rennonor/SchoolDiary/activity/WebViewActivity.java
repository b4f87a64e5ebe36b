/*
 * Loads one page in a WebView with JavaScript and DOM storage enabled, and shows a progress bar
 * from the start of each page load until it finishes. Back steps through the page history before
 * it leaves the screen.
 */
package com.rennonor.SchoolDiary.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;

/**
 * Shows the web page in "link"; "tag_ids" is the title, when given. The store help ("Help" from
 * Home) is shown once: after it the Home store row opens the store.
 */
public class WebViewActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        String link = getIntent().getStringExtra("link");
        String title = getIntent().getStringExtra("tag_ids");
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Without a title the link itself is shown; with neither, the toolbar title is null.
        toolbar.setTitle(title != null ? title : link);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final ProgressBar progressBar = findViewById(R.id.webProgress);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        // The flag is set as soon as the screen opens with exactly this title, whether or not the
        // page loads.
        if ("Help".equals(title)) {
            UserPreferenceManager.Companion.forUser(AppRennonor.getLoggedInUserId(), this).setStoreHelpScreen(true);
        }
        if (link != null) {
            webView.loadUrl(link.startsWith("http") ? link : "http://" + link);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's own history and leaves the screen only when there is no
        // earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every menu item is reported as handled; only Up finishes the screen.
        return true;
    }
}
