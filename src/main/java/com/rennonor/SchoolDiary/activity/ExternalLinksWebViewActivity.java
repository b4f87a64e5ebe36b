package com.rennonor.SchoolDiary.activity;

/**
 * Opens an external link ("link") inside the app.
 */
public class ExternalLinksWebViewActivity extends WebViewActivity {
}
