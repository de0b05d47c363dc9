/*
 * Checks baseline storage in two ways under Robolectric. A DeviceInfo with every field set is
 * written to a temp file by BaselineYamlParser and parsed back field by field. A two-record XML
 * search result is passed through BaselineXmlParser.parseResults to see that the record with no
 * usable ID is skipped while the next one is kept.
 */
package com.evterix.pt_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/* Baselines written and read back. */
@RunWith(RobolectricTestRunner.class)
public class BaselineDataTest {

    /**
     * Fills the array in place and returns it: base 100 gives 100.25, 101.25, 102.25 and so on, so
     * every slot differs and has a fraction; a shifted index or a value cut to an integer would
     * fail the comparisons.
     */
    private static double[] values(double[] scores, double base) {
        for (int i = 0; i < scores.length; i++)
            scores[i] = base + i + 0.25;
        return scores;
    }

    @Test
    public void writtenBaselineReadsBackWhole() throws Exception {
        DeviceInfo di = new DeviceInfo();
        di.selectedIndex = 42;
        di.ready = false;
        di.startTime = 1700000000L;
        di.numThreads = 4;
        di.resultCount = 5;
        di.versionName = "9.1.1003";
        di.versionCode = 30;
        di.manufacturer = "Maker";
        di.model = "Model X";
        di.device = "devx";
        di.product = "prodx";
        di.androidRelease = "15";
        di.sdkVersion = 35;
        di.cpuName = "Some CPU";
        di.cpuCoreCount = 2;
        // 64000000000 and, below, 8000000000 are beyond int range, so these fields have to come
        // back as longs.
        di.storageBytes = 64000000000L;
        di.externalStorage = 1234;          // small enough to come back as an Integer
        di.totalMemory = 8000000000L;
        di.screenWidth = 1080;
        di.screenHeight = 2400;
        di.dpi = 420;
        di.batteryTechnology = "Li-ion";
        di.hardware = "hw1";
        values(di.cpuScores, 100);
        values(di.memoryScores, 200);
        values(di.batteryScores, 300);
        values(di.floatScores, 400);
        values(di.integerScores, 500);
        values(di.networkScores, 600);
        values(di.storageScores, 700);

        File file = File.createTempFile("baseline", ".ptm");
        // writeBaseline reports success with true, and the read goes back through the file's path.
        assertTrue(BaselineYamlParser.writeBaseline(di, file));
        DeviceInfo back = BaselineYamlParser.parseBaseline(file.getPath());

        assertEquals(42, back.selectedIndex);
        assertFalse(back.ready);
        assertEquals(1700000000L, back.startTime);
        assertEquals(4, back.numThreads);
        assertEquals(5, back.resultCount);
        assertEquals("9.1.1003", back.versionName);
        assertEquals(30, back.versionCode);
        assertEquals("Maker", back.manufacturer);
        assertEquals("Model X", back.model);
        assertEquals("devx", back.device);
        assertEquals("prodx", back.product);
        assertEquals("15", back.androidRelease);
        assertEquals(35, back.sdkVersion);
        assertEquals("Some CPU", back.cpuName);
        assertEquals(2, back.cpuCoreCount);
        assertEquals(64000000000L, back.storageBytes);
        assertEquals(1234, back.externalStorage);
        assertEquals(8000000000L, back.totalMemory);
        assertEquals(1080, back.screenWidth);
        assertEquals(2400, back.screenHeight);
        assertEquals(420, back.dpi);
        assertEquals("Li-ion", back.batteryTechnology);
        assertEquals("hw1", back.hardware);
        // A delta of 0 requires the exact doubles back, fractions included.
        assertArrayEquals(di.cpuScores, back.cpuScores, 0);
        assertArrayEquals(di.memoryScores, back.memoryScores, 0);
        assertArrayEquals(di.batteryScores, back.batteryScores, 0);
        assertArrayEquals(di.floatScores, back.floatScores, 0);
        assertArrayEquals(di.integerScores, back.integerScores, 0);
        assertArrayEquals(di.networkScores, back.networkScores, 0);
        assertArrayEquals(di.storageScores, back.storageScores, 0);
    }

    @Test
    public void searchResultWithABadNumberIsDroppedAndTheNextKept() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // The first baseline's baselineId is empty, so it holds no number, while the second one
        // has 7.
        parser.setInput(new StringReader("<results><baseline><baselineId></baselineId><PhoneModel>A</PhoneModel></baseline>"
                + "<baseline><baselineId>7</baselineId><PhoneModel>B</PhoneModel></baseline></results>"));
        // Moves to the <results> start tag, where parseResults begins.
        parser.nextTag();
        ArrayList<BaselineXmlParser.BaselineRecord> records = BaselineXmlParser.parseResults(parser);
        // Exactly one record comes back: the bad one is dropped, and parsing goes on to record B.
        assertEquals(1, records.size());
        assertEquals(7, records.get(0).baselineId);
    }
}
