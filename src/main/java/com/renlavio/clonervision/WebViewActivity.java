/*
 * Shows the page given in EXTRA_URL in a WebView, with a cancelable loading dialog that closes
 * when a page finishes loading. Navigation stays inside the WebView. When a redirect to the
 * localhost fragment address appears, the access_token value is taken from it and returned to the
 * caller under result code 101 with the extra "accesstoken", and the activity closes.
 */
package com.renlavio.clonervision;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends BaseActivity{

    /**
     * Intent extra key under which the caller passes the page to load.
     */
    public static String EXTRA_URL = "extra_url";

    private WebView webView;
    ProgressDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        setTitle(getString(R.string.login_twitch));

        String url = getIntent().getStringExtra(EXTRA_URL);
        if(url == null) {
            Log.e("Twitch", "URL cannot be null");
            finish();
        }

        dialog = ProgressDialog.show(this, null, getString(R.string.Loading));
        dialog.setCancelable(true);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);//zoom out to fit the page width
        webView.getSettings().setUseWideViewPort(true);//support wide viewport of web
        webView.getSettings().setSupportZoom(true);//support zoom
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebViewClient(new MyWebViewClient());// when a link clicked, reload in WebView, rather than a browser
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes without setting a result, so the caller does not receive the 101 token result.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    class MyWebViewClient extends WebViewClient{

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs for every finished page; the dialog is dismissed each time.
            dialog.dismiss();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.contains("http://localhost/#")) {
                Log.e("Twitch token url", "Twitch token url received");
                int index = url.indexOf("access_token=");
                // The token ends at the next '&' after it, or with the address.
                int end = url.indexOf("&", index);
                String access_token = url.substring(index + "access_token=".length(), end < 0 ? url.length() : end);
                Intent intent = new Intent();
                intent.putExtra("accesstoken", access_token);
                WebViewActivity.this.setResult(101, intent);
                WebViewActivity.this.finish();
                return true;
            }
            // Returning false lets the WebView load every other address itself.
            return false;
        }

    }
}
