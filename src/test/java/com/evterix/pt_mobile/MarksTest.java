package com.evterix.pt_mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* The marks' rules in Global, against values worked out by hand from the weights (versionCode below 18). */
@RunWith(RobolectricTestRunner.class)
public class MarksTest {
    static final double MB = 1024 * 1024;

    static DeviceInfo run() {
        DeviceInfo di = new DeviceInfo();
        di.resetScores();
        Global.isNewScoring = false;
        // CPU tests; Physics and Extended Instructions give 0 in Java mode and stay out of this formula
        double[] cpu = {1000, 500, 100000, 100000, 10000000, 100000, 0, 0, 25};
        System.arraycopy(cpu, 0, di.memoryScores, 0, cpu.length);
        di.gpuScores[0] = di.gpuScores[1] = 100 * MB;
        di.storageScores[0] = di.storageScores[1] = 100 * MB;
        di.storageScores[2] = di.storageScores[3] = 50 * MB;
        double[] g2d = {1000, 1000, 20, 100, 3};
        System.arraycopy(g2d, 0, di.integerScores, 0, 5);
        di.networkScores[0] = di.networkScores[1] = 4;
        di.networkScores[2] = 2;
        return di;
    }

    @Test
    public void allFiveMarks() {
        DeviceInfo di = run();
        Global.computeAllScores(di, new int[]{1280, 720});
        assertEquals(41.563246, di.cpuScores[1], 1e-5);     // 7 weighted terms, harmonic mean, relative units
        assertEquals(1256.775681, di.memoryScores[9], 1e-5); // cross-platform: 4 terms, raw scores
        assertEquals(480, di.cpuScores[2], 1e-9);           // (17.3 + 78.7) / 0.2
        assertEquals(17728.296134, di.cpuScores[3], 1e-5);  // internal read/write only
        assertEquals(1158.917358, di.cpuScores[4], 1e-5);
        assertEquals(1309.662394, di.cpuScores[5], 1e-5);   // 1280 x 720 weighs 1.0
        assertEquals(0, di.resultCount);
        assertEquals(18.344556, di.cpuScores[0], 1e-5);

        Global.computeAllScores(di, new int[]{1920, 1080});
        assertEquals(1309.662394 * 1.5, di.cpuScores[5], 1e-5);   // 2.25 times the pixels weighs 2.25 * 0.4 + 0.6
    }

    @Test
    public void cachedDiskAndBadCpuTestLeftOut() {
        DeviceInfo di = run();
        di.storageScores[0] = 21 * di.storageScores[1];      // read 21 times the write: the cache was read
        di.storageScores[2] = 21 * di.storageScores[3];
        Global.computeAllScores(di, new int[]{1280, 720});
        assertEquals(0b101, di.resultCount);
        assertEquals(11.008951, di.cpuScores[0], 1e-5);     // four marks: overall * 0.6

        di.memoryScores[2] = -1;                             // a failed CPU test voids the CPU mark
        assertEquals(0, Global.computeCpuScore(di, false), 0);
    }
}
