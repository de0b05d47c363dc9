/*
 * Checks the home screen: the navigation drawer and the titles it sets, and Java-mode runs
 * cancelled part way. A cancelled run must leave scores or -1 in devInfo, show the marks in the
 * list rows, and appear as My Device on the Compare tab. A run's state is read both from the
 * fragment's running flag and from Global.isRunning. Rows are read straight from the adapter, and
 * the drawer is slid by drawing frames while the looper's clock moves on.
 */
package com.evterix.pt_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import app.ui.AboutFragment;
import app.ui.BaselinesFragment;
import app.ui.CompareFragment;
import app.ui.GraphicsTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static TestListFragment startJava() {
        return AppStart.javaMode().homeFragment;
    }

    private static void waitForRun(TestListFragment f, long seconds) {
        // Waits up to the given seconds for the fragment's flag, then checks that the global flag
        // has cleared as well.
        AppStart.driver.waitUntil(() -> !f.running, seconds * 1000);
        assertFalse(f.running);
        assertFalse(Global.isRunning);
    }

    private static String result(TestListFragment f, int row) {
        // With a null convertView the adapter builds the row anew, so its text shows the current
        // scores without any layout pass.
        return ((TextView) f.adapter.getView(row, null, f.listLayout).findViewById(R.id.test_result)).getText().toString();
    }

    /** Lets the drawer slide: frames are drawn while the clock moves on. */
    private static void slide(PerformanceTestMobile a) {
        // Fifty 20 ms steps give the drawer one second of clock, with a frame drawn into an
        // offscreen 480 by 800 bitmap at each step.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            a.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void drawerSectionsAndToggle() {
        PerformanceTestMobile a = AppStart.main();
        assertSame(a.homeFragment, a.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        assertEquals("Home", a.getSupportActionBar().getTitle());
        // Sections 0 to 3 are Home, Baselines, Settings and About, as the tests open them.
        assertEquals(4, a.drawerList.getCount());

        // The home button toggles the drawer, and while it is open the bar shows originalTitle.
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        slide(a);
        assertTrue(a.drawerLayout.isDrawerOpen(a.drawerList));
        assertEquals(a.originalTitle, a.getSupportActionBar().getTitle());

        AppStart.openSection(a, 3);
        slide(a);
        assertFalse(a.drawerLayout.isDrawerOpen(a.drawerList));
        assertEquals("About", a.getSupportActionBar().getTitle());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AboutFragment);

        TestListFragment home = a.homeFragment;
        AppStart.openSection(a, 0);
        // Home returns the same fragment instance rather than a new one, so its run state
        // survives.
        assertSame(home, a.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        assertEquals("Home", a.getSupportActionBar().getTitle());
    }

    @Test
    public void javaRunScoresEveryTestAndShowsMarks() {
        TestListFragment f = startJava();
        f.runButton.performClick();
        // The click sets the global flag at once, before any test has started.
        assertTrue(Global.isRunning);
        // The graphics tests take minutes by their constants: the run is cancelled once the first
        // 2D test is under way; it ends with its score, the other graphics tests write -1
        AppStart.driver.waitUntil(() -> GraphicsTestRunner.TEST_NAMES[0].contentEquals(f.statusText.getText()), 180_000);
        // The second click cancels the run.
        f.runButton.performClick();
        waitForRun(f, 60);

        DeviceInfo d = f.devInfo;
        // A cancelled run is not ready and is scored under the old rules.
        assertFalse(d.ready);
        assertFalse(Global.isNewScoring);
        // Physics (6) and Extended Instructions (7) have no Java version: the code gives them 0
        for (int t = 0; t < 10; t++)
            assertTrue("CPU " + t, t == 6 || t == 7 ? d.memoryScores[t] == 0 : d.memoryScores[t] > 0);
        for (double s : d.gpuScores)
            assertTrue(s > 0);
        for (double s : d.storageScores)
            assertTrue(s > 0);
        assertTrue(d.integerScores[0] > 0);
        // Slots 1 to 4 were never reached, so each reads -1.
        assertArrayEquals(new double[] {-1, -1, -1, -1}, Arrays.copyOfRange(d.integerScores, 1, 5), 0);
        assertArrayEquals(new double[] {-1, -1, -1}, d.networkScores, 0);
        // PassMark, Memory and Disk marks, shown in the PassMark row and the suites' mark rows; the
        // CPU Mark of versionCode 25 weighs Physics and Extended Instructions, so Java mode gets 0
        for (int m : new int[] {0, 2, 3})
            assertTrue("mark " + m, d.cpuScores[m] > 0);
        // Row 0 shows PassMark and row 1 the CPU Mark; the Memory and Disk mark rows sit at 12 and
        // 15.
        assertEquals(Global.formatDecimal(d.cpuScores[0]), result(f, 0));
        assertEquals(Global.formatDecimal(d.cpuScores[1]), result(f, 1));
        assertEquals(Global.formatDecimal(d.cpuScores[2]), result(f, 1 + 11));
        assertEquals(Global.formatDecimal(d.cpuScores[3]), result(f, 1 + 11 + 3));
    }

    @Test
    public void cancelledRunLeavesMinusOneAndComparesStoredRun() {
        TestListFragment f = startJava();
        f.runButton.performClick();
        // Cancelled while the first CPU test (6 s) runs: it ends with its score, the rest write -1
        AppStart.driver.waitUntil(() -> f.statusText.getText().length() > 0, 5000);
        // The status names the first CPU test while it runs.
        assertEquals(Global.cpuTestNames[0], f.statusText.getText().toString());
        f.runButton.performClick();
        // The flag clears on the cancel click itself, before the run's thread has ended.
        assertFalse(Global.isRunning);
        waitForRun(f, 30);

        DeviceInfo d = f.devInfo;
        assertTrue(d.memoryScores[0] > 0);
        for (int t = 1; t < 9; t++)
            assertEquals(-1, d.memoryScores[t], 0);
        assertArrayEquals(new double[] {-1, -1}, d.gpuScores, 0);
        assertArrayEquals(new double[] {-1, -1, -1, -1}, d.storageScores, 0);
        assertArrayEquals(new double[] {-1, -1, -1, -1, -1}, d.integerScores, 0);
        assertArrayEquals(new double[] {-1, -1, -1}, d.networkScores, 0);
        // Row 3, a CPU test the run never reached, shows Cancelled.
        assertEquals("Cancelled", result(f, 3));

        // The Compare tab shows the stored run as My Device
        PerformanceTestMobile a = (PerformanceTestMobile) f.requireActivity();
        AppStart.openSection(a, 1);
        BaselinesFragment b = (BaselinesFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        b.tabHost.setCurrentTabByTag("compare");
        shadowOf(Looper.getMainLooper()).idle();
        // The Compare fragment keys its baselines by name, and the stored run is under My Device.
        DeviceInfo mine = ((CompareFragment) b.getChildFragmentManager().findFragmentByTag("compare")).baselines.get("My Device");
        assertFalse(mine.ready);
        assertArrayEquals(d.memoryScores, mine.memoryScores, 0);
        assertArrayEquals(d.cpuScores, mine.cpuScores, 0);
    }
}
