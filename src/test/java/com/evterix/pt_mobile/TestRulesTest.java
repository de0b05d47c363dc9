/*
 * Checks two routines outside the home screen: TestCPU.QuickSort on char arrays, and a TestDisk
 * run of test index 2 against storage and memory figures set through Robolectric shadows.
 */
package com.evterix.pt_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import androidx.core.content.ContextCompat;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class TestRulesTest {

    @Test
    public void stringSortOrdersWholeStrings() {
        String[] in = {"BAC", "ACB", "CBA", "ABC", "BCA", "CAB"};
        char[][] s = new char[in.length][];
        for (int i = 0; i < in.length; i++)
            s[i] = (in[i] + "\0").toCharArray();
        TestCPU.QuickSort(s, 0, s.length - 1);
        String[] out = new String[s.length];
        for (int i = 0; i < s.length; i++)
            out[i] = new String(s[i], 0, 3);
        // The expected order is descending, so QuickSort is held to sort whole strings from
        // highest to lowest.
        assertArrayEquals(new String[]{"CBA", "CAB", "BCA", "BAC", "ACB", "ABC"}, out);
    }

    @Test
    public void externalReadUsesTheAppFolderOnce() {
        PerformanceTestMobile a = AppStart.main();
        File dir = ContextCompat.getExternalFilesDirs(a, null)[0];
        ShadowStatFs.registerStats(dir, 100000, 100000, 100000);   // 4 KB blocks: room for 128 MB
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        mem.availMem = 64L << 20;
        mem.threshold = 16L << 20;
        shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mem);

        DeviceInfo di = new DeviceInfo();
        di.resetScores();
        Global.isRunning = true;
        new TestDisk(a.homeFragment.messageHandler, a, false).runTest(2, di);
        Global.isRunning = false;

        assertTrue(di.storageScores[2] > 0);
        // The run must leave no folder named Android inside the app's external files folder.
        assertFalse(new File(dir, "Android").exists());
    }
}
