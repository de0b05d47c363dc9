/*
 * Starts one benchmark test per call and waits for it to end. runTest checks the index, the global
 * running flag and that the fragment and activity exist, writing a negative code into
 * DeviceInfo.networkScores for each refused case. It then posts the test's display name to the
 * handler, builds an Intent for the matching activity and launches it through the fragment's
 * testLauncher. isSupportedAbi gates the Unity-based tests on the device's ABI list. After a
 * launch the calling thread waits until Global.awaitingTestResult is cleared elsewhere.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;


import com.company.product.OverrideUnityActivity;
import com.evterix.pt_mobile.DeviceInfo;
import com.evterix.pt_mobile.G3DComplex;
import com.evterix.pt_mobile.G3DSimple;
import com.evterix.pt_mobile.Global;
import com.evterix.pt_mobile.MyUnityPlayerActivity;
import com.evterix.pt_mobile.SystemInfo;
import com.evterix.pt_mobile.TestListFragment;

/*
 * A helper class that creates an Intent to run the benchmark tests as an Activity.
 */
public final class BenchmarkTestRunner {

    /**
     * Display names posted to the handler, indexed by the same testIdx that runTest receives.
     */
    public static final String[] TEST_NAMES = { "Simple Test", "Complex Test", "OpenGL ES using Unity", "OpenGL ES 3.0", "OpenCL" };

    /**
     * Gets a status message with the test name before each launch; the constructor stores a
     * TestListFragment.StatusHandler here.
     */
    public final Handler handler;
    public final TestListFragment fragment;
    public final Activity activity;

    /**
     * Decides from Build.SUPPORTED_ABIS whether the Unity-based tests may run. Example: ["x86_64",
     * "x86"] returns false at the first entry because x86 was not yet seen, while ["x86",
     * "x86_64"] returns true.
     */
    public static boolean isSupportedAbi() {
        String[] abis = Build.SUPPORTED_ABIS;
        boolean hasX86 = false;
        for (String abi: abis) {
            if (abi.equalsIgnoreCase("x86")) {
                hasX86 = true;
            }
            else if (abi.equalsIgnoreCase("x86_64")) {
                // An x86_64 entry decides alone: supported only if x86 was listed before it
                return hasX86;
            }
        }
        // Reached only when no x86_64 entry exists; any arm64-v8a, armeabi-v7a or x86 entry is
        // enough, so a list holding only "armeabi" gives false.
        for (String abi: abis) {
            if (abi.equalsIgnoreCase("arm64-v8a") || abi.equalsIgnoreCase("armeabi-v7a") || abi.equalsIgnoreCase("x86")) {
                return true;
            }
        }
        return false;
    }

    public BenchmarkTestRunner(TestListFragment.StatusHandler handler, TestListFragment fragment, Activity activity) {
        this.handler = handler;
        this.fragment = fragment;
        this.activity = activity;
    }

    public boolean runTest(int testIdx, DeviceInfo devInfo) {
        // Indexes outside 0 to 2 return false before anything is written to devInfo.
        if (testIdx < 0 || testIdx >= 3) {
            return false;
        }

        // Each refused case below stores a negative value in that test's networkScores slot and
        // returns false without launching: -1.0 when Global.isRunning is false, -8.0 for a missing
        // fragment or activity.
        if (!Global.isRunning) {
            devInfo.networkScores[testIdx] = -1.0;
            return false;
        }

        if (fragment == null) {
            devInfo.networkScores[testIdx] = -8.0;
            Log.e("PT", "Fragment is null. Unable to instantiate Intent.");
            return false;
        }

        if (activity == null) {
            devInfo.networkScores[testIdx] = -8.0;
            Log.e("PT", "Activity is null. Unable to instantiate Intent.");
            return false;
        }

        Bundle bundle = new Bundle();
        // Sent before the launch, with arg1 set to 0 and the name under the "Test Name" key.
        Message msg = new Message();
        bundle.putString("Test Name", TEST_NAMES[testIdx]);
        msg.arg1 = 0;
        msg.setData(bundle);
        handler.sendMessage(msg);

        if (testIdx == 0) {
            Intent intent = new Intent(activity, G3DSimple.class);
            fragment.testLauncher.launch(intent);
        } else if (testIdx == 1) {
            Intent intent = new Intent(activity, G3DComplex.class);
            fragment.testLauncher.launch(intent);
        } else if (testIdx == 2) {
            // Refused with -6.0 in the score slot when isSupportedAbi returns false.
            if (!isSupportedAbi()) {
                devInfo.networkScores[testIdx] = -6.0;
                return false;
            }
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
            // These preferences are stored as strings and parsed, with the OverrideUnityActivity
            // constants as defaults; a stored value that is not a whole number makes
            // Integer.parseInt throw.
            int numAsteroids = Integer.parseInt(sharedPref.getString("pref_g3d_num_asteroids", "" + OverrideUnityActivity.NumAsteroids));
            int testDuration = Integer.parseInt(sharedPref.getString("pref_g3d_test_duration", "" + OverrideUnityActivity.TestDuration));
            boolean enableSmoke = sharedPref.getBoolean("pref_g3d_enable_smoke", OverrideUnityActivity.EnableSmoke);
            int qualityLevel = Integer.parseInt(sharedPref.getString("pref_g3d_quality_level", "" + OverrideUnityActivity.QualityLevel));
            int renderOffScreen = Integer.parseInt(sharedPref.getString("pref_g3d_render_offscreen", "" + OverrideUnityActivity.RenderOffScreen));
            Intent intent = new Intent(activity, MyUnityPlayerActivity.class);
            intent.putExtra("NumAsteroids", numAsteroids);
            intent.putExtra("EnableSmoke", enableSmoke);
            intent.putExtra("TestDuration", testDuration);
            intent.putExtra("RenderOffScreen", renderOffScreen);
            // If less than 1 GB of memory is reported, run at the lowest quality level
            // with a maximum of 1000 asteroids.
            long totalMemBytes = SystemInfo.getMemInfo()[2] * 1024L;
            // A later putExtra for NumAsteroids replaces the earlier one. Example: 1500 asteroids
            // at quality 3 with a reported value of 900000 (times 1024 gives 921600000 bytes) runs
            // with 1000 asteroids at quality 0; at or above 1073741824 bytes the user's values
            // pass through.
            if (totalMemBytes < 1073741824) { 
                intent.putExtra("QualityLevel", 0);
                intent.putExtra("NumAsteroids", numAsteroids > 1000 ? 1000 : numAsteroids);
            }
            else {
                intent.putExtra("NumAsteroids", numAsteroids);
                intent.putExtra("QualityLevel", qualityLevel);
            }
            fragment.testLauncher.launch(intent);
        } else if (testIdx == 3) {
            if (!isSupportedAbi()) {
                devInfo.networkScores[testIdx] = -6.0;
                return false;
            }
            Intent intent = new Intent(activity, com.evterix.pt_mobile.MyUnityPlayerActivity.class);
            fragment.testLauncher.launch(intent);
        } else {
            devInfo.networkScores[testIdx] = -5.0;
            return false;
        }

        // Block until the flag is cleared again once the test has finished
        Global.awaitingTestResult = true;
        // The calling thread sleeps in 50 ms steps until Global.awaitingTestResult is set to false
        // elsewhere; an interrupt is printed and the wait goes on, so true is returned only after
        // the flag clears.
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
