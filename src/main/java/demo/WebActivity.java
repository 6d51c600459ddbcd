/*
 * Hosts a JavaScript-enabled WebView, published through the static TSBridge.webView, that loads
 * the URL from the intent. Pressing Back finishes the activity first and then calls
 * TSBridge.backWebView.
 */
package demo;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Shows the H5 page that TSBridge.doWebView names in the extra "params". */
public class WebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TSBridge.webView = new WebView(this);
        TSBridge.webView.getSettings().setJavaScriptEnabled(true);
        setContentView(TSBridge.webView);
        TSBridge.webView.loadUrl(getIntent().getStringExtra("params"));
    }

    @Override
    public void onBackPressed() {
        finish();
        TSBridge.backWebView();
    }
}
