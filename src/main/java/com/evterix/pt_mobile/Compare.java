/*
 * Compares stored scores online each time the activity becomes visible. Both views are created
 * once in onCreate. On every resume, six scores are read from default preferences, using -3 for
 * any that were never stored. If a network is available, the web view loads a comparison page with
 * the scores as query parameters; otherwise a text message is shown instead.
 */
package com.evterix.pt_mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

public class Compare extends Activity {

	private WebView webView = null;
	private TextView messageView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		messageView = new TextView(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		float passmark = sharedPreferences.getFloat("com.evterix.pt_mobile.passmark", -3f);
		float cpumark = sharedPreferences.getFloat("com.evterix.pt_mobile.cpumark", -3f);
		float diskmark = sharedPreferences.getFloat("com.evterix.pt_mobile.diskmark", -3f);
		float memmark = sharedPreferences.getFloat("com.evterix.pt_mobile.memmark", -3f);
		float g2dmark = sharedPreferences.getFloat("com.evterix.pt_mobile.g2dmark", -3f);
		float g3dmark = sharedPreferences.getFloat("com.evterix.pt_mobile.g3dmark", -3f);
		// The array order matches the order of the query parameters in the URL below.
		float[] array = { passmark, cpumark, diskmark, memmark, g2dmark, g3dmark };
		if (isNetworkAvailable()) {
			setContentView(webView);
			// Floats are concatenated with their Java string form, so a missing score appears as
			// -3.0.
			webView.loadUrl("http://www.results.example/compare.php?device=your_device&passmark=" + array[0] + "&cpumark=" + array[1] + "&diskmark=" + array[2] + "&memmark=" + array[3] + "&g2dmark=" + array[4] + "&g3dmark=" + array[5]);
		} else {
			setContentView(messageView);
			messageView.setText("Internet connection required.");
		}
	}
	
	
	private boolean isNetworkAvailable() {
    	ConnectivityManager connectivityManager = 
    			(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    	// A null active network counts as offline, and a connection that is still being set up
    	// counts as available.
    	return activeNetworkInfo == null ? false : activeNetworkInfo.isConnectedOrConnecting();
	}
}
