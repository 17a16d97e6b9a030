/*
 * A WebView that reapplies its settings and registers the ServiceManager bridge each time onResume
 * runs. Pages can then call that object's @JavascriptInterface methods through the global name
 * "ServiceManager". Links load inside this view, because shouldOverrideUrlLoading returns false.
 */
package com.tormerix.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PosWebView extends WebView {
    private WebSettings settings = null;
    public PosWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    @Override
    public void onResume() {
        super.onResume();
        // The settings object is fetched once and then reused on later resumes.
        if (this.settings == null) {
            this.settings = this.getSettings();
        }
        this.settings.setUseWideViewPort(true);
        this.settings.setLoadWithOverviewMode(true);
        this.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return false;
            }
        });
        this.settings.setJavaScriptEnabled(true);
        // Blocks file: URLs while still allowing content: URLs from content providers.
        this.settings.setAllowFileAccess(false);
        this.settings.setBuiltInZoomControls(true);
        this.settings.setDefaultTextEncodingName("UTF-8");
        this.settings.setAllowContentAccess(true);
        this.settings.setAppCacheEnabled(false);
        // Registering again under the same name replaces the earlier object. An injected object
        // becomes visible to pages only from the next page load.
        this.addJavascriptInterface(ServiceManager.getInstence(), "ServiceManager");
    }
}
