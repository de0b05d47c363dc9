/*
 * A Serializable snapshot of app version, build, display, CPU, memory, storage, battery and GPU
 * details, plus fixed-size score arrays for each benchmark category. The FragmentActivity
 * constructor fills the info fields from package info, Build constants, SystemInfo helpers,
 * preferences and the sticky battery broadcast, and then calls resetScores. The no-argument
 * constructor leaves every field at its Java default, so its score arrays hold 0.0. resetScores
 * puts -3.0 in every score slot and clears the selection index, start time and result count.
 */
package com.evterix.pt_mobile;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public final class DeviceInfo implements Serializable {

    // Application Info
    public String versionName;
    /**
     * Set to -4 when package info cannot be read.
     */
    public int versionCode;
    /**
     * The text after the first space in versionName; empty when there is none.
     */
    public String versionSuffix;

    // Device Info
    public String manufacturer;
    public String model;
    public String device;
    public String product;
    public String hardware;

    // Display
    public int screenWidth;
    public int screenHeight;
    public int dpi;

    // Android API
    public String androidRelease;
    public int sdkVersion;

    // CPU
    public String cpuName;
    public String cpuAbi;
    /**
     * Taken from SystemInfo.getCoreCount. It is also the default for numThreads.
     */
    public int threadCount;
    public int cpuCoreCount;
    public int cpuMinFreq;
    public int cpuMaxFreq;
    /**
     * Parsed from the pref_num_threads preference, falling back to threadCount.
     */
    public int numThreads;

    // GPU
    public String gpuRenderer;
    public String gpuVendor;

    // Storage
    public long totalMemory;
    public long storageBytes;

    // Battery
    public String batteryTechnology;

    // Results
    public int selectedIndex = -1;
    public long startTime = 0;
    public int resultCount;

    /**
     * Array lengths are fixed here; resetScores fills the slots and never resizes them.
     */
    public final double[] cpuScores = new double[6];
    public final double[] batteryScores = new double[3];
    public final double[] gpuScores = new double[2];
    public final double[] floatScores = new double[7];
    public final double[] integerScores = new double[5];
    public final double[] memoryScores = new double[10];
    public final double[] networkScores = new double[3];
    public final double[] storageScores = new double[4];

    public boolean ready;
    /**
     * Total space of the last volume from getStorageVolumes, or -21 when the list is empty.
     */
    public long externalStorage;

    public DeviceInfo() {
    }

    /**
     * Reset all benchmark scores and result counters
     */
    public final void resetScores() {
        // Every slot of all eight arrays becomes -3.0, which differs from the 0.0 the arrays hold
        // when first created.
        Arrays.fill(cpuScores, -3.0);
        Arrays.fill(memoryScores, -3.0);
        Arrays.fill(integerScores, -3.0);
        Arrays.fill(networkScores, -3.0);
        Arrays.fill(storageScores, -3.0);
        Arrays.fill(gpuScores, -3.0);
        Arrays.fill(floatScores, -3.0);
        Arrays.fill(batteryScores, -3.0);

        selectedIndex = -1;
        startTime = 0;
        resultCount = 0;
    }

    public DeviceInfo(FragmentActivity context) {
        PackageInfo pinfo = null;
        try {
            // Each of the three lookups is separate. A failed lookup prints its stack trace and
            // its field gets the fallback value.
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        versionName = pinfo != null ? pinfo.versionName : "Unknown";

        pinfo = null;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        versionCode = pinfo != null ? pinfo.versionCode : -4;

        pinfo = null;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String suffix = "";
        if (pinfo != null) {
            // Example: "2.0 beta" gives ps 3 and suffix "beta". "2.0" gives ps -1 and no suffix.
            // ps > 0 also ignores a leading space.
            int ps = pinfo.versionName.indexOf(" ");
            if (ps > 0) {
                // A trailing space, as in "2.0 ", gives an empty substring, so the suffix stays
                // "".
                if (pinfo.versionName.substring(ps + 1).length() > 0) {
                    suffix = pinfo.versionName.substring(ps + 1);
                }
            }
        }

        versionSuffix = suffix;

        manufacturer = android.os.Build.MANUFACTURER;
        model = android.os.Build.MODEL;
        device = android.os.Build.DEVICE;
        product = android.os.Build.PRODUCT;
        hardware = SystemInfo.getHardware();

        // Array order is width, height, dpi.
        int[] display = SystemInfo.getDisplayMetrics(context);
        screenWidth = display[0];
        screenHeight = display[1];
        dpi = display[2];

        androidRelease = android.os.Build.VERSION.RELEASE;
        sdkVersion = Build.VERSION.SDK_INT;

        cpuName = SystemInfo.getCpuName();
        cpuAbi = SystemInfo.getCpuAbi();

        threadCount = SystemInfo.getCoreCount();

        // Only element 2 of the getMemInfo array is kept.
        totalMemory = SystemInfo.getMemInfo()[2];

        SystemInfo.StorageInfo storageInfo = new SystemInfo.StorageInfo();
        SystemInfo.fillInternalStorage(storageInfo, context);
        storageBytes = storageInfo.totalSpace;

        ArrayList<SystemInfo.StorageInfo> results = SystemInfo.getStorageVolumes(context);
        externalStorage = results.size() < 1 ? -21 : results.get(results.size() - 1).totalSpace;

        // With 8 threads the default string is "8". A stored value that is not an integer makes
        // parseInt, and so this constructor, throw.
        String val = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_num_threads", "" + threadCount);

        numThreads = Integer.parseInt(val);

        // Array order is core count, maximum frequency, minimum frequency.
        int[] cpuInfo = SystemInfo.getCpuInfo(context);
        cpuCoreCount = cpuInfo[0];
        cpuMaxFreq = cpuInfo[1];
        cpuMinFreq = cpuInfo[2];

        // Registering a null receiver only returns the current sticky ACTION_BATTERY_CHANGED
        // intent; nothing stays registered.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        batteryTechnology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

        // GPU strings come from the private "ptm" preferences, with "NA" when a key is absent;
        // only vendor and renderer are stored.
        SharedPreferences preferences = context.getSharedPreferences("ptm", Context.MODE_PRIVATE);

        String[] gpu = new String[]{
                preferences.getString("gpu_vendor", "NA"),
                preferences.getString("gpu_renderer", "NA"),
                preferences.getString("gpu_version", "NA"),
                preferences.getString("gpu_extensions", "NA")
        };

        gpuRenderer = gpu[1];
        gpuVendor = gpu[0];

        // Runs last so the score arrays start at -3.0 instead of 0.0.
        this.resetScores();
    }
}
