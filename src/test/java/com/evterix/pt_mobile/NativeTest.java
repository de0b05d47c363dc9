package com.evterix.pt_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native libraries (src/main/native) as the home screen runs them, in native mode (the default). */
@RunWith(RobolectricTestRunner.class)
public class NativeTest {

    /** Clicks a home screen row and waits for its run to end. */
    private static void runRow(TestListFragment f, int row, long seconds) {
        shadowOf(f.listLayout).performItemClick(row);
        assertTrue(f.running);
        AppStart.driver.waitUntil(() -> !f.running, seconds * 1000);
        assertFalse(f.running);
    }

    private static String result(TestListFragment f, int row) {
        return ((TextView) f.adapter.getView(row, null, f.listLayout).findViewById(R.id.test_result)).getText().toString();
    }

    @Test
    public void nativeSuitesScoreEveryTestInItsUnitAndShowMarks() throws Exception {
        TestListFragment f = AppStart.main().homeFragment;
        // The CPU, Memory and Disk mark rows (1, 12, 20) run their suites
        runRow(f, 1, 120);
        runRow(f, 12, 90);
        runRow(f, 20, 90);

        DeviceInfo d = f.devInfo;
        assertTrue(d.ready);
        for (int t = 0; t < 10; t++)
            assertTrue("CPU " + t, d.memoryScores[t] > 0);
        for (double s : d.batteryScores)
            assertTrue(s > 0);
        for (int t = 0; t < 7; t++)
            assertTrue("memory " + t, d.floatScores[t] > 0);
        for (int t = 0; t < 4; t++)
            assertTrue("disk " + t, d.storageScores[t] > 0);
        for (int m = 0; m < 4; m++)
            assertTrue("mark " + m, d.cpuScores[m] > 0);

        // Each test row shows its result in its unit, each mark row its mark
        for (int s = 0, row = 1; s < 3; s++, row++)
            for (int t = 0; t < f.testNames(s).length; t++)
                assertTrue(result(f, ++row).endsWith(" " + Global.getUnitLabel(s + 1, t, true)));
        assertEquals(Global.formatDecimal(d.cpuScores[1]), result(f, 1));
        assertEquals(Global.formatDecimal(d.cpuScores[2]), result(f, 12));
        assertEquals(Global.formatDecimal(d.cpuScores[3]), result(f, 20));
    }

    @Test
    public void diskErrorCodeReachesItsResult() throws Exception {
        TestListFragment f = AppStart.main().homeFragment;
        // A plain file where the files folder should be: the library cannot create its test file
        File files = f.requireContext().getFilesDir();
        for (File c : files.listFiles())
            c.delete();
        assertTrue(files.delete() && files.createNewFile());

        runRow(f, 22, 30);   // Internal Storage Write
        assertEquals(-20, f.devInfo.storageScores[1], 0);
        assertEquals("Error -20", result(f, 22));
    }
}
