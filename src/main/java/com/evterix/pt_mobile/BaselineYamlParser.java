package com.evterix.pt_mobile;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BaselineYamlParser {

    /**
     * A path that names no existing file is parsed as the YAML text itself, encoded as UTF-8.
     */
    public static DeviceInfo parseBaseline(String filename) throws FileNotFoundException, UnsupportedEncodingException {
        DeviceInfo di = null;
        InputStream in = null;
        File f = new File(filename);
        if (f.exists()) {
            in = new FileInputStream(filename);
        } else {
            in = new ByteArrayInputStream(filename.getBytes("UTF-8"));
        }

        l4.c_2 yaml = new l4.c_2();

        Map<String, Object> map = null;
        // A w4.a_2 failure is swallowed and leaves map null, so the method then returns null
        // instead of throwing.
        try {
            map = (Map<String, Object>) yaml.b(new w4.b_2(new w4.c_2(in)));
        } catch (w4.a_2 e) {

        }

        if (map != null) {
            di = new DeviceInfo();
            // Each section below must be present: the read helpers call get on the section map, so
            // a missing section throws NullPointerException.
            Map<String, Object> entry = null;
            entry = (Map<String, Object>) map.get("BaselineInfo");
            di.webDbId = readInt("WebDBID", entry, -1);
            di.isNative = readBoolean("IsNative", entry, true);
            di.timeStamp = readLong("TimeStamp", entry, 0L);
            di.numTestProcesses = readInt("NumTestProcesses", entry, -1);
            di.diskCache = readInt("DiskCache", entry, 0);

            entry = (Map<String, Object>) map.get("Version");
            di.version = readString("Version", entry, "NA");
            di.verCode = readInt("VerCode", entry, -1);

            entry = (Map<String, Object>) map.get("SystemInformation");
            di.manufacturer = readString("Manufacturer", entry, "NA");
            di.phoneModel = readString("PhoneModel", entry, "NA");
            di.phoneDevice = readString("PhoneDevice", entry, "NA");
            di.product = readString("Product", entry, "NA");
            di.osVersion = readString("OSVersion", entry, "NA");
            di.osSdkInt = readInt("OSSDKInt", entry, -1);
            di.processor = readString("Processor", entry, "NA");
            di.numCores = readInt("NumCores", entry, -1);
            di.internalStorage = readLong("InternalStorage", entry, -1);
            di.externalStorage = readLong("ExternalStorage", entry, -1);
            di.memory = readLong("Memory", entry, -1);
            di.screenHeight = readInt("Width", entry, -1);
            di.screenWidth = readInt("Height", entry, -1);
            di.dpi = readInt("DPI", entry, -1);
            di.batteryTech = readString("BatteryTech", entry, "NA");
            di.hardware = readString("Hardware", entry, "");

            entry = (Map<String, Object>) map.get("Results");
            double d = readDouble("PASSMARK_RATING", entry);
            di.summaryResults[0] = d;
            di.summaryResults[1] = readDouble("SUMM_CPU", entry);
            di.summaryResults[2] = readDouble("SUMM_ME", entry);
            di.summaryResults[3] = readDouble("SUMM_DI", entry);
            di.summaryResults[4] = readDouble("SUMM_G2D", entry);
            di.summaryResults[5] = readDouble("SUMM_G3D", entry);

            d = readDouble("CPU_INTEGER_MATH", entry);
            di.cpuResults[0] = d;
            di.cpuResults[1] = readDouble("CPU_FLOATINGPOINT_MATH", entry);
            di.cpuResults[2] = readDouble("CPU_PRIME", entry);
            di.cpuResults[3] = readDouble("CPU_SORTING", entry);
            di.cpuResults[4] = readDouble("CPU_ENCRYPTION", entry);
            di.cpuResults[5] = readDouble("CPU_COMPRESSION", entry);
            di.cpuResults[8] = readDouble("CPU_SINGLETHREAD", entry);
            di.cpuResults[6] = readDouble("CPU_PHYSICS", entry);
            di.cpuResults[7] = readDouble("CPU_MATRIX_MULT_SSE", entry);
            di.cpuResults[9] = readDouble("CPU_CROSSPLATFORM", entry);
            // A missing CPU_CROSSPLATFORM reads as -1, which triggers Global.computeSubScore0; it
            // runs only after every CPU entry above is filled in.
            if (di.cpuResults[9] < 0) {
                Global.computeSubScore0(di);
            }

            d = readDouble("m_CPU_enc_SHA", entry);
            di.cpuEncryptionResults[0] = d;
            di.cpuEncryptionResults[1] = readDouble("m_CPU_enc_AES", entry);
            di.cpuEncryptionResults[2] = readDouble("m_CPU_enc_ECDSA", entry);

            d = readDouble("DI_READ", entry);
            di.diskResults[0] = d;
            di.diskResults[1] = readDouble("DI_WRITE", entry);
            di.diskResults[2] = readDouble("DI_EXT_READ", entry);
            di.diskResults[3] = readDouble("DI_EXT_WRITE", entry);
            // Only verCode 23 calls Global.computeSubScore3, and the call stays after all four
            // disk results are read.
            if (di.verCode == 23) {
                Global.computeSubScore3(di);
            }

            d = readDouble("ME_READ", entry);
            di.memoryReadWriteResults[0] = d;
            di.memoryReadWriteResults[1] = readDouble("ME_WRITE", entry);

            d = readDouble("ME_ALLOC_S", entry);
            di.memoryResults[0] = d;
            di.memoryResults[1] = readDouble("ME_READ_S", entry);
            di.memoryResults[2] = readDouble("ME_READ_L", entry);
            // Files with verCode below 25 keep this value under ME_WRITE2; ME_WRITE in those files
            // was already read into memoryReadWriteResults[1].
            di.memoryResults[3] = readDouble(di.verCode < 25 ? "ME_WRITE2" : "ME_WRITE", entry);
            di.memoryResults[5] = readDouble("ME_LATENCY", entry);
            di.memoryResults[6] = readDouble("ME_THREADED", entry);
            di.memoryResults[4] = readDouble("ME_LARGE", entry);

            d = readDouble("G2D_SIMPLE", entry);
            di.g2dResults[0] = d;
            di.g2dResults[2] = readDouble("G2D_COMPLEX", entry);
            // Files with verCode below 25 use the older G2D key names; writeBaseline always writes
            // the newer names.
            if (di.verCode < 25) {
                di.g2dResults[1] = readDouble("G2D_TRANS", entry);
                di.g2dResults[3] = readDouble("G2D_RENDER", entry);
                di.g2dResults[4] = readDouble("G2D_FILTER", entry);
            } else {
                di.g2dResults[1] = readDouble("G2D_TRANSPARENT", entry);
                di.g2dResults[3] = readDouble("G2D_IMAGE_RENDER", entry);
                di.g2dResults[4] = readDouble("G2D_IMAGE_FILTER", entry);
            }

            d = readDouble("G3D_SIMPLE", entry);
            di.g3dResults[0] = d;
            di.g3dResults[1] = readDouble("G3D_COMPLEX", entry);
            di.g3dResults[2] = readDouble(di.verCode < 25 ? "G3D_OPENGLES20" : "G3D_UNITY", entry);
        }

        return di;
    }

    /**
     * Only an exact Boolean or String counts; any other type, or a missing key, keeps def.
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
     * A missing key or any type other than Double or String yields -1. A malformed string throws
     * NumberFormatException to the caller.
     */
    public static double readDouble(String key, Map entry) {
        double value = -1;
        Object obj = entry.get(key);
        if (obj != null) {
            if (obj.getClass() == Double.class) {
                value = (Double)obj;
            } else if (obj.getClass() == String.class) {
                value = Double.parseDouble((String)obj);
            }
        }
        return value;
    }

    /**
     * Matches the class exactly, so a Long or Double value keeps def. A malformed string throws
     * NumberFormatException.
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
     * Matches the class exactly, so an Integer value keeps def. A malformed string throws
     * NumberFormatException.
     */
    public static long readLong(String key, Map<String, Object> entry, long def) {
        long value = def;
        Object obj = entry.get(key);
        if (obj != null) {
            if (obj.getClass() == Long.class) {
                value = (Long)obj;
            } else if (obj.getClass() == String.class) {
                value = Long.parseLong((String)obj);
            }
        }
        return value;
    }

    /**
     * A non-String value, such as a number, keeps def.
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

    public static boolean writeBaseline(DeviceInfo di, File outFile) {
        // The native methods declared at the end of this class need their library loaded before
        // they are called below. A load failure throws an Error that the catch blocks would not
        // handle.
        System.loadLibrary("PerformanceTimer");

        // data object to be dumped into YAML
        Map<String, Object> record = new LinkedHashMap<String, Object>();

        Map<String, Object> entry = new LinkedHashMap<String, Object>();
        entry.put("WebDBID", di.webDbId);
        entry.put("IsNative", di.isNative ? "true" : "false");
        // A zero timestamp becomes the current time in seconds and is stored back into di, e.g.
        // 1234567890123 ms becomes 1234567890.
        if (di.timeStamp == 0) {
            di.timeStamp = System.currentTimeMillis() / 1000;
            entry.put("TimeStamp", di.timeStamp);
        }
        entry.put("NumTestProcesses", di.numTestProcesses);
        entry.put("DiskCache", di.diskCache);
        record.put("BaselineInfo", entry);

        entry = new LinkedHashMap<String, Object>();
        entry.put("Version", di.version);
        entry.put("VerCode", di.verCode);

        String[] vi;
        // Only the text before the first space is split, e.g. "10.2.1003 Beta" gives Major 10,
        // Minor 2, Build 1003. A non-numeric part throws NumberFormatException outside the try
        // block.
        int idx = di.version.indexOf(" ");
        if (idx > 0) {
            vi = di.version.substring(0, idx).split("\\.");
        } else {
            vi = di.version.split("\\.");
        }

        switch (vi.length) {
            // The cases fall through on purpose, so three parts also write Minor and Major. Four
            // or more parts write none of them.
            case 3:
                entry.put("Build", Integer.parseInt(vi[2]));
            case 2:
                entry.put("Minor", Integer.parseInt(vi[1]));
            case 1:
                entry.put("Major", Integer.parseInt(vi[0]));
                break;
        }

        entry.put("SpecialBuildName", di.specialBuildName);

        boolean b_loaded = SystemInfo.loadNativeLibrary();

        String arch = "";
        arch = b_loaded ? SystemInfo._GetCPUArchFromCPUInfoLib() : arch;

        if (arch.length() > 0) {
            entry.put("ptArchitecture", arch);
        } else {
            // Without a native answer, any 64-bit ABI on the device counts as 64-bit.
            entry.put("ptArchitecture", Build.SUPPORTED_64_BIT_ABIS.length > 0 ? "64-bit" : "32-bit");
        }

        record.put("Version", entry);

        entry = new LinkedHashMap<String, Object>();
        entry.put("Manufacturer", di.manufacturer);
        entry.put("PhoneModel", di.phoneModel);
        entry.put("PhoneDevice", di.phoneDevice);
        entry.put("Product", di.product);
        entry.put("OSVersion", di.osVersion);
        entry.put("OSSDKInt", di.osSdkInt);
        entry.put("Hardware", di.hardware);
        entry.put("InternalStorage", di.internalStorage);
        entry.put("ExternalStorage", di.externalStorage);
        entry.put("Memory", di.memory);
        entry.put("Width", di.screenWidth);
        entry.put("Height", di.screenHeight);
        entry.put("DPI", di.dpi);
        entry.put("BatteryTech", di.batteryTech);

        // log additional CPU info
        Map<String, Object> entry2 = new LinkedHashMap<String, Object>();
        entry2.put("Processor", di.processor);
        entry2.put("NumCores", di.numCores);
        entry2.put("Vendor", SystemInfo.loadNativeLibrary() ? SystemInfo._GetCPUVendorFromCPUInfoLib() : "");


        Map<String, Object> entry3 = new LinkedHashMap<String, Object>();
        // CPUFrequency is the highest per-core maximum; it stays 0 when numCores is 0 or less.
        // Index 1 is read as a core's minimum and index 2 as its maximum.
        int cpuFreq = 0;
        for (int n = 0; n < di.numCores; ++n) {
            Map<String, Object> entry4 = new LinkedHashMap<String, Object>();

            int[] cpu = SystemInfo.getCpuFrequencies(n);
            if (cpu[2] > cpuFreq) {
                cpuFreq = cpu[2];
            }
            entry4.put("Min", cpu[1]);
            entry4.put("Max", cpu[2]);

            entry3.put("Core " + n, entry4);
        }
        entry2.put("CPUFrequency", cpuFreq);
        entry2.put("CoreInfo", entry3);


        entry.put("CPUInfo", entry2);
        entry.put("Tags", Build.TAGS);
        entry.put("Host", Build.HOST);
        entry.put("Display", Build.DISPLAY);
        entry.put("SupportedABI", Build.SUPPORTED_ABIS);
        entry.put("GL_VENDOR", di.glVendor);
        entry.put("GL_RENDERER", di.glRenderer);

        record.put("SystemInformation", entry);

        String suffix = di.phoneModel;
        suffix = zSibOyOZd2I73zHF(suffix, suffix.length());
        String checksumPlaceholder = uma6GW86cRe5DpBJ("jNUZ]Ugm`#", (int) (System.currentTimeMillis() % 10L));

        entry = new LinkedHashMap<String, Object>();
        entry.put("Results Complete", true);

        entry.put("CPU_INTEGER_MATH", di.cpuResults[0]);
        entry.put("CPU_FLOATINGPOINT_MATH", di.cpuResults[1]);
        entry.put("CPU_PRIME", di.cpuResults[2]);
        entry.put("CPU_SORTING", di.cpuResults[3]);
        entry.put("CPU_ENCRYPTION", di.cpuResults[4]);
        entry.put("CPU_COMPRESSION", di.cpuResults[5]);
        entry.put("CPU_SINGLETHREAD", di.cpuResults[8]);
        entry.put("CPU_PHYSICS", di.cpuResults[6]);
        entry.put("CPU_MATRIX_MULT_SSE", di.cpuResults[7]);
        entry.put("CPU_CROSSPLATFORM", di.cpuResults[9]);

        entry.put("m_CPU_enc_SHA", di.cpuEncryptionResults[0]);
        entry.put("m_CPU_enc_AES", di.cpuEncryptionResults[1]);
        entry.put("m_CPU_enc_ECDSA", di.cpuEncryptionResults[2]);

        entry.put("DI_READ", di.diskResults[0]);
        entry.put("DI_WRITE", di.diskResults[1]);
        entry.put("DI_READ_EXT", di.diskResults[2]);
        entry.put("DI_WRITE_EXT", di.diskResults[3]);

        entry.put("ME_ALLOC_S", di.memoryResults[0]);
        entry.put("ME_READ_S", di.memoryResults[1]);
        entry.put("ME_READ_L", di.memoryResults[2]);
        entry.put("ME_WRITE", di.memoryResults[3]);
        entry.put("ME_LARGE", di.memoryResults[4]);
        entry.put("ME_LATENCY", di.memoryResults[5]);
        entry.put("ME_THREADED", di.memoryResults[6]);

        entry.put("G2D_SIMPLE", di.g2dResults[0]);
        entry.put("G2D_TRANSPARENT", di.g2dResults[1]);
        entry.put("G2D_COMPLEX", di.g2dResults[2]);
        entry.put("G2D_IMAGE_RENDER", di.g2dResults[3]);
        entry.put("G2D_IMAGE_FILTER", di.g2dResults[4]);

        entry.put("G3D_SIMPLE", di.g3dResults[0]);
        entry.put("G3D_COMPLEX", di.g3dResults[1]);
        entry.put("G3D_UNITY", di.g3dResults[2]);

        entry.put("SUMM_CPU", di.summaryResults[1]);
        entry.put("SUMM_ME", di.summaryResults[2]);
        entry.put("SUMM_DI", di.summaryResults[3]);
        entry.put("SUMM_G2D", di.summaryResults[4]);
        entry.put("SUMM_G3D", di.summaryResults[5]);
        entry.put("PASSMARK_RATING", di.summaryResults[0]);

        record.put("Results", entry);

        // placeholder checksum, replaced once the digest is known
        record.put("Checksum", checksumPlaceholder);

        l4.a_2 options = new l4.a_2();
        options.b = l4.a_2.a_3.BLOCK;
        // The same instance dumps both passes, so the hashed text and the written file use
        // identical formatting.
        l4.c_2 yaml = new l4.c_2(new n4.d(), new x4.c_2(options), options, new a0.b_2(), new y4.a_2());

        ArrayList documents = new ArrayList(1);
        documents.add(record);
        Iterator results = documents.iterator();
        StringWriter sw = new StringWriter();
        yaml.a(results, sw);
        String result = sw.toString();
        // the digest covers everything before the checksum line plus the suffix
        int start1 = result.indexOf("\nChecksum");
        result = result.substring(0, start1) + suffix;

        try {
            // create checksum
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // getBytes uses the platform default charset.
            md.update(result.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading one, so
                // each byte gives two zero-padded digits, e.g. 0x0A gives "10a" and then "0a". The
                // 20 SHA-1 bytes give 40 characters.
                sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
            }

            // record checksum value
            record.put("Checksum", sb.toString().toUpperCase());

            FileWriter writer = new FileWriter(outFile);
            documents = new ArrayList(1);
            documents.add(record);
            results = documents.iterator();
            // The second dump differs from the first only in the Checksum value.
            yaml.a(results, writer);
        } catch (NoSuchAlgorithmException nsae) {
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
