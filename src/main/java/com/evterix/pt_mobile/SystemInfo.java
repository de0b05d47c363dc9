/*
 * Collects device facts: CPU name, ABI, core count and frequencies, RAM, storage volumes and
 * display size. Most values come from /proc and /sys text that is read directly or through
 * execCommand, and regexes pick values out of it. execCommand runs a process and returns {stdout,
 * stderr}. The "PerformanceTimer" native library is loaded on demand and supplies the core count
 * and CPU name as fallbacks or first choices. All members are static and keep no state; sizes are
 * in kilobytes and frequencies are as the cpufreq files give them.
 */
package com.evterix.pt_mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.core.content.ContextCompat;

public class SystemInfo {

    // CPU info extraction

    public static String getHardware() {
        // Returns the rest of the first "Hardware :" line in cpuinfo, up to the line end because .
        // does not match a newline. Returns an empty string when cpuinfo is empty or has no such
        // line.
        String hardware = "";
        String cpuInfo = readCpuInfo();
        if (cpuInfo.length() != 0) {
            Pattern pattern = Pattern.compile("Hardware\\s+:\\s+(.*)");
            Matcher matcher = pattern.matcher(cpuInfo);
            if (matcher.find()) {
                hardware = matcher.group(1);
            }
        }

        return hardware;
    }

    /**
     * Tries the Build SOC fields first, then walks SUPPORTED_ABIS in order. The first ARM, x86 or
     * MIPS entry chooses the search path and ends the loop, so later ABIs are never tried.
     * Whatever happens, an empty name becomes an "Unknown ..." label.
     */
    @SuppressLint("NewApi")
    public static String getCpuName() {

        String cpuName = "";

        // Return the SOC name as the CPU Name
        try {
            // With both fields set, manufacturer "A" and model "B" give "A B". An empty
            // manufacturer leaves the model alone, and an empty model too falls through to the ABI
            // search.
            if (Build.SOC_MANUFACTURER.length() > 0) {
                cpuName = Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL;
            } else {
                cpuName = Build.SOC_MODEL;
            }
            if (cpuName.length() > 0) {
                return cpuName;
            }
        } catch (NoSuchFieldError error) {
            // Build.SOC_MANUFACTURER and Build.SOC_MODEL not available
        }

        // get list of abi for the OS
        String[] abis = Build.SUPPORTED_ABIS;
        for (String abi : abis) {
            if (abi.toLowerCase().contains("armeabi") || abi.toLowerCase().contains("arm64")) {
                // Get name from vendor/build.prop file
                String[] result = execCommand("cat /vendor/build.prop | grep soc");
                // result[0] is stdout; the manufacturer and model lines are joined by one space
                // when both are found, or either one is used alone.
                if (result[0].length() > 0) {
                    Pattern pattern = Pattern.compile("ro\\.soc\\.manufacturer=(.*)");
                    Matcher matcher = pattern.matcher(result[0]);
                    if (matcher.find()) {
                        cpuName = matcher.group(1);
                    }
                    pattern = Pattern.compile("ro\\.soc\\.model=(.*)");
                    matcher = pattern.matcher(result[0]);
                    if (matcher.find()) {
                        if (cpuName.length()> 0)
                            cpuName += " ";
                        cpuName += matcher.group(1);
                    }

                }
                if (cpuName.length() == 0) {
                    // Try to get the name from the hardware name (if it exists)
                    cpuName = getHardware();
                    // A name shorter than two characters is treated as missing, so one stray
                    // character still triggers the next fallback.
                    if (cpuName.length() < 2) {
                        // Try to get the processor name from the cpuinfo file
                        String cpuInfo = readCpuInfo();
                        if (cpuInfo.length() > 0) {
                            Pattern pattern = Pattern.compile("Processor\\s+:\\s+(.+)");
                            Matcher matcher = pattern.matcher(cpuInfo);
                            if (matcher.find()) {
                                cpuName = matcher.group(1);
                            }
                        }
                    }
                }
                if (cpuName.length() < 2) {
                    // Last ditch attempt using native library
                    if (loadNativeLibrary() == true) {
                        // Called only after loadNativeLibrary succeeds; otherwise the native
                        // method would throw UnsatisfiedLinkError.
                        cpuName = GetCPUNameFromCPUInfoLib();
                    }
                }
                if (cpuName.length() < 2) {
                    cpuName = "Unknown ARM CPU";
                }
                break;
            }
            if (abi.toLowerCase().contains("x86")) {
                String cpuString = readCpuInfo();
                if (cpuString.length() > 0) {
                    try {
                        BufferedReader br = new BufferedReader(new StringReader(cpuString));
                        String line;
                        while ((line = br.readLine()) != null) {
                            if (line.contains("model name")) {
                                String[] results = line.split(":", 2);
                                if (results.length > 1) {
                                    // Split limit 2 keeps any later colons in the value, and the
                                    // space after the colon stays too: "model name : Foo CPU"
                                    // gives " Foo CPU".
                                    cpuName = results[1];
                                }
                                break;
                            }
                        }
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The native name is used only when cpuinfo gave nothing.
                if ((cpuName.length() == 0) && (loadNativeLibrary() == true)) {
                    cpuName = GetCPUNameFromCPUInfoLib();
                }
                if (cpuName.length() > 0) {
                    break;
                } else {
                    cpuName = "Unknown x86 CPU";
                    break;
                }
            }
            if (abi.toLowerCase().contains("mips")) {
                String cpuString = readCpuInfo();
                if (cpuString.length() > 0) {
                    try {
                        BufferedReader br = new BufferedReader(new StringReader(cpuString));
                        String line;
                        while ((line = br.readLine()) != null) {
                            if (line.contains("cpu model")) {
                                String[] results = line.split(":", 2);
                                if (results.length > 1) {
                                    cpuName = results[1];
                                }
                                break;
                            }
                        }
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (cpuName.length() > 0) {
                    cpuName = "MIPS " + cpuName;
                    break;
                } else {
                    cpuName = "Unknown MIPS CPU";
                    break;
                }
            }
        }

        if (cpuName.length() == 0) {
            cpuName = "Unknown CPU";
        }

        return cpuName;
    }

    public static String getCpuAbi() {
        // The first ABI is the device's preferred one; an empty list gives an empty string.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    /**
     * Returns {cores, max, min}: the core count, the highest maximum and the lowest minimum
     * frequency over the cores, in KHz.
     */
    public static int[] getCpuInfo(Context context) {
        // Cores are numbered 0 to count-1. The minimum is seeded from core 0, since starting from
        // the array's zero would pin it at 0. Cores with minimums 300000 and 500000 and maximums
        // 1800000 and 2400000 give min 300000 and max 2400000. A core whose files can't be read
        // gives 0 for both.
        int[] results = new int[3];
        results[0] = getCoreCount();
        for (int core = 0; core < results[0]; core++) {
            int[] freq = getCpuFrequencies(core);
            results[1] = Math.max(results[1], freq[2]);
            results[2] = (core == 0) ? freq[1] : Math.min(results[2], freq[1]);
        }
        return results;
    }

    public static ArrayList<StorageInfo> getStorageVolumes(Context context) {
        ArrayList<StorageInfo> out = new ArrayList<>();
        // Entries can be null for volumes that aren't available now; those are skipped.
        for (File f : ContextCompat.getExternalFilesDirs(context, null)) {
            if (f == null) continue;
            StorageInfo s = new StorageInfo();
            // The volume's root: callers append Android/data/<package>/ themselves.
            s.file = new File(f.getPath().substring(0, f.getPath().indexOf("/Android/data/")));
            // Byte counts divided by 1024 give kilobytes, and used is total minus free.
            s.totalSpace = f.getTotalSpace() / 1024;
            s.freeSpace = f.getFreeSpace() / 1024;
            s.usedSpace = s.totalSpace - s.freeSpace;
            out.add(s);
        }
        return out;
    }

    // Get current, min and max cpu frequency

    public static int[] getCpuFrequencies(int core) {
        String[] result;

        // Each of the three reads keeps the first run of digits in the output, or 0 for empty
        // output or no digits; the result is {current, min, max}.
        result = execCommand("cat /sys/devices/system/cpu/cpu" + core + "/cpufreq/scaling_cur_freq");
        int frequency = 0;
        if (result[0].length() > 0) {
            Pattern pattern = Pattern.compile("([0-9]+)");
            Matcher matcher = pattern.matcher(result[0]);
            if (matcher.find()) {
                frequency = Integer.valueOf(matcher.group(1));
            }
        }

        result = execCommand("cat /sys/devices/system/cpu/cpu" + core + "/cpufreq/cpuinfo_min_freq");
        int minfrequency = 0;
        if (result[0].length() > 0) {
            Pattern pattern = Pattern.compile("([0-9]+)");
            Matcher matcher = pattern.matcher(result[0]);
            if (matcher.find()) {
                minfrequency = Integer.valueOf(matcher.group(1));
            }
        }

        result = execCommand("cat /sys/devices/system/cpu/cpu" + core + "/cpufreq/cpuinfo_max_freq");
        int maxfrequency = 0;
        if (result[0].length() > 0) {
            Pattern pattern = Pattern.compile("([0-9]+)");
            Matcher matcher = pattern.matcher(result[0]);
            if (matcher.find()) {
                maxfrequency = Integer.valueOf(matcher.group(1));
            }
        }

        int[] results = new int[3];
        results[0] = frequency;
        results[1] = minfrequency;
        results[2] = maxfrequency;

        return results;
    }

    // Storage and memory info extraction

    public static final class StorageInfo {
        public File file;
        public long freeSpace;
        public long totalSpace;
        public long usedSpace;
    }

    /**
     * Fills the caller's object in place. Free counts only blocks available to the app. The casts
     * to long stop block count times block size from overflowing int: 30,000,000 blocks of 4096
     * bytes is well past the int range.
     */
    public static void fillInternalStorage(StorageInfo s, FragmentActivity context) {
        s.file = context.getFilesDir();
        if (s.file != null) {
            StatFs fs = new StatFs(s.file.getPath());
            s.freeSpace = ((long)fs.getAvailableBlocks() * fs.getBlockSize()) / 1024;
            s.totalSpace = ((long)fs.getBlockCount() * fs.getBlockSize()) / 1024;
            s.usedSpace = s.totalSpace - s.freeSpace;
        }
    }

    /**
     * Returns {used, free, total} in kB; used is total minus free.
     */
    public static long[] getMemInfo() {
        String[] result;
        long[] results = new long[3];

        // Get MemTotal from return of cat /proc/meminfo
        result = execCommand("cat /proc/meminfo");
        // Empty output puts -61 in all three slots instead of parsed values.
        if (result[0].length() == 0) {
            results[0] = -61;
            results[1] = -61;
            results[2] = -61;
            return results;
        }

        // MemTotal:        4014524 kB
        Pattern pattern = Pattern.compile("MemTotal:\\s+([0-9]+)\\s+kB");
        Matcher matcher = pattern.matcher(result[0]);
        long memTotal = 0;
        if (matcher.find()) {
            memTotal = Long.parseLong(matcher.group(1));
        }

        long memFree = 0;
        // MemAvailable comes first and MemFree is the fallback. If neither line matches, free
        // stays 0 and used equals total.
        pattern = Pattern.compile("MemAvailable:\\s+([0-9]+)\\s+kB");
        matcher = pattern.matcher(result[0]);
        if (matcher.find()) {
            memFree = Long.parseLong(matcher.group(1));
        } else {
            // Resort to using old free methods
            pattern = Pattern.compile("MemFree:\\s+([0-9]+)\\s+kB");
            matcher = pattern.matcher(result[0]);
            if (matcher.find()) {
                memFree = Long.parseLong(matcher.group(1));
            }
        }

        results[0] = memTotal - memFree;
        results[1] = memFree;
        results[2] = memTotal;

        return results;
    }

    public static int getCoreCount() {
        int num_cores = 0;

        // The native count is tried first; a failed load or a count of 0 falls back to listing the
        // cpu directory.
        boolean library_loaded = loadNativeLibrary();
        if (library_loaded == true) {
            num_cores = GetNumCoresFromCPUInfoLib();
        }

        if (num_cores == 0) {
            // Couldn't get value from native library, so try accessing the file system
            String[] result = execCommand("ls /sys/devices/system/cpu");
            if (result[0].length() > 0) {
                // Counts names of the form cpu plus digits, so cpu0 to cpu7 give 8, while entries
                // such as cpufreq or cpuidle don't match.
                Pattern pattern = Pattern.compile("(cpu[0-9]+)");
                Matcher matcher = pattern.matcher(result[0]);
                while (matcher.find()) {
                    num_cores++;
                }
            }
        }

        return num_cores;
    }

    public static String readCpuInfo() {
        String result = "";
        // Read /proc/cpuinfo directly if it exists, otherwise fall back to cat
        if (new File("/proc/cpuinfo").exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                String aLine;
                while ((aLine = br.readLine()) != null) {
                    // Each line is prefixed with a newline, so the text starts with one; callers'
                    // regexes use find, so the leading newline doesn't matter.
                    result += "\n" + aLine;
                }
                br.close();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }

        // Also covers a file that exists but gave no text or threw while reading.
        if (result.length() == 0) {
            String[] results = execCommand("cat /proc/cpuinfo");
            result = results[0];
        }

        return result;
    }

    // Command execution

    public static String[] execCommand(String command) {
        Process process = null;
        BufferedReader stdout_reader = null;
        BufferedReader stderr_reader = null;
        String stdOut = "";
        String stdErr = "";
        try {
            process = Runtime.getRuntime().exec(command);
            stdout_reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            stderr_reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String temp;
            // Stdout is read to the end before stderr, and each line is preceded by a line
            // separator, so non-empty output starts with one. On IOException the text read so far
            // is kept, and the process is destroyed in either case.
            while ((temp = stdout_reader.readLine()) != null) {
                stdOut += System.lineSeparator();
                stdOut += temp;
            }
            while ((temp = stderr_reader.readLine()) != null) {
                stdErr += System.lineSeparator();
                stdErr += temp;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null)
                process.destroy();
        }

        // Always two non-null strings, so callers index [0] without a null check.
        String[] output = new String[2];
        output[0] = stdOut;
        output[1] = stdErr;

        return output;
    }

    // Display metrics

    public static int[] getDisplayMetrics(FragmentActivity context) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // getRealMetrics measures the whole display, including the area taken by system bars; the
        // result is {width, height, dpi}.
        context.getWindowManager().getDefaultDisplay().getRealMetrics(displaymetrics);
        int[] results = new int[3];
        results[0] = displaymetrics.widthPixels;
        results[1] = displaymetrics.heightPixels;
        results[2] = displaymetrics.densityDpi;

        return results;
    }


    // JNI Data

    public static boolean loadNativeLibrary() {
        // Load native library
        try {
            // Called before each native use; repeat calls with the same name are ignored by
            // System.loadLibrary, so this is cheap after the first success.
            System.loadLibrary("PerformanceTimer");
        } catch (UnsatisfiedLinkError e) {
            Log.e("PT", e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * These native methods need loadNativeLibrary to have returned true first.
     */
    public static native String _GetCPUArchFromCPUInfoLib();
    public static native String _GetCPUVendorFromCPUInfoLib();
    public static native String GetCPUNameFromCPUInfoLib();
    public static native int GetNumCoresFromCPUInfoLib();
}
