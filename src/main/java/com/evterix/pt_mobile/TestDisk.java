/*
 * Measures storage read and write throughput on internal and external storage and stores each
 * result in devInfo.storageScores, with negative values standing for error codes instead of
 * speeds. runTest is the entry point: for test numbers 0 to 3 it either calls the native
 * StandardReadNative and StandardWriteNative routines on a randomly named file, or runs a Java
 * path that writes and reads a 128 MB file named pt_test_file through streams. Test-name,
 * progress, notice and completion messages go to the supplied handler, and arg1 tells them apart.
 * The native methods can only be used when the constructor was given nativeLib true, because only
 * then is the library loaded.
 */
package com.evterix.pt_mobile;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.MemoryFile;
import android.os.Message;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class TestDisk {
    /**
     * Size of every read and write chunk, of each block written into the memory file, and the
     * buffer size passed to the native routines.
     */
    private static final int bufferSize = 262144;   //256 kb
    /**
     * Exactly 512 chunks of bufferSize. Both Java speed formulas divide this constant by the
     * elapsed time, not the bytes actually moved.
     */
    private static final int fileSize = 134217728;  //128 mb

    public final boolean useNative;
    public final Context context;
    public final Handler handler;

    /**
     * Reset to false before each native test and passed to Global.setResultBit once the native
     * call returns. cacheInUse is its setter.
     */
    public boolean inUse;

    /**
     * Passed to the native routines only. The Java path has no time limit and always moves the
     * whole file.
     */
    public final double durationInSecs = 6;

    /**
     * The handler is stored as a plain Handler. System.loadLibrary throws UnsatisfiedLinkError if
     * the library cannot be found.
     */
    public TestDisk(TestListFragment.TestMessageHandler handler, FragmentActivity context, boolean nativeLib) {
        this.handler = handler;
        this.context = context;
        useNative = nativeLib;

        if (nativeLib)
            System.loadLibrary("TestDiskNative");
    }

    /**
     * Reads path/pt_test_file to its end in 256 KB chunks and returns bytes per second, or -23
     * when the file cannot be opened and -24 on a read error. The stream is opened before the
     * memory-file purge, and only the read loop is timed.
     */
    public final double readSpeed (String path) {
        int loopI = 0;
        long total = 0;
        long startTime, delta;
        byte inputBuffer[] = new byte[bufferSize];

        // Removes one trailing slash so the appended "/pt_test_file" yields a single separator.
        // For example, ".../files/" becomes ".../files".
        if (path.lastIndexOf("/") == (path.length() - 1)) {
            path = path.substring(0, path.lastIndexOf("/"));
        }

        FileInputStream fis;
        File newFile = new File(path + "/pt_test_file");
        Global.writeDebugLog("DiskReadFileInputStream File: " + newFile.getAbsolutePath());

        try {
            fis = new FileInputStream(newFile);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -23;
        }

        // Fill a large memory file so the file is not read back from the cache
        Global.writeDebugLog("Purging Memory Read Cache");

        byte[] blockBuffer = new byte[bufferSize];
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);

        Global.writeDebugLog("Available: " + memInfo.availMem + " bytes Threshold: " + memInfo.threshold + " bytes");
        //safety of 25%
        long cache = memInfo.availMem - memInfo.threshold;
        // Keeps 75% of the memory above the low-memory threshold, at most what an int holds,
        // rounded down to whole 256 KB blocks. For example, 1,000,000,000 spare bytes give
        // 750,000,000 / 262,144 = 2861 blocks, which is 749,993,984 bytes.
        int memFileSize = (int) (Math.min((long) (cache * 0.75), Integer.MAX_VALUE) / bufferSize * bufferSize);

        // Stays null if the memory file cannot be created. The purge is then skipped, but the read
        // is still timed.
        MemoryFile memFile = null;
        try {
            System.gc();
            memFile = new MemoryFile(null, memFileSize);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (memFile != null) {
            Global.writeDebugLog("MemoryFile size: " + memFile.length() + " bytes");

            for (int i = 0; i < bufferSize; i++) {
                blockBuffer[i] = 0;
            }

            boolean writeCacheDone = false;
            // Writes blocks at offsets 0, 262,144 and so on. memFileSize is a whole number of
            // blocks, so the last write ends exactly at its end. When memFileSize is zero or less
            // the body never runs.
            for (int i = 0; i < memFileSize; i += bufferSize) {
                try {
                    if (i >= 0) {
                        memFile.writeBytes(blockBuffer, 0, i, bufferSize);
                    } else {
                        Global.writeDebugLog("destOffset ( " + i + " ) < 0 ");
                        writeCacheDone = true;
                    }
                } catch (IOException e) {
                    // A write failure ends filling early, but the timed read below still goes
                    // ahead.
                    Global.writeDebugLog("IO exception: " + e.getLocalizedMessage());
                    e.printStackTrace();
                    writeCacheDone = true;
                }
                if (writeCacheDone) {
                    break;
                }
            }
            Global.writeDebugLog("Done writing.");
            // The MemoryFile is closed whether or not every block was written.
            memFile.close();
            Global.writeDebugLog("MemFile Closed");
            Global.writeDebugLog("Done purging.");
        }
        //Purging memory Read Cache End

        startTime = System.nanoTime();
        // Only the loop is timed. delta is taken in the finally block before close, so close time
        // is left out even when a read fails.
        try {
            while (true) {
                long read = fis.read(inputBuffer);
                if (read == -1) { break; }
                total += read;
                loopI++;

                // Progress is sent every 64 chunks, which is 16 MB. After the first 64 chunks,
                // 16,777,216 / 134,217,728 × 100 = 12.5, which truncates to 12 in arg2.
                if ((loopI % 64) == 0) {
                    Message msg = new Message();
                    msg.arg1 = 1;
                    msg.arg2 = (int)(total / (float)fileSize * 100.0);
                    handler.sendMessage(msg);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Returning from the catch still runs the finally block, so the stream is closed
            // before -24 reaches the caller.
            return -24;
        }
        finally {
            delta = System.nanoTime() - startTime;
            try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
        }

        // Converts nanoseconds to seconds and divides the fixed file size by that time. A 0.5 s
        // read gives 134,217,728 / 0.5 = 268,435,456 bytes per second.
        double speedTest = fileSize / ((double)delta / 1000000000);

        return speedTest;
    }

    /**
     * Creates or truncates path/pt_test_file and writes fileSize bytes by repeating one random 256
     * KB buffer. Returns bytes per second, -23 when the file cannot be opened, or -25 on a write
     * error.
     */
    public final double writeSpeed(String path) {
        int loopI = 0;
        long total = 0;
        long startTime, delta;
        byte outputBuffer[] = new byte[bufferSize];
        // The fixed seed makes the buffer contents the same on every run.
        Random rand = new Random(777);

        if (path.lastIndexOf("/") == (path.length() - 1)) {
            path = path.substring(0, path.lastIndexOf("/"));
        }

        FileOutputStream fos;
        File newFile = new File(path + "/pt_test_file");
        Global.writeDebugLog("DiskWriteFileInputStream File: " + newFile.getAbsolutePath());

        try {
            fos = new FileOutputStream(newFile);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -23;
        }

        rand.nextBytes(outputBuffer);

        startTime = System.nanoTime();
        try {
            // Runs exactly 512 times because fileSize divides evenly by bufferSize. That sends 8
            // progress messages, the last with arg2 of 100.
            while (total < fileSize) {
                fos.write(outputBuffer, 0, bufferSize);
                total += bufferSize;
                loopI++;

                if ((loopI % 64) == 0) {
                    Message msg = new Message();
                    msg.arg1 = 1;
                    msg.arg2 = (int)(total / (float)fileSize * 100.0);
                    handler.sendMessage(msg);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -25;
        }
        finally {
            // The time stops once the last write call returns. Closing the stream is not counted.
            delta = System.nanoTime() - startTime;
            try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
        }

        double speedTest = fileSize / ((double)delta / 1000000000);

        return speedTest;
    }

    /**
     * Prepares the app's folder on the last volume reported by SystemInfo.getStorageVolumes and
     * runs writeSpeed there. Returns -21 with no volumes, -23 if the folder is missing and cannot
     * be made, or -22 with less than 128 MB free.
     */
    public final double testExternalWrite () {
        double speed;

        Global.writeDebugLog("External Storage Write Test...");

        ArrayList<SystemInfo.StorageInfo> volumes = SystemInfo.getStorageVolumes(context);
        int volNum = volumes.size();
        if (volNum < 1) {
            return -21;
        }
        // The last volume is chosen. runTest's Java external read and its cleanup pick the same
        // index, so they reach the file written here.
        int extIndex = volNum - 1;

        File newFile = new File(volumes.get(extIndex).file.getPath()
                + "/Android/data/com.evterix.pt_mobile/files/");

        if (!newFile.exists()) {
            if (!newFile.mkdirs()) {
                return -23;
            }
        }

        if (!newFile.exists()) {
            return -23;
        }

        StatFs stat = new StatFs(newFile.getPath());
        // Each factor is cast to long before multiplying so large volumes do not overflow int. For
        // example, 1,000,000 blocks × 4096 bytes = 4,096,000,000, which is more than an int holds.
        long bytesAvailable = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
        Global.writeDebugLog("Space Available: " + bytesAvailable + " bytes on" + newFile.getAbsolutePath());

        // The volume needs at least 134,217,728 free bytes, or -22 is returned without writing.
        if (bytesAvailable >= fileSize) {
            speed = writeSpeed(newFile.getPath());
        } else {
            return -22;
        }

        return speed;
    }

    /**
     * Writes pt_test_file in getFilesDir through writeSpeed. Returns -22 when space is short and
     * -23 when the file cannot be opened.
     */
    public final double testInternalWrite () {
        double speed;

        Global.writeDebugLog("Internal Storage Write Test...");

        File newFile = context.getFilesDir();

        StatFs stat = new StatFs(newFile.getPath());
        long bytesAvailable = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
        Global.writeDebugLog("Space Available: " + bytesAvailable + " bytes on " + newFile.getAbsolutePath());

        if (bytesAvailable >= fileSize) {
            try {
                // openFileOutput opens pt_test_file in getFilesDir, the same file writeSpeed then
                // writes. A failure here is reported as -23 before any timing starts.
                context.openFileOutput("pt_test_file", Context.MODE_PRIVATE).close();
            } catch (IOException e) {
                e.printStackTrace();
                return -23;
            }

            speed = writeSpeed(newFile.getAbsolutePath());
        } else {
            return -22;
        }

        return speed;
    }

    /**
     * Usable only after the constructor loaded the library. runTest turns their small positive
     * results into negative error codes.
     */
    public native double StandardReadNative(double durationInSecs, int bufferSize, int fileSize, String path, int blockSize);
    public native double StandardWriteNative(double durationInSecs, int bufferSize, int fileSize, String filePath, int blockSize);

    /**
     * Sends the same arg1 = 1 progress message as the Java loops, and does nothing when handler is
     * null.
     */
    public void updateProgress (int counter) {
        if (handler == null)
            return;

        Message msg = new Message();
        msg.arg1 = 1;
        msg.arg2 = counter;
        handler.sendMessage(msg);
    }
    public void cacheInUse(boolean b) {
        inUse = b;
    }

    /**
     * Test numbers are 0 internal read, 1 internal write, 2 external read and 3 external write.
     * Returns false when the number is out of range, context is null or no run is active.
     * Otherwise it returns true, even when the stored score is an error code.
     */
    public final boolean runTest(int testNum, DeviceInfo devInfo) {

        // Returns before devInfo.storageScores is indexed, so out-of-range numbers leave the
        // scores untouched.
        if (testNum < 0 || testNum > 3) return false;
        if (context == null) {
            devInfo.storageScores[testNum] = -8;
            Log.e("PT", "Context is null. Unable to get files directories.");
            return false;
        }

        // Unless a run is under way, the score is -1 and no storage test runs.
        if (!Global.isRunning) {
            devInfo.storageScores[testNum] = -1;
            return false;
        }

        final int testLoops = 1;
        int iLoop;
        File newFile;
        double speedTotal = 0;
        double speedTest = 0;
        double testSpeeds[] = new double[testLoops];
        int successCnt = 0;


        double speed;

        // The arg1 = 0 message carries the test name under "Test Name" before the test starts.
        Bundle extras = new Bundle();
        Message msg = new Message();
        extras.putString("Test Name", Global.storageTestNames[testNum]);
        msg.arg1 = 0;
        msg.setData(extras);
        handler.sendMessage(msg);

        if (useNative) {
            // Native Version
            File testDir;
            Random rand;
            StatFs stat;
            long bytesAvailable;

            this.cacheInUse(false);  //Makes sure it is set to false

            switch (testNum) {
                case 0: // Internal storage read
                    // 1. Get Files Directory Filesystem
                    // 2. Check if available space > test file size
                    testDir = context.getFilesDir();
                    // Usable space on the files directory must reach fileSize, or the score
                    // becomes -22, which later triggers the notice message.
                    bytesAvailable = testDir.getUsableSpace();
                    if (bytesAvailable < fileSize) {
                        speed = -22;
                    } else {
                        // 3. Run Test
                        rand = new Random();
                        // Each run gets a fresh name, "pttest" followed by a random int that can
                        // be negative, for example "pttest-1234.dat". The file is deleted after
                        // the native call.
                        String file = testDir.getAbsolutePath() + "/pttest" + rand.nextInt() + ".dat";
                        stat = new StatFs(testDir.getPath());
                        speed = StandardReadNative(durationInSecs, bufferSize, fileSize, file, stat.getBlockSize());
                        // Records inUse, which was reset before the switch, through
                        // Global.setResultBit once the native read returns.
                        Global.setResultBit(devInfo, testNum, inUse);

                        // 4. Delete temporary test file.
                        File deleteFile = new File(file);
                        if (deleteFile.exists()) {
                            if (!deleteFile.delete()) {
                                Log.d("PT", "Failed to delete test file: " + deleteFile);
                            }
                        }
                    }
                    break;
                case 1: // Internal storage write
                    // 1. Get Files Directory Filesystem
                    // 2. Check if available space > test file size
                    // 3. Run Test
                    // 4. Delete temporary test file.
                    testDir = context.getFilesDir();
                    bytesAvailable = testDir.getUsableSpace();
                    if (bytesAvailable < fileSize) {
                        speed = -22;
                    } else {
                        rand = new Random();
                        String file = testDir.getAbsolutePath() + "/pttest" + rand.nextInt() + ".dat";
                        stat = new StatFs(testDir.getPath());
                        speed = StandardWriteNative(durationInSecs, bufferSize, fileSize, file, stat.getBlockSize());
                        Global.setResultBit(devInfo, testNum, inUse);
                        File deleteFile = new File(file);
                        if (deleteFile.exists()) {
                            if (!deleteFile.delete()) {
                                Log.d("PT", "Failed to delete test file: " + deleteFile);
                            }
                        }
                    }
                    break;

                case 2: // External storage read
                case 3: // External storage write
                    // 1. Get External Files Directory, preferring one that is not emulated
                    // 2. Check if available space > test file size
                    // 3. Run Test
                    // 4. Delete temporary test file.
                    File[] extDirs = ContextCompat.getExternalFilesDirs(context, null);
                    speed = -21;
                    int extIndex = -1;
                    // Takes the first non-null directory, but switches to the first one whose path
                    // lacks "emulated". For [".../emulated/0/...", null, "/storage/X/..."] the
                    // index is 2. If all entries are emulated the index is 0. If all are null it
                    // stays -1, and speed stays -21.
                    for (int i = 0; i < extDirs.length; i++) {
                        if (extDirs[i] == null) {
                            continue;
                        }
                        if (extIndex == -1) {
                            extIndex = i;
                        }
                        if (!extDirs[i].getPath().contains("emulated")) {
                            extIndex = i;
                            break;
                        }
                    }
                    if (extIndex != -1) {
                        testDir = extDirs[extIndex];
                        // From API 26, getAllocatableBytes on the volume's UUID is used. If the
                        // StorageManager is null or the lookup throws IOException, bytesAvailable
                        // stays 0 and the test reports -22.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            bytesAvailable = 0;
                            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

                            if (storageManager != null) {
                                try {
                                    bytesAvailable = storageManager.getAllocatableBytes(storageManager.getUuidForPath(testDir));
                                } catch (IOException e) {
                                    Log.d("PT", e.getMessage());
                                }
                            }
                        } else {
                            bytesAvailable = testDir.getUsableSpace();
                        }

                        if (bytesAvailable < fileSize) {
                            speed = -22;
                        } else {
                            rand = new Random();
                            String file = testDir.getAbsolutePath() + "/pttest" + rand.nextInt() + ".dat";
                            stat = new StatFs(testDir.getPath());
                            if (testNum == 2) {
                                speed = StandardReadNative(durationInSecs, bufferSize, fileSize, file, stat.getBlockSize());
                            } else {
                                speed = StandardWriteNative(durationInSecs, bufferSize, fileSize, file, stat.getBlockSize());
                            }
                            Global.setResultBit(devInfo, testNum, inUse);
                            File deleteFile = new File(file);
                            if (deleteFile.exists()) {
                                if (!deleteFile.delete()) {
                                    Log.d("PT", "Failed to delete test file: " + deleteFile);
                                }
                            }
                        }
                    }
                    break;

                default:
                    speed = -20;
                    break;
            }

            {
                // Map the native error codes to test error values
                int error = (int) speed;
                // The cast truncates, so the checks compare whole numbers. Native 8 becomes -24, 9
                // becomes -25, 4 becomes -27, and any other value from 1 to 19 becomes -20. A real
                // speed of 12.7 bytes per second would truncate to 12 and also turn into -20.
                if (error == 8) {
                    speed = -24;
                } else if (error == 9) {
                    speed = -25;
                }
                else if (error == 4) {
                    speed = -27;
                } else if (error < 20 && error > 0) {
                    speed = -20;
                } else if (error == -22 || error == -21) {
                    // For -21 or -22 an arg1 = 14 message carrying text, gravity and duration is
                    // sent, and the negative code itself is kept as the score.
                    final String message = "Insufficient Disk Space for " + Global.storageTestNames[testNum];
                    msg = new Message();
                    extras = new Bundle();
                    extras.putString("text", message);
                    extras.putInt("gravity", Gravity.CENTER);
                    extras.putInt("duration", Toast.LENGTH_SHORT);
                    msg.arg1 = 14;
                    msg.setData(extras);
                    handler.sendMessage(msg);
                }
            }

            // Stores a speed or an error code alike.
            devInfo.storageScores[testNum] = speed;
        }
        //JAVA Version
        else {
            /* Find the smallest disk read and use that value */
            for (iLoop = 0; iLoop < testLoops; iLoop++) {
                Global.writeDebugLog("Loop " + (iLoop + 1) + " of " + testLoops);

                // Reset for each pass. A case that breaks early keeps the error code it set.
                speedTest = 0; // assume this will fail
                switch (testNum) {
                    case 0: // Internal storage read
                        Global.writeDebugLog("Internal Storage Read Test...");

                        newFile = context.getFilesDir();
                        try {
                            // Opening the file confirms it exists. If it does not,
                            // testInternalWrite creates it, its speed is discarded, and the file
                            // is checked again.
                            context.openFileInput("pt_test_file").close();
                        } catch (IOException e) {
                            e.printStackTrace();

                            Global.writeDebugLog("File not found (Will try to create): "
                                    + newFile.getAbsolutePath() + "/pt_test_file");

                            testInternalWrite();

                            try {
                                context.openFileInput("pt_test_file").close();
                                Global.writeDebugLog("Create Successful.");
                            } catch (IOException e2) {
                                e2.printStackTrace();
                                Global.writeDebugLog("File not found: "
                                    + newFile.getAbsolutePath() + "/pt_test_file");

                                speedTest = -23;
                                // This break leaves the switch only, so -23 still flows into
                                // testSpeeds and the progress message.
                                break;
                            }
                        }

                        speedTest = readSpeed(newFile.getAbsolutePath());
                        break;
                    case 1: // Internal storage write
                        speedTest = testInternalWrite();
                        break;
                    case 2: // External storage read
                        Global.writeDebugLog("External Storage Read Test...");

                        ArrayList<SystemInfo.StorageInfo> volumes = SystemInfo.getStorageVolumes(context);
                        int volNum = volumes.size();
                        if (volNum < 1) {
                            speedTest = -21;
                            break;
                        }
                        int extIndex = volNum - 1;

                        // Points at the file testExternalWrite writes: the same last volume,
                        // folder and name.
                        newFile = new File(volumes.get(extIndex).file.getPath()
                                + "/Android/data/com.evterix.pt_mobile/files/pt_test_file");

                        if (!newFile.exists()) {
                            Global.writeDebugLog("File not found (Will try to create): " + newFile.getPath());

                            testExternalWrite();

                            if (!newFile.exists()) {
                                Global.writeDebugLog("File not found & Create failed: " + newFile.getPath());
                                speedTest = -23;
                                break;
                            } else {
                                Global.writeDebugLog("Create Successful.");
                            }
                        }

                        // The trailing slash is removed inside readSpeed before "/pt_test_file" is
                        // appended.
                        speedTest = readSpeed(volumes.get(extIndex).file.getPath() + "/Android/data/com.evterix.pt_mobile/files/");
                        break;
                    case 3: // External storage write
                        speedTest = testExternalWrite();
                        break;
                }

                testSpeeds[iLoop] = speedTest;

                if (speedTest > 0) {
                    Global.writeDebugLog(Global.formatByteRate(speedTest));
                }
                else {
                    Global.writeDebugLog("Error No. " + speedTest);
                }

                final Message msg1 = new Message();
                msg1.arg1 = 1;
                // With one loop, the single message carries (1 / 1) × 100 = 100.
                msg1.arg2 = (int) ((float) (iLoop + 1) / testLoops * 100.0);
                handler.sendMessage(msg1);
            }

            /* First ensure our speed test results from above are sorted by value */
            Arrays.sort(testSpeeds);

            // After the sort, index 0 holds the smallest value, so any negative error code wins
            // over positive speeds.
            double minSpeed = testSpeeds[0];
            if (minSpeed > 0.0) {
                speedTotal += minSpeed;
                successCnt++;
            }

            // A positive minimum becomes the average over successes, which with one success is the
            // value itself. Otherwise the error code or 0 is stored.
            if ((speedTotal > 0.0) && (successCnt > 0)) {
                speedTest = speedTotal / successCnt;
            }
            else {
                speedTest = minSpeed;
            }

            // Clean Up files from test.
            Global.writeDebugLog("Cleaning up Disk Test Files");
            // Both test files are deleted after every Java test, so each later read test recreates
            // its file first. The result of delete is not checked.
            File file = new File(context.getFilesDir().getPath(), "pt_test_file");
            if (file.exists()) {
                Global.writeDebugLog("Deleting: " + file.getAbsolutePath());

                file.delete();
            }
            ArrayList<SystemInfo.StorageInfo> volumes = SystemInfo.getStorageVolumes(context);
            int volNum = volumes.size();
            if (volNum > 0) {
                int extIndex = volNum - 1;
                file = new File(volumes.get(extIndex).file.getPath()
                        + "/Android/data/com.evterix.pt_mobile/files//pt_test_file");

                if (file.exists()) {
                    Global.writeDebugLog("Deleting: " + file.getAbsolutePath());

                    file.delete();
                }
            }
            devInfo.storageScores[testNum] = speedTest;
        }

        final Message msg1 = new Message();
        msg1.arg1 = 2;
        // The completion message packs 0x0300 with the test number. For test 2, arg2 is 0x0302 =
        // 770. The byte and short casts leave 0 to 3 unchanged.
        msg1.arg2 = (short)(0x0300 | (byte)testNum);
        handler.sendMessage(msg1);

        return true;
    }
}
