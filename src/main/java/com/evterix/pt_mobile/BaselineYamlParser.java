/*
 * Reads a baseline benchmark record from YAML into a DeviceInfo, and writes one back out with a
 * SHA-1 digest line. parseBaseline loads the YAML into nested maps and pulls each section's values
 * through the read helpers. Those helpers fall back to a default when a key is absent or holds
 * another type. writeBaseline builds the same sections as ordered maps and dumps them once to text
 * to compute the digest. It then dumps them again to the output file with the digest filled in.
 * For verCode 25 and up, writeBaseline stores each result key from the array slot that
 * parseBaseline fills it into, so a slot changed in one method must change in the other.
 */
package com.evterix.pt_mobile;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.reader.ReaderException;
import org.yaml.snakeyaml.reader.UnicodeReader;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.resolver.Resolver;

public class BaselineYamlParser {

    /**
     * The argument has two roles: it is a path when a file of that name exists, and otherwise it
     * is the YAML text itself, turned into UTF-8 bytes. Each section is read with per-key
     * defaults, so absent keys yield -1, 0, true, "NA" or "" rather than failing.
     */
    public static DeviceInfo parseBaseline(String filename) throws IOException {
        DeviceInfo di = null;
        InputStream in = null;
        File f = new File(filename);
        if (f.exists()) {
            in = new FileInputStream(filename);
        } else {
            in = new ByteArrayInputStream(filename.getBytes("UTF-8"));
        }

        Yaml yaml = new Yaml();

        Map<String, Object> map = null;
        // A ReaderException is swallowed and leaves map null, so the method then returns null
        // instead of throwing.
        try {
            // UnicodeReader picks the text encoding from a byte order mark and falls back to
            // UTF-8. The finally block closes the stream whether or not parsing succeeds.
            map = (Map<String, Object>) yaml.load(new UnicodeReader(in));
        } catch (ReaderException e) {

        } finally {
            in.close();
        }

        if (map != null) {
            di = new DeviceInfo();
            Map<String, Object> entry = (Map<String, Object>) map.get("BaselineInfo");
            // readInt keeps the default unless the value is an Integer or a numeric String, so a
            // WebDBID loaded as a Long stays -1.
            di.selectedIndex = readInt("WebDBID", entry, -1);
            // IsNative accepts a YAML boolean or a String; writeBaseline stores it as the string
            // "true" or "false", which Boolean.parseBoolean reads back.
            di.ready = readBoolean("IsNative", entry, true);
            di.startTime = readLong("TimeStamp", entry, 0L);
            di.numThreads = readInt("NumTestProcesses", entry, -1);
            di.resultCount = readInt("DiskCache", entry, 0);

            entry = (Map<String, Object>) map.get("Version");
            di.versionName = readString("Version", entry, "NA");
            di.versionCode = readInt("VerCode", entry, -1);

            entry = (Map<String, Object>) map.get("SystemInformation");
            di.manufacturer = readString("Manufacturer", entry, "NA");
            di.model = readString("PhoneModel", entry, "NA");
            di.device = readString("PhoneDevice", entry, "NA");
            di.product = readString("Product", entry, "NA");
            di.androidRelease = readString("OSVersion", entry, "NA");
            di.sdkVersion = readInt("OSSDKInt", entry, -1);
            // CPUInfo is a map nested inside SystemInformation; it is fetched once for each of its
            // two keys.
            di.cpuName = readString("Processor", (Map<String, Object>) entry.get("CPUInfo"), "NA");
            di.cpuCoreCount = readInt("NumCores", (Map<String, Object>) entry.get("CPUInfo"), -1);
            // readLong accepts any Number, so small sizes that SnakeYAML loads as Integer still
            // come through.
            di.storageBytes = readLong("InternalStorage", entry, -1);
            di.externalStorage = readLong("ExternalStorage", entry, -1);
            di.totalMemory = readLong("Memory", entry, -1);
            di.screenWidth = readInt("Width", entry, -1);
            di.screenHeight = readInt("Height", entry, -1);
            di.dpi = readInt("DPI", entry, -1);
            di.batteryTechnology = readString("BatteryTech", entry, "NA");
            // Unlike the other text fields here, Hardware defaults to an empty string rather than
            // "NA".
            di.hardware = readString("Hardware", entry, "");

            entry = (Map<String, Object>) map.get("Results");
            // Every result key falls back to -1 when absent. The first value of each group passes
            // through d before it is stored.
            double d = readDouble("PASSMARK_RATING", entry);
            di.cpuScores[0] = d;
            di.cpuScores[1] = readDouble("SUMM_CPU", entry);
            di.cpuScores[2] = readDouble("SUMM_ME", entry);
            di.cpuScores[3] = readDouble("SUMM_DI", entry);
            di.cpuScores[4] = readDouble("SUMM_G2D", entry);
            di.cpuScores[5] = readDouble("SUMM_G3D", entry);

            d = readDouble("CPU_INTEGER_MATH", entry);
            di.memoryScores[0] = d;
            di.memoryScores[1] = readDouble("CPU_FLOATINGPOINT_MATH", entry);
            di.memoryScores[2] = readDouble("CPU_PRIME", entry);
            di.memoryScores[3] = readDouble("CPU_SORTING", entry);
            di.memoryScores[4] = readDouble("CPU_ENCRYPTION", entry);
            di.memoryScores[5] = readDouble("CPU_COMPRESSION", entry);
            // Slots do not follow key order: SINGLETHREAD goes to index 8, PHYSICS to 6 and
            // MATRIX_MULT_SSE to 7. writeBaseline reads the same slots.
            di.memoryScores[8] = readDouble("CPU_SINGLETHREAD", entry);
            di.memoryScores[6] = readDouble("CPU_PHYSICS", entry);
            di.memoryScores[7] = readDouble("CPU_MATRIX_MULT_SSE", entry);
            di.memoryScores[9] = readDouble("CPU_CROSSPLATFORM", entry);
            // A missing CPU_CROSSPLATFORM reads as -1, which triggers Global.computeCrossPlatformScore; it
            // runs only after every CPU entry above is filled in.
            if (di.memoryScores[9] < 0) {
                Global.computeCrossPlatformScore(di);
            }

            d = readDouble("m_CPU_enc_SHA", entry);
            di.batteryScores[0] = d;
            di.batteryScores[1] = readDouble("m_CPU_enc_AES", entry);
            di.batteryScores[2] = readDouble("m_CPU_enc_ECDSA", entry);

            d = readDouble("DI_READ", entry);
            di.storageScores[0] = d;
            di.storageScores[1] = readDouble("DI_WRITE", entry);
            di.storageScores[2] = readDouble("DI_READ_EXT", entry);
            di.storageScores[3] = readDouble("DI_WRITE_EXT", entry);
            // Only verCode 23 calls Global.computeDiskMark, and the call stays after all four
            // disk results are read.
            if (di.versionCode == 23) {
                Global.computeDiskMark(di);
            }

            d = readDouble("ME_READ", entry);
            di.gpuScores[0] = d;
            di.gpuScores[1] = readDouble("ME_WRITE", entry);

            d = readDouble("ME_ALLOC_S", entry);
            di.floatScores[0] = d;
            di.floatScores[1] = readDouble("ME_READ_S", entry);
            di.floatScores[2] = readDouble("ME_READ_L", entry);
            // Files with verCode below 25 keep this value under ME_WRITE2; ME_WRITE in those files
            // was already read into gpuScores[1].
            di.floatScores[3] = readDouble(di.versionCode < 25 ? "ME_WRITE2" : "ME_WRITE", entry);
            // ME_LATENCY and ME_THREADED land in slots 5 and 6, and ME_LARGE lands in slot 4,
            // matching the slots writeBaseline writes from.
            di.floatScores[5] = readDouble("ME_LATENCY", entry);
            di.floatScores[6] = readDouble("ME_THREADED", entry);
            di.floatScores[4] = readDouble("ME_LARGE", entry);

            d = readDouble("G2D_SIMPLE", entry);
            di.integerScores[0] = d;
            di.integerScores[2] = readDouble("G2D_COMPLEX", entry);
            // Below verCode 25 the older G2D key names are read. The target slots are the same
            // under either naming.
            if (di.versionCode < 25) {
                di.integerScores[1] = readDouble("G2D_TRANS", entry);
                di.integerScores[3] = readDouble("G2D_RENDER", entry);
                di.integerScores[4] = readDouble("G2D_FILTER", entry);
            } else {
                di.integerScores[1] = readDouble("G2D_TRANSPARENT", entry);
                di.integerScores[3] = readDouble("G2D_IMAGE_RENDER", entry);
                di.integerScores[4] = readDouble("G2D_IMAGE_FILTER", entry);
            }

            d = readDouble("G3D_SIMPLE", entry);
            di.networkScores[0] = d;
            di.networkScores[1] = readDouble("G3D_COMPLEX", entry);
            // For example, verCode 24 reads G3D_OPENGLES20 and verCode 25 reads G3D_UNITY, and
            // both go into slot 2.
            di.networkScores[2] = readDouble(di.versionCode < 25 ? "G3D_OPENGLES20" : "G3D_UNITY", entry);
        }

        // Null here means YAML loading produced no map.
        return di;
    }

    /**
     * Only a Boolean or a String is read. Boolean.parseBoolean is true only for "true" in any
     * case, so any other string, such as "1", gives false rather than def.
     */
    public static boolean readBoolean(String key, Map<String, Object> entry, boolean def) {
        boolean value = def;
        Object obj = entry.get(key);
        if (obj != null) {
            if (obj.getClass() == Boolean.class) {
                value = (Boolean)obj;
            } else if (obj.getClass() == String.class) {
                value = Boolean.parseBoolean((String)obj);
            }
        }
        return value;
    }

    /**
     * A missing key or any type other than a number or String yields -1. A malformed string throws
     * NumberFormatException to the caller.
     */
    public static double readDouble(String key, Map entry) {
        double value = -1;
        Object obj = entry.get(key);
        if (obj != null) {
            if (obj instanceof Number) {
                value = ((Number)obj).doubleValue();
            } else if (obj.getClass() == String.class) {
                value = Double.parseDouble((String)obj);
            }
        }
        return value;
    }

    /**
     * Only an exact Integer or a String is read; a Long or Double value keeps def. A malformed
     * string throws NumberFormatException.
     */
    public static int readInt(String key, Map<String, Object> entry, int def) {
        int value = def;
        Object obj = entry.get(key);
        if (obj != null) {
            if (obj.getClass() == Integer.class) {
                value = (Integer)obj;
            } else if (obj.getClass() == String.class) {
                value = Integer.parseInt((String)obj);
            }
        }
        return value;
    }

    /**
     * Any number is read, so an Integer value counts too. A malformed string throws
     * NumberFormatException.
     */
    public static long readLong(String key, Map<String, Object> entry, long def) {
        long value = def;
        Object obj = entry.get(key);
        if (obj != null) {
            if (obj instanceof Number) {
                value = ((Number)obj).longValue();
            } else if (obj.getClass() == String.class) {
                value = Long.parseLong((String)obj);
            }
        }
        return value;
    }

    /**
     * Non-string values keep def. For example, an unquoted OSVersion of 9 loads as an Integer and
     * reads as "NA".
     */
    public static String readString(String key, Map<String, Object> entry, String def) {
        String value = def;
        Object obj = entry.get(key);
        if (obj != null) {
            if (obj.getClass() == String.class) {
                value = (String)obj;
            }
        }
        return value;
    }

    /**
     * Returns false when hashing or writing the file throws. A non-numeric version part fails
     * before the try block, so its NumberFormatException reaches the caller. The method also sets
     * di.startTime when it is zero.
     */
    public static boolean writeBaseline(DeviceInfo di, File outFile) {
        // Loads the PerformanceTimer library before the class's native methods are called further
        // down.
        System.loadLibrary("PerformanceTimer");

        // data object to be dumped into YAML
        Map<String, Object> record = new LinkedHashMap<String, Object>();

        Map<String, Object> entry = new LinkedHashMap<String, Object>();
        entry.put("WebDBID", di.selectedIndex);
        entry.put("IsNative", di.ready ? "true" : "false");
        // A zero time becomes the current Unix time in seconds and is stored back into di, so
        // later writes reuse it.
        if (di.startTime == 0) {
            di.startTime = System.currentTimeMillis() / 1000;
        }
        entry.put("TimeStamp", di.startTime);
        entry.put("NumTestProcesses", di.numThreads);
        entry.put("DiskCache", di.resultCount);
        record.put("BaselineInfo", entry);

        entry = new LinkedHashMap<String, Object>();
        entry.put("Version", di.versionName);
        entry.put("VerCode", di.versionCode);

        String[] vi;
        // Anything from the first space onward is dropped before the version is split on dots.
        int idx = di.versionName.indexOf(" ");
        if (idx > 0) {
            vi = di.versionName.substring(0, idx).split("\\.");
        } else {
            vi = di.versionName.split("\\.");
        }

        // The cases fall through on purpose. For "4.1.7 beta", the split gives three parts and
        // stores Build=7, Minor=1 and Major=4. More than three parts adds none of these keys.
        switch (vi.length) {
            case 3:
                entry.put("Build", Integer.parseInt(vi[2]));
            case 2:
                entry.put("Minor", Integer.parseInt(vi[1]));
            case 1:
                entry.put("Major", Integer.parseInt(vi[0]));
                break;
        }

        entry.put("SpecialBuildName", di.versionSuffix);

        boolean nativeLoaded = SystemInfo.loadNativeLibrary();

        // The architecture comes from the native library when it loads. An empty answer falls back
        // to the 64-bit ABI check below.
        String arch = nativeLoaded ? SystemInfo._GetCPUArchFromCPUInfoLib() : "";

        if (arch.length() > 0) {
            entry.put("ptArchitecture", arch);
        } else {
            entry.put("ptArchitecture", Build.SUPPORTED_64_BIT_ABIS.length > 0 ? "64-bit" : "32-bit");
        }

        record.put("Version", entry);

        entry = new LinkedHashMap<String, Object>();
        entry.put("Manufacturer", di.manufacturer);
        entry.put("PhoneModel", di.model);
        entry.put("PhoneDevice", di.device);
        entry.put("Product", di.product);
        entry.put("OSVersion", di.androidRelease);
        entry.put("OSSDKInt", di.sdkVersion);
        entry.put("Hardware", di.hardware);
        entry.put("InternalStorage", di.storageBytes);
        entry.put("ExternalStorage", di.externalStorage);
        entry.put("Memory", di.totalMemory);
        entry.put("Width", di.screenWidth);
        entry.put("Height", di.screenHeight);
        entry.put("DPI", di.dpi);
        entry.put("BatteryTech", di.batteryTechnology);

        // log additional CPU info
        Map<String, Object> cpuInfo = new LinkedHashMap<String, Object>();
        cpuInfo.put("Processor", di.cpuName);
        cpuInfo.put("NumCores", di.cpuCoreCount);
        cpuInfo.put("Vendor", SystemInfo.loadNativeLibrary() ? SystemInfo._GetCPUVendorFromCPUInfoLib() : "");


        Map<String, Object> coreInfo = new LinkedHashMap<String, Object>();
        int cpuFreq = 0;
        // Each core's min and max come from slots 1 and 2 of getCpuFrequencies. cpuFreq keeps the
        // highest max seen, starting from 0. A core count of zero or less leaves CoreInfo empty
        // and CPUFrequency at 0.
        for (int n = 0; n < di.cpuCoreCount; ++n) {
            Map<String, Object> coreFrequency = new LinkedHashMap<String, Object>();

            int[] cpu = SystemInfo.getCpuFrequencies(n);
            if (cpu[2] > cpuFreq) {
                cpuFreq = cpu[2];
            }
            coreFrequency.put("Min", cpu[1]);
            coreFrequency.put("Max", cpu[2]);

            coreInfo.put("Core " + n, coreFrequency);
        }
        cpuInfo.put("CPUFrequency", cpuFreq);
        cpuInfo.put("CoreInfo", coreInfo);


        entry.put("CPUInfo", cpuInfo);
        entry.put("Tags", Build.TAGS);
        entry.put("Host", Build.HOST);
        entry.put("Display", Build.DISPLAY);
        entry.put("SupportedABI", Build.SUPPORTED_ABIS);
        entry.put("GL_VENDOR", di.gpuVendor);
        entry.put("GL_RENDERER", di.gpuRenderer);

        record.put("SystemInformation", entry);

        String suffix = di.model;
        // The suffix is the native result for the model string and its length. It is appended to
        // the hashed text but never written to the file.
        suffix = zSibOyOZd2I73zHF(suffix, suffix.length());
        // The second argument is the current millisecond time modulo 10, a value from 0 to 9. The
        // result only holds the Checksum key until the digest replaces it.
        String checksumPlaceholder = uma6GW86cRe5DpBJ("jNUZ]Ugm`#", (int) (System.currentTimeMillis() % 10L));

        entry = new LinkedHashMap<String, Object>();
        // Results are always written under the key names parseBaseline reads for verCode 25 and
        // up: ME_WRITE, G2D_TRANSPARENT and G3D_UNITY.
        entry.put("Results Complete", true);

        entry.put("CPU_INTEGER_MATH", di.memoryScores[0]);
        entry.put("CPU_FLOATINGPOINT_MATH", di.memoryScores[1]);
        entry.put("CPU_PRIME", di.memoryScores[2]);
        entry.put("CPU_SORTING", di.memoryScores[3]);
        entry.put("CPU_ENCRYPTION", di.memoryScores[4]);
        entry.put("CPU_COMPRESSION", di.memoryScores[5]);
        entry.put("CPU_SINGLETHREAD", di.memoryScores[8]);
        entry.put("CPU_PHYSICS", di.memoryScores[6]);
        entry.put("CPU_MATRIX_MULT_SSE", di.memoryScores[7]);
        entry.put("CPU_CROSSPLATFORM", di.memoryScores[9]);

        entry.put("m_CPU_enc_SHA", di.batteryScores[0]);
        entry.put("m_CPU_enc_AES", di.batteryScores[1]);
        entry.put("m_CPU_enc_ECDSA", di.batteryScores[2]);

        entry.put("DI_READ", di.storageScores[0]);
        entry.put("DI_WRITE", di.storageScores[1]);
        entry.put("DI_READ_EXT", di.storageScores[2]);
        entry.put("DI_WRITE_EXT", di.storageScores[3]);

        entry.put("ME_ALLOC_S", di.floatScores[0]);
        entry.put("ME_READ_S", di.floatScores[1]);
        entry.put("ME_READ_L", di.floatScores[2]);
        entry.put("ME_WRITE", di.floatScores[3]);
        entry.put("ME_LARGE", di.floatScores[4]);
        entry.put("ME_LATENCY", di.floatScores[5]);
        entry.put("ME_THREADED", di.floatScores[6]);

        entry.put("G2D_SIMPLE", di.integerScores[0]);
        entry.put("G2D_TRANSPARENT", di.integerScores[1]);
        entry.put("G2D_COMPLEX", di.integerScores[2]);
        entry.put("G2D_IMAGE_RENDER", di.integerScores[3]);
        entry.put("G2D_IMAGE_FILTER", di.integerScores[4]);

        entry.put("G3D_SIMPLE", di.networkScores[0]);
        entry.put("G3D_COMPLEX", di.networkScores[1]);
        entry.put("G3D_UNITY", di.networkScores[2]);

        entry.put("SUMM_CPU", di.cpuScores[1]);
        entry.put("SUMM_ME", di.cpuScores[2]);
        entry.put("SUMM_DI", di.cpuScores[3]);
        entry.put("SUMM_G2D", di.cpuScores[4]);
        entry.put("SUMM_G3D", di.cpuScores[5]);
        entry.put("PASSMARK_RATING", di.cpuScores[0]);

        record.put("Results", entry);

        // placeholder checksum, replaced once the digest is known
        record.put("Checksum", checksumPlaceholder);

        DumperOptions options = new DumperOptions();
        // Block style puts each top-level key at the start of its own line, which the "\nChecksum"
        // search below depends on.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Yaml yaml = new Yaml(new Constructor(), new Representer(options), options, new LoaderOptions(), new Resolver());

        // dumpAll with a one-element iterator emits a single YAML document.
        ArrayList documents = new ArrayList(1);
        documents.add(record);
        Iterator results = documents.iterator();
        StringWriter sw = new StringWriter();
        yaml.dumpAll(results, sw);
        String result = sw.toString();
        // the digest covers everything before the checksum line plus the suffix
        int checksumStart = result.indexOf("\nChecksum");
        // Checksum is the last top-level key because LinkedHashMap keeps insertion order, so this
        // cut drops only that line.
        result = result.substring(0, checksumStart) + suffix;

        try {
            // create checksum
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // getBytes() uses the platform default charset.
            md.update(result.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                // Adding 0x100 forces three hex digits, and substring(1) keeps the last two. For
                // example, 0x0a becomes 0x10a, then "10a", then "0a".
                sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
            }

            // record checksum value
            record.put("Checksum", sb.toString().toUpperCase());

            FileWriter writer = new FileWriter(outFile);
            documents = new ArrayList(1);
            documents.add(record);
            results = documents.iterator();
            yaml.dumpAll(results, writer);
            writer.close();
        } catch (NoSuchAlgorithmException nsae) {
            // Both handlers log under the tag "PT" and report failure by returning false.
            Log.e("PT", nsae.toString());
            return false;
        } catch (Exception e) {
            Log.e("PT", e.toString());
            return false;
        }

        return true;
    }

    private static native String uma6GW86cRe5DpBJ(String s, int n);
    private static native String zSibOyOZd2I73zHF(String s, int n);
}
