/*
 * Launches one of the five 2D graphics tests per call and blocks until it ends. runTest checks the
 * index, the global running flag and the fragment and activity, storing a negative code in
 * DeviceInfo.integerScores on refusal. It then posts the test's display name to the handler and
 * starts TestG2DActivity through the fragment's testLauncher, passing the index as the "TestIdx"
 * extra.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;


import com.evterix.pt_mobile.DeviceInfo;
import com.evterix.pt_mobile.Global;
import com.evterix.pt_mobile.TestG2DActivity;
import com.evterix.pt_mobile.TestListFragment;

/*
 * A helper class that creates an Intent to run the 2D graphics tests as an Activity.
 */
public final class GraphicsTestRunner {

    public static final String[] TEST_NAMES = { "Solid Vectors", "Transparent Vectors", "Complex Vectors", "Image Rendering", "Image Filters" };

    public final Handler handler;
    public final TestListFragment fragment;
    public final Activity activity;

    public GraphicsTestRunner(TestListFragment.StatusHandler handler, TestListFragment fragment, Activity activity) {
        this.handler = handler;
        this.fragment = fragment;
        this.activity = activity;
    }

    public boolean runTest(int testIdx, DeviceInfo devInfo) {
        // Indexes outside 0 to 4 return false and leave devInfo untouched.
        if (testIdx < 0 || testIdx >= 5) {
            return false;
        }

        if (!Global.isRunning) {
            // Refusals write -1.0 when nothing is running and -8.0 when the fragment or activity
            // is missing, each in the test's integerScores slot.
            devInfo.integerScores[testIdx] = -1.0;
            return false;
        }

        if (fragment == null) {
            devInfo.integerScores[testIdx] = -8.0;
            Log.e("PT", "Fragment is null. Unable to instantiate Intent.");
            return false;
        }

        if (activity == null) {
            devInfo.integerScores[testIdx] = -8.0;
            Log.e("PT", "Activity is null. Unable to instantiate Intent.");
            return false;
        }

        Bundle bundle = new Bundle();
        Message msg = new Message();
        bundle.putString("Test Name", TEST_NAMES[testIdx]);
        msg.arg1 = 0;
        msg.setData(bundle);
        handler.sendMessage(msg);

        // The same activity is started for every index; only the TestIdx extra differs.
        Intent intent = new Intent(activity, TestG2DActivity.class);
        intent.putExtra("TestIdx", testIdx);
        fragment.testLauncher.launch(intent);

        // Block until the flag is cleared again once the test has finished
        Global.awaitingTestResult = true;
        // Polls the shared flag every 50 ms on the calling thread; interrupts are printed and
        // ignored, so the method returns true only after the flag is cleared.
        while (Global.awaitingTestResult == true) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
