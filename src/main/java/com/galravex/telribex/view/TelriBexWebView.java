package com.galravex.telribex.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;


/**
 * WebView of the SDK's H5 pages: JavaScript and DOM storage on. Only links on the host of the
 * page the SDK loaded stay here, with the JS bridge; other links (other sites, app market,
 * payment or app schemes) are opened by the system from the activity set with setActivity.
 */
public class TelriBexWebView extends WebView {

    private Activity mActivity;
    private String pageHost;

    public TelriBexWebView(Context context) {
        this(context, null);
    }

    public TelriBexWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
        initSettings();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return openOutside(request.getUrl().toString());
            }
        });
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public void loadUrl(String url) {
        pageHost = Uri.parse(url).getHost();
        super.loadUrl(url);
    }

    /**
     * Returns true when the url was handed to another app; http(s) on the loaded page's host stays in this view.
     */
    public boolean openOutside(String url) {
        if (url == null || (url.startsWith("http://") || url.startsWith("https://")) && TextUtils.equals(Uri.parse(url).getHost(), pageHost)
                || mActivity == null) {
            return false;
        }
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Log.d("SDKTelriBex", "no app for " + url);
        }
        return true;
    }
}
