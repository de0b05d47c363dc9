/*
 * Runs the 2D and 3D graphics tests from the home fragment and checks what each writes into
 * devInfo: 2D rates in integerScores, 3D frame rates in networkScores. Each test starts a run with
 * startRun(suite, test) and drives it with runToEnd, which moves the main looper's clock while the
 * app's threads and activities progress. Other tests press Back inside each test to get -1, and
 * one full Java-mode run checks the marks and the upload to the local results server.
 */
package com.evterix.pt_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.ResultsServer;

/** The 2D and 3D tests, started from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class GraphicsTest {

    /**
     * Moves the main looper's clock (the tests' timing) on in 20 ms steps, giving the app's threads
     * about a tenth of that in real time, and follows the activities the run starts until it ends
     * (at most an hour of that clock).
     */
    private static void runToEnd(TestListFragment f) throws InterruptedException {
        // The loop ends as soon as the run stops; if the step limit is reached first, the
        // assertion below fails the test.
        for (int i = 0; i < 180000 && f.running; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            AppStart.driver.settle();
            Thread.sleep(2);
        }
        assertFalse(f.running);
    }

    private static TestListFragment run(int suite, int test) throws InterruptedException {
        // A fresh app per call; suite 3 is 2D and suite 4 is 3D, and test -1 runs every test of
        // the suite, each 2D score being checked.
        TestListFragment f = AppStart.main().homeFragment;
        f.startRun(suite, test);
        runToEnd(f);
        return f;
    }

    @Test
    public void each2DTestReturnsAPositiveRate() throws Exception {
        for (double s : run(3, -1).devInfo.integerScores)
            assertTrue(s > 0);
    }

    @Test
    public void simpleAndComplexScenesReturnPositiveFrameRates() throws Exception {
        TestListFragment f = run(4, 0);
        // The second scene runs on the same fragment after the first has ended, and both frame
        // rates stay side by side in devInfo.
        f.startRun(4, 1);
        runToEnd(f);
        assertTrue(f.devInfo.networkScores[0] > 0);
        assertTrue(f.devInfo.networkScores[1] > 0);
    }

    @Test
    public void unityTestReturnsThroughTestComplete() throws Exception {
        // Test 2 of suite 4 is the Unity player activity, as the Back test's list shows.
        assertTrue(run(4, 2).devInfo.networkScores[2] > 0);
    }

    @Test
    public void backInEach3DTestAndThe2DTestReturnsMinusOne() throws Exception {
        TestListFragment f = AppStart.main().homeFragment;
        Class<?>[] shown = {G3DSimple.class, G3DComplex.class, MyUnityPlayerActivity.class};
        for (int t = 0; t < 3; t++) {
            Class<?> test = shown[t];
            f.startRun(4, t);
            // Back is pressed only once that test's activity is on top; pressed earlier, it would
            // not reach the test.
            AppStart.driver.waitUntil(() -> test.isInstance(AppStart.driver.top()), 5000);
            AppStart.driver.back();
            runToEnd(f);
            assertEquals(-1, f.devInfo.networkScores[t], 0);
        }
        // The 2D test's surface goes with its window, which ends the test under way at once
        f.startRun(3, 0);
        AppStart.driver.waitUntil(() -> AppStart.driver.top() instanceof TestG2DActivity, 5000);
        // Waits half a second so the 2D test is under way when its window goes.
        AppStart.driver.waitFor(500);
        AppStart.driver.back();
        runToEnd(f);
        assertEquals(-1, f.devInfo.integerScores[0], 0);
    }

    @Test
    public void fullRunFillsThe2DAnd3DScoresAndMarksAndIsUploaded() throws Exception {
        ResultsServer.start(0);
        try {
            PerformanceTestMobile a = AppStart.javaMode();
            // commit writes at once, so auto-submit is on before the run button is clicked.
            PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("pref_auto_submit", true).commit();
            TestListFragment f = a.homeFragment;
            f.runButton.performClick();
            runToEnd(f);
            DeviceInfo d = f.devInfo;
            for (double s : d.integerScores)
                assertTrue(s > 0);
            for (double s : d.networkScores)
                assertTrue(s > 0);
            assertTrue(d.cpuScores[4] > 0);
            assertTrue(d.cpuScores[5] > 0);

            // The run goes to the results server, and its reply shows
            AppStart.driver.waitUntil(() -> ShadowDialog.getLatestDialog() != null, 20000);
            assertEquals("Baseline uploaded as BL#1.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            // The first stored baseline gets id 1, and downloading it must parse back to the same
            // 2D scores and marks.
            try (InputStream in = new URL("http://" + System.getProperty("pt.server") + "/download/1").openStream()) {
                DeviceInfo stored = BaselineYamlParser.parseBaseline(new String(in.readAllBytes(), "UTF-8"));
                assertArrayEquals(d.integerScores, stored.integerScores, 0);
                assertArrayEquals(d.cpuScores, stored.cpuScores, 0);
            }
        } finally {
            // In finally so the server stops even when an assertion fails.
            ResultsServer.stop();
        }
    }
}
