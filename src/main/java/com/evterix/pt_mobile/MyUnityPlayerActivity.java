/*
 * Reports the result of one benchmark test back to the activity that launched this one, then
 * finishes. A completed test returns RESULT_OK with its score. Quitting returns RESULT_CANCELED
 * with a score of -1. Both replies carry request code 5 and test index 2, so the caller can tell
 * which test they belong to.
 */
package com.evterix.pt_mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.company.product.OverrideUnityActivity;

import app.ui.BenchmarkTestRunner;

public class MyUnityPlayerActivity extends OverrideUnityActivity {

    /**
     * Sets returncode and other data in the Bundle to be passed back to the calling activity.
     */
    @Override
    public void TestComplete(float result) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("RequestCode", 5);
        resultIntent.putExtra("TestIdx", 2);
        resultIntent.putExtra("TestName", BenchmarkTestRunner.TEST_NAMES[2]);
        // The float score is widened to double, so the receiver reads a double extra in both
        // outcomes.
        resultIntent.putExtra("Results", (double) result);

        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void QuitUnity () {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("RequestCode", 5);
        resultIntent.putExtra("TestIdx", 2);
        resultIntent.putExtra("TestName", BenchmarkTestRunner.TEST_NAMES[2]);
        // A negative score stands for no result.
        resultIntent.putExtra("Results", (double) -1);

        setResult(Activity.RESULT_CANCELED, resultIntent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("PT", "MyUnityPlayerActivity onCreate() called.");

        super.onCreate(savedInstanceState);
    }
}
