/*
 * Shows an HTML page bundled in the app's assets in a full-screen WebView, with page navigation
 * handled by a custom WebViewClient built around this activity.
 */
package com.evterix.pt_mobile;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class About extends Activity {
	WebViewClient webViewClient = new AboutWebViewClient(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.setWebViewClient(webViewClient);
		setContentView(webView);
		webView.loadUrl("file:///android_asset/ptm.htm");
	}
}
