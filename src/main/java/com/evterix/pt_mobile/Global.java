package com.evterix.pt_mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

import app.ui.MathUtil;

import app.ui.CancelClickListener;

/**
 * Static flags and the score and format helpers below are shared across the app; computeAllScores
 * fills cpuScores in DeviceInfo from the raw result arrays.
 */
public class Global {

    // True while a run goes on: each test checks it before it starts, and Cancel or Back clears it.
    public static volatile boolean isRunning;
    public static boolean isPrivateMode;
    /* Holds status of whether new memory scoring is active. */
    public static boolean isNewScoring;
    /* Holds status of whether to use scale factor on scores. */
    public static boolean useScaleFactors;
    public static boolean awaitingTestResult;
    /* Writer for writing messages to the debug log file. */
    public static BufferedWriter debugLogWriter;
    /* Holds status of whether debugging logging is enabled or disabled. */
    public static boolean isDebugLogging;

    /**
     * Names of the various overall scores tests.
     */
    public static final String [] overallTestNames =    {"PassMark",
            "CPU Mark",
            "Memory Mark",
            "Disk Mark",
            "G2D Mark",
            "G3D Mark"};

    /**
     * Names of the various CPU tests.
     */
    public static final String [] cpuTestNames =    {"Integer Math",
            "Floating Point Math",
            "Find Prime Numbers",
            "Random String Sorting",
            "Data Encryption",
            "Data Compression",
            "Physics",
            "Extended Instructions",
            "Single Thread",
            "Cross-Platform Mark"};

    /**
     * Names of the various storage tests.
     */
    public static final String [] storageTestNames =    {
            "Internal Storage Read",
            "Internal Storage Write",
            "External Storage Read",
            "External Storage Write"};

    public static final String [] javaMemoryTestNames =    {
            "Memory Read",
            "Memory Write"};

    /**
     * Names of the various memory tests.
     */
    public static final String [] memoryTestNames =  {
            "Database Operations",
            "Memory Read Cached",
            "Memory Read Uncached",
            "Memory Write",
            "Available RAM",
            "Memory Latency",
            "Memory Threaded"
    };

    public static String getSearchUrl (int versionCode, String versionName) {
        System.loadLibrary("PerformanceTimer");
        // The native method takes versionName first and versionCode second, the reverse of this
        // method's parameter order. Calling System.loadLibrary again for a library already loaded
        // has no further effect.
        return bNvXQf3NsR8MpLRE(versionName,versionCode);
    }

    private static native String bNvXQf3NsR8MpLRE(String versionName, int versionCode);

    public static String getUploadUrl (int versionCode, String versionName) {
        System.loadLibrary("PerformanceTimer");
        // Same argument order as above: versionName, then versionCode.
        return La2rcmrr2L4BRrYq(versionName, versionCode);
    }

    private static native String La2rcmrr2L4BRrYq(String versionName,int versionCode);

    /**
     * Takes a size in bytes, works out what units to express it in, e.g. MB, GB etc. and returns a
     * string with both the number and the units.
     *
     * @param sizeInBytes,   The size to be converted.
     * @return  Returns a human-readable string representing the size.
     */
    public static String formatByteSize(long sizeInBytes) {
        // Units are binary (1 KB = 1024 bytes). For example 1536 gives "1.5 KB" and 5,000,000
        // gives "4.8 MB"; from 100 up in a unit the decimal is dropped, as in "200 MB". Values
        // below 1024, negatives included, print as a plain byte count.
        String label;

        if (sizeInBytes < 1024)
            label = sizeInBytes + " Bytes";
        else if (sizeInBytes < (1024 * 1024))
            label = formatDecimal ((double)sizeInBytes / (double)1024) + " KB";
        else if (sizeInBytes < (1024 * 1024 * 1024))
            label = formatDecimal ((double)sizeInBytes / (double)(1024 * 1024) )+ " MB";
        else
            label = formatDecimal ((double)sizeInBytes / (double)(1024 * 1024 * 1024)) + " GB";

        return label;
    }

    /**
     * Takes a data rate in bytes/sec, works out what units to express it in, e.g. MB, GB etc. and returns a
     * string with both the number and the units.
     *
     * @param rateInBytesPerSec,   The size to be converted.
     * @return  Returns a human-readable string representing the size.
     */
    public static String formatByteRate(double rateInBytesPerSec) {
        String label;

        // The comparisons are strict, so exactly 1,048,576 bytes/sec shows as "1024 KBytes /
        // Sec.". There is no unit above MBytes, so very large rates stay in MBytes.
        if (rateInBytesPerSec > (1024 * 1024))
            label = formatDecimal (rateInBytesPerSec / (1024 * 1024) )+ " MBytes / Sec.";
        else if (rateInBytesPerSec > 1024)
            label = formatDecimal (rateInBytesPerSec / 1024 )+ " KBytes / Sec.";
        else
            label = formatDecimal (rateInBytesPerSec)+ " Bytes / Sec.";

        return label;
    }

    /**
     * Convenience function for writing a string to the debug log file. The string has a timestamp
     * prepended before it is written to the log file.
     * Only writes string if debug logging is enabled.
     *
     * @param logEntry  Text to be written to the log file.
     */
    public static void writeDebugLog (String logEntry) {

        // Entries are dropped silently when logging is off or no log file could be opened.
        if (!Global.isDebugLogging)
            return;

        if (Global.debugLogWriter == null)
            return;

        Date date= new Date();
        try {
            // Flushing after each entry puts it in the file even if the process ends without
            // closing the writer. A failed write is only printed and the entry is lost.
            Global.debugLogWriter.write(new Timestamp(date.getTime()) + " " + logEntry + "\n");
            Global.debugLogWriter.flush();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes sure the relevant messages are logged when enabling debug logging.
     *
     * @param activity      The activity from which the messages box should be displayed.
     * @param debugLogging  Whether or not global debug logging is enabled.
     */
    public static void showDebugLocation (Context activity, boolean debugLogging) {
        PackageInfo pInfo = null;

        if (Global.isDebugLogging != debugLogging) {
            Global.isDebugLogging = debugLogging;
        }

        // Turning logging off returns here without touching debugLogWriter; writeDebugLog stops
        // writing because it checks isDebugLogging first.
        if (!Global.isDebugLogging)
            return;

        ArrayList<SystemInfo.StorageInfo> storages = SystemInfo.getStorageVolumes(activity);
        int numStorages = storages.size();
        // With no storage volume there is nowhere to write, so the writer is cleared and no dialog
        // is shown.
        if (numStorages < 1) {
            Global.debugLogWriter = null;
            return;
        }

        // The log goes on the last volume in the returned list.
        SystemInfo.StorageInfo storageLocation = storages.get(numStorages - 1);
        String path = storageLocation.file.getPath();
        File debugDir = new File(path + "/Android/data/com.evterix.pt_mobile/debug/");

        /* Make sure dir exists, otherwise create it */
        if (!debugDir.exists()){
            // The result of mkdirs is not checked; if the directory still does not exist, opening
            // the file below throws and the catch clears the writer.
            debugDir.mkdirs();
        }

        try {
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        File debugFile = new File (debugDir.getPath() + "/debug.log");
        try {
            // Append mode keeps entries from earlier sessions. The writer must be assigned before
            // the writeDebugLog calls below, which return early while it is null.
            if (Global.debugLogWriter != null)
                Global.debugLogWriter.close();
            Global.debugLogWriter = new BufferedWriter(new FileWriter(debugFile, true));

            if (pInfo == null)
                writeDebugLog ("PT Mobile Version: Unknown");
            else
                writeDebugLog ("PT Mobile Version: "+ pInfo.versionName);

            // Write details about device
            writeDebugLog ("Device: " + Build.MODEL + " ( " + Build.DEVICE + " )");
            writeDebugLog ("Android OS: " + Build.VERSION.RELEASE + " ( API Level: " + Build.VERSION.SDK_INT + " )");
        }
        catch (IOException e) {
            // A null writer makes writeDebugLog return early and skips the dialog below.
            Global.debugLogWriter = null;
            e.printStackTrace();
        }

        if (Global.debugLogWriter == null)
            return;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        // set title
        alertDialogBuilder.setTitle("Debug file location:");

        // set dialog message
        alertDialogBuilder.setMessage(debugDir.getPath() + "/debug.log")
                .setCancelable(true)
                .setNegativeButton("Okay",new CancelClickListener());

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Takes a value representing a CPU clock speed in KHz and returns a string representing the
     * speed in MHz
     *
     * @param clockSpeedKHz,   The clock speed to be converted.
     * @return  Returns a human-readable string representing the speed.
     */
    public static String formatClockSpeed(long clockSpeedKHz) {
        String label;

        // Above 100,000 KHz the value is shown in MHz. The long division truncates: 1,843,250 KHz
        // gives 1843, shown as "1843 MHz" with no decimal because formatDecimal drops it from 100
        // up. 96,000 KHz stays "96000 KHz".
        if (clockSpeedKHz > 100000)
            label = formatDecimal (clockSpeedKHz/1000)+ " MHz";
        else
            label = clockSpeedKHz + " KHz";

        return label;
    }

    /**
     * Any negative score among those checked gives 0. With expressInAbsoluteUnits false both
     * branches return relative units: below versionCode 25 the result is multiplied by
     * 0.17436926f, from 25 on it is divided by it only for absolute units. computeAllScores
     * divides by the same float literal, so it must stay identical in both places.
     */
    public static double computeCpuScore (DeviceInfo deviceInfo, boolean expressInAbsoluteUnits) {
        double result = 0;
        boolean scoresInvalid = false;

        for (int score = 0; score < deviceInfo.memoryScores.length; score++) {
            // Index 9 is skipped because computeCrossPlatformScore writes it, and computeAllScores calls
            // that only after this method. Below versionCode 25 indices 6 and 7 are not in the
            // formula.
            if ((score == 9) || ((deviceInfo.versionCode < 25) && ((score == 7) || (score == 6))))
                continue;

            if (deviceInfo.memoryScores[score] < 0)
                scoresInvalid = true;
        }

        if (!scoresInvalid) {
            if (deviceInfo.versionCode < 25) {
                double sum = MathUtil.addWeightedReciprocal(deviceInfo.memoryScores[0], 0.7108697891235352, 1.0, 0.0);
                sum = MathUtil.addWeightedReciprocal(deviceInfo.memoryScores[1], 2.548072099685669, 1.0, sum);
                sum = MathUtil.addWeightedReciprocal(deviceInfo.memoryScores[2], 0.0018313799519091845, 1.0, sum);
                sum = MathUtil.addWeightedReciprocal(deviceInfo.memoryScores[3], 0.0017956399824470282, 1.0, sum);
                sum = MathUtil.addWeightedReciprocal(deviceInfo.memoryScores[4], 2.3739999960525893E-5, 1.0, sum);
                sum = MathUtil.addWeightedReciprocal(deviceInfo.memoryScores[5], 0.0016904500080272555, 1.0, sum);
                // Six weighted terms plus the index 8 term make seven, hence the division by 7.
                result = 1 / ((1 / (deviceInfo.memoryScores[8] * 6.646726608276367) + sum) / 7);

                if (!expressInAbsoluteUnits) {
                    result *= 0.17436926f;
                }
            }
            else {
                double sum = MathUtil.addWeightedReciprocal(deviceInfo.memoryScores[0], 0.14900198578834534, 1.0, 0.0);
                sum = MathUtil.addWeightedReciprocal(deviceInfo.memoryScores[1], 0.27131199836730957, 1.0, sum);
                // These raw scores are rescaled before weighting. A score of exactly 0 passes the
                // check above but makes its term infinite, which drives the result to 0.
                sum += 1 / (deviceInfo.memoryScores[2] / 1000000 * 296.1871032714844);
                sum += 1 / (deviceInfo.memoryScores[3] / 1000 * 0.3923107087612152);
                sum += 1 / (deviceInfo.memoryScores[4] / (1024*1024) * 0.8766778707504272);
                sum += 1 / (deviceInfo.memoryScores[5] / 1024 * 0.03497033193707466);
                sum = MathUtil.addWeightedReciprocal(deviceInfo.memoryScores[8], 4.908771991729736, 1.0, sum);
                sum = MathUtil.addWeightedReciprocal(deviceInfo.memoryScores[6], 17.81818199157715, 1.0, sum);
                // Indices 0 to 8 give nine terms, hence the division by 9.
                result = 1.65 * (1 / ((1 / (deviceInfo.memoryScores[7] * 0.7584847211837769) + sum) / 9));

                if (expressInAbsoluteUnits) {
                    result /= 0.17436926f;
                }
            }
        }

        return result;
    }

    /**
     * Scales a score by the factor for the given score index, if scale factors are enabled.
     *
     * @param score      The score to be scaled.
     * @param scoreIdx   The score being computed.
     * @param preTHISS   Whether to divide by the scale factor instead of multiplying by it.
     * @return  double representing the computed score.
     */
    public static double scaleScore (double score, int scoreIdx, boolean preTHISS) {
        // Without scale factors, or for index 3 or anything above 5, the score is unchanged. With
        // factors on, scoreIdx 1 and score 100 give 1163.3, or 8.6 when preTHISS is true.
        double scaleFactor = 1;

        if (useScaleFactors) {

            if (scoreIdx == 0)
                scaleFactor = 0.86439678;
            else if (scoreIdx == 1)
                scaleFactor = 11.6331685;
            else if (scoreIdx == 2)
                scaleFactor = 0.8990150747;
            else if (scoreIdx == 4)
                scaleFactor = 0.4774924344;
            else if (scoreIdx == 5)
                scaleFactor = 0.1209719532;
            else
                scaleFactor = 1;
        }

        if (preTHISS)
            return score * (1/scaleFactor);
        else
            return score * scaleFactor;
    }

    public static void setResultBit (DeviceInfo deviceInfo, int resultBit, boolean condition) {

        // Clearing first makes the bit match the latest condition. 1 << resultBit is an int shift,
        // so only the low 5 bits of resultBit count: 32 acts as 0.
        deviceInfo.resultCount &= ~(1 << resultBit);
        if (condition)
            deviceInfo.resultCount |= (1 << resultBit);
    }

    /**
     * Writes memoryScores[9], which is 0 unless scores 0 to 3 are all positive. Four terms, hence
     * the division by 4.
     */
    public static void computeCrossPlatformScore (DeviceInfo deviceInfo) {
        double result = 0;

        if ((deviceInfo.memoryScores[0] > 0) && (deviceInfo.memoryScores[1] > 0) &&
                (deviceInfo.memoryScores[2] > 0) && (deviceInfo.memoryScores[3] > 0)) {

            double sum = MathUtil.addWeightedReciprocal(deviceInfo.memoryScores[1], 1.2815535068511963, 1.0,
                    MathUtil.addWeightedReciprocal(deviceInfo.memoryScores[0], 0.6195422410964966, 1.0, 0.0));
            double lastScore = deviceInfo.memoryScores[3];

            // Below versionCode 18, scores 2 and 3 are used raw; from 18 on score 2 is divided by
            // 1,000,000 and score 3 by 1000 first.
            if (deviceInfo.versionCode < 18) {
                sum = MathUtil.addWeightedReciprocal(deviceInfo.memoryScores[2], 334.6820983886719, 1.0, sum);
            }
            else {
                sum += 1 / (deviceInfo.memoryScores[2] / 1000000 * 334.6820983886719);
                lastScore /= 1000;
            }

            result = 1 / ((1 / (lastScore * 1.2473461627960205) + sum) / 4);
        }

        deviceInfo.memoryScores[9] = result;
    }

    /**
     * Writes cpuScores[3] and updates bits 0 and 2 of resultCount, which decide whether
     * cpuScores[3] counts toward the overall score.
     */
    public static void computeDiskMark (DeviceInfo deviceInfo) {

        double result = 0;

        /* First determine whether sufficient storage tests have completed. */
        if (deviceInfo.storageScores[3] > 0 && deviceInfo.storageScores[2] > 0) {

            // Bit 2 is set when score 2 exceeds 20 times score 3; if either is not positive the
            // bit keeps its old value.
            setResultBit(deviceInfo, 2, ((deviceInfo.storageScores[2] / deviceInfo.storageScores[3] > 20)));
        }

        // Only negative scores give 0 here. A score 1 of 0 with a positive score 0 makes the ratio
        // infinite, setting bit 0, and drives the result to 0.
        if ((deviceInfo.storageScores[1] < 0) || (deviceInfo.storageScores[0] < 0)) {
            result = 0;
        }
        else {

            setResultBit(deviceInfo, 0, ((deviceInfo.storageScores[0] / deviceInfo.storageScores[1] > 20)));

            // Example: both scores at 100 MB (104,857,600) give weighted values of 17,041.6 and
            // 18,472.7 and a result of about 17,728.
            result = 1 / (((1 / (deviceInfo.storageScores[0]/(1024*1024) * 170.41581459)) +
                    (1 / (deviceInfo.storageScores[1]/(1024*1024) * 184.72678908))) / 2);
        }

        deviceInfo.cpuScores[3] = result;
    }

    /**
     * cpuScores[1] is computed before computeCrossPlatformScore writes memoryScores[9], and
     * computeDiskMark must set the resultCount bits before the overall score reads them.
     */
    public static void computeAllScores(DeviceInfo deviceInfo, int [] resolution) {
        deviceInfo.cpuScores[1] = computeCpuScore (deviceInfo, false);

        Global.computeCrossPlatformScore (deviceInfo);
        Global.computeDiskMark (deviceInfo);
        double memoryMark = 0;

        if (isNewScoring) {
            // New scoring
            boolean invalidScores = false;

            for (int score = 0; score < 7; score++){
                /* Index 4 is not part of the score. */
                if ((score == 4)) continue;

                if (deviceInfo.floatScores[score] < 0)
                    invalidScores = true;
            }

            if (invalidScores) {
                memoryMark = 0;
            }
            else {
                double sum = MathUtil.addWeightedReciprocal(deviceInfo.floatScores[0], 133.09671020507812, 1.0, 0.0);
                sum += 1 / (deviceInfo.floatScores[1] / (1024*1024) * 8.961912155151367);
                sum += 1 / (deviceInfo.floatScores[2] / (1024*1024) * 8.641797065734863);
                sum += 1 / (deviceInfo.floatScores[3] / (1024*1024) * 9.45626478);
                // This term equals floatScores[5] / 1.195333375E06, so unlike the others a larger
                // value lowers memoryMark.
                sum += 1 / (1 / deviceInfo.floatScores[5] * 1.195333375E06);
                sum += 1 / (deviceInfo.floatScores[6] / (1024*1024) * 1.9824880361557007);

                // Six terms, hence the division by 6; a sum of 0 would give infinity, so 1 is used
                // instead.
                memoryMark = (sum > 0) ? 1 / (sum / 6) : 1;
            }
        }
        else {
            // Old scoring
            boolean invalidScores = false;

            for (int score = 0; score < 2; score++) {
                if (deviceInfo.gpuScores[score] < 0)
                    invalidScores = true;
            }

            if (invalidScores) {
                memoryMark = 0;
            }
            else {
                // Example: both scores at 100 MB give 17.3 + 78.7 = 96, divided by 0.2 to 480.
                memoryMark = deviceInfo.gpuScores[0] * 0.173 / (1024*1024) + deviceInfo.gpuScores[1] * 0.787 / (1024*1024);
                memoryMark /= 0.2;
            }
        }

        deviceInfo.cpuScores[2] = memoryMark;

        boolean invalidG2dTests = false;

        // Any negative entry in integerScores gives 0, though only indices 0 to 4 enter the
        // formula.
        for (int score = 0; score < deviceInfo.integerScores.length; score++)
            invalidG2dTests = invalidG2dTests || (deviceInfo.integerScores[score] < 0);

        double g2dMark  = 0;

        if (!invalidG2dTests) {
            double sum = MathUtil.addWeightedReciprocal(deviceInfo.integerScores[0], 1.000657558441162, 1.0, 0.0);
            sum = MathUtil.addWeightedReciprocal(deviceInfo.integerScores[1], 1.4640675783157349, 1.0, sum);
            sum = MathUtil.addWeightedReciprocal(deviceInfo.integerScores[2], 60.44905090332031, 1.0, sum);
            sum = MathUtil.addWeightedReciprocal(deviceInfo.integerScores[3], 8.89001750946045, 1.0, sum);

            g2dMark = 1 / ((1 / (deviceInfo.integerScores[4] * 490.1960754394531) + sum) / 5);
        }

        deviceInfo.cpuScores[4] = g2dMark;

        // Without a resolution, cpuScores[5] keeps its earlier value and still counts in the
        // overall score.
        if (resolution != null) {

            double g3dMark;

            if ((deviceInfo.networkScores[0] < 0) || (deviceInfo.networkScores[1] < 0)) {
                g3dMark = 0;
            }
            else {
                double sum = MathUtil.addWeightedReciprocal(deviceInfo.networkScores[1], 317.7966003417969, 1.0,
                        MathUtil.addWeightedReciprocal(deviceInfo.networkScores[0], 308.1664123535156, 1.0, 0.0));

                // Score 2 adds a term only when positive, but the divisor stays 3.
                if (deviceInfo.networkScores[2] > 0)
                    sum = MathUtil.addWeightedReciprocal(deviceInfo.networkScores[2], 721.7611083984375, 1.0, sum);

                g3dMark = 1 / (sum / 3);
            }

            // Weight by screen resolution relative to 1280 x 720 pixels
            deviceInfo.cpuScores[5] = (resolution[0] * resolution[1] / 921600.0 * 0.4 + 0.6) * g3dMark;
        }


        double result = 0;
        double overall = 0;

        if ((deviceInfo.cpuScores[1] > 0) || (deviceInfo.cpuScores[2] > 0)
                || (deviceInfo.cpuScores[3] > 0)
                || (deviceInfo.cpuScores[4] > 0) || (deviceInfo.cpuScores[5] > 0)) {

            double components = 0;

            if (deviceInfo.cpuScores[1] > 0) {
                /* computeCpuScore() returns the score in relative units, but the CPU Mark weighting is based on the score being in absolute units. */
                double cpuScore = deviceInfo.cpuScores[1];

                if (deviceInfo.versionCode >= 25)
                    cpuScore = cpuScore / 0.17436926f;

                // Each present component adds 0.15; only all five (0.75) exceed 0.7. With fewer
                // the result is scaled, e.g. four give overall * 0.6.
                components += 0.15;
                overall = MathUtil.addWeightedReciprocal(cpuScore, 0.0890442917, 1.0, 0.0);
            }

            if (deviceInfo.cpuScores[5] > 0) {
                components +=  0.15;
                overall = MathUtil.addWeightedReciprocal(deviceInfo.cpuScores[5], 4.122502924, 1.0, overall);
            }

            if (deviceInfo.cpuScores[4] > 0) {
                components += 0.15;
                overall = MathUtil.addWeightedReciprocal(deviceInfo.cpuScores[4], 2.149079844, 1.0, overall);
            }

            if (deviceInfo.cpuScores[2] > 0) {
                components += 0.15;
                overall = MathUtil.addWeightedReciprocal(deviceInfo.cpuScores[2], 1.211699087, 1.0, overall);
            }

            // cpuScores[3] counts only while resultCount is 0, so any set bit leaves it out.
            if (deviceInfo.cpuScores[3] > 0 && deviceInfo.resultCount == 0) {
                components += 0.15;
                overall = MathUtil.addWeightedReciprocal(deviceInfo.cpuScores[3], 1.027484539, 1.0, overall);
            }

            // The divisor is 5 however many components are present.
            overall = 1 / (overall / 5);

            if (components > 0.7)
                result = overall;
            else
                result = (overall * components);
        }

        deviceInfo.cpuScores[0] = result;
    }

    /**
     * DecimalFormat rounds half-even and uses the default locale's decimal separator, so 2.25
     * gives "2.2". The check is on the unrounded value, so 9.96 gives "10.0".
     */
    public static String formatOneDecimal(double val) {
        String ret;
        NumberFormat one = new DecimalFormat("0.0");
        NumberFormat two = new DecimalFormat("0");

        if (val < 10)
            ret = one.format(val);
        else
            ret = two.format(val);

        return ret;
    }

    /**
     * Same as formatOneDecimal with the cut at 100: 99.96 gives "100.0".
     */
    public static String formatDecimal(double val) {
        String ret;
        NumberFormat one = new DecimalFormat("0.0");
        NumberFormat two = new DecimalFormat("0");

        if (val < 100)
            ret = one.format(val);
        else
            ret = two.format(val);

        return ret;
    }

    /**
     * Returns "" for an unknown taskType, for taskType 4 with unitType outside 0 to 4, and for the
     * short form of taskType 0. Labels for taskType 2 depend on isNewScoring.
     */
    public static String getUnitLabel (int taskType, int unitType, boolean short_form) {
        String result = "";

        if (taskType == 0) {
            if (!short_form)
                result = "Composite average of other results";
        }

        else if (taskType == 1) {
            switch (unitType) {
                case 2:
                    result = short_form ? "Million Primes/Sec" : "Millions of primes per second";
                    break;
                case 3:
                    result = short_form ? "Thou. Strings/Sec" : "Thousands strings per second";
                    break;
                case 4:
                    result = short_form ? "MByte/Sec" : "MBytes transferred per second" ;
                    break;
                case 5:
                    result = short_form ? "MBytes/Sec" : "MBytes processed per second" ;
                    break;
                case 6:
                    result = short_form ? "Frames/Sec" : "Frames per second" ;
                    break;
                case 7:
                    result = short_form ? "Million Matrices/Sec" : "Millions of matrices per second";
                    break;
                default:
                    result = short_form ? "MOps/Sec" : "Millions of operations per second";
                    break;
            }
        }

        else if (taskType == 2) {
            if (!isNewScoring) {
                result = short_form ? "MBytes/Sec" : "MBytes transferred per second" ;
            }
            else {
                if (unitType == 0)
                    result = short_form ? "KOps/Sec" : "Thousands operations per second";
                else if (unitType == 5)
                    result = short_form ? "ns" : "Nanoseconds (lower is better)";
                else
                    result = short_form ? "MBytes/Sec" : "MBytes transferred per second" ;
            }

        }

        else if (taskType == 3) {
                result = short_form ? "MBytes/Sec" : "MBytes transferred per second" ;
        }

        else if (taskType == 4) {
            switch (unitType) {
                case 0:
                case 1:
                    result = short_form ? "Vectors/Sec" : "Vectors drawn per second";
                    break;
                case 2:
                    result = short_form ? "Complex Vectors/Sec" : "Complex vectors drawn per second" ;
                    break;
                case 3:
                    result = short_form ? "Images/Sec" : "Images per second" ;
                    break;
                case 4:
                    result = short_form ? "Filters/Sec" : "Filters per second" ;
                    break;
            }
        }

        else if (taskType == 5)
        {
            result = short_form ? "Frames/Sec" : "Frames per second" ;
        }

        return result;
    }
}
