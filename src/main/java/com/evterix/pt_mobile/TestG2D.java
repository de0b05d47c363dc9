/*
 * Runs the 2D graphics test full screen in Graphics2DTestView with no title bar. Pressing back
 * ends the activity with RESULT_CANCELED and -1.0 for each of its five score extras.
 */
package com.evterix.pt_mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class TestG2D extends Activity{
	Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(new Graphics2DTestView(this, this));
	    context = this;
	}
	/**
	 * The extra names match the keys Benchmark.onActivityResult reads for request code 4.
	 */
	@Override
	public void onBackPressed() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("Solid Vectors", -1.0);
		resultIntent.putExtra("Transparent Vectors", -1.0);
		resultIntent.putExtra("Complex Vectors", -1.0);
		resultIntent.putExtra("Image Rendering", -1.0);
		resultIntent.putExtra("Image Filters", -1.0);
		setResult(Activity.RESULT_CANCELED, resultIntent);
		finish();
	}
}
