package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.storage.IStorageManager;
import android.os.storage.VolumeInfo;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Stand-in for the device's activity manager in the Robolectric host: starts the app from its
 * LAUNCHER intent, starts each activity the app asks for (resolved through the manifest), keeps
 * them as a back stack, and hands an activity's result back to the one that asked for it.
 */
public final class AppDriver {
    private static final class Entry {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;
    }

    private final List<Entry> stack = new ArrayList<>();
    /** Intents that no activity of the app takes, since the last step's output. */
    public final StringBuilder asked = new StringBuilder();

    /** Starts the app as the launcher does and returns the first activity. */
    public Activity start() {
        try {
            device();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg), -1);
        return top();
    }

    /**
     * What a device reports and Robolectric leaves empty: the app's memory as this JVM gives it,
     * storage as this machine has it (one private external volume over the app's external files),
     * and a battery (this machine has none: a full one on external power).
     */
    private static void device() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Runtime rt = Runtime.getRuntime();
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        mem.totalMem = rt.maxMemory();
        mem.availMem = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
        mem.threshold = mem.totalMem / 16;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mem);
        File disk = new File("/");
        ShadowStatFs.registerStats(disk, (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        File root = app.getExternalFilesDir(null).getCanonicalFile();
        VolumeInfo volume = new VolumeInfo("external", VolumeInfo.TYPE_PRIVATE, null, null);
        volume.path = root.getPath();
        volume.fsUuid = UUID.randomUUID().toString();
        ShadowServiceManager.addBinderService("mount", IStorageManager.class, (IStorageManager) Proxy.newProxyInstance(
                IStorageManager.class.getClassLoader(), new Class<?>[] {IStorageManager.class}, (proxy, method, args) ->
                        method.getName().equals("getVolumes") ? new VolumeInfo[] {volume} : (Object) root.getUsableSpace()));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    private void launch(Intent intent, int requestCode) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            // Another app's (a browser for ACTION_VIEW): what was asked for is printed with the step.
            asked.append("  [asked another app] ").append(intent.getAction()).append(' ').append(intent.getDataString()).append('\n');
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            Entry e = new Entry();
            e.intent = intent;
            e.requestCode = requestCode;
            stack.add(e);
            e.controller = Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Runs the main looper and follows started and finished activities until nothing changes. */
    public Activity settle() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean changed = true;
        while (changed && !stack.isEmpty()) {
            changed = false;
            ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
            if (next != null) {
                launch(next.intent, next.requestCode);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry e = stack.get(i);
                if (!e.controller.get().isFinishing()) continue;
                stack.remove(i);
                // The result as it was when the activity finished, as a device sends it
                ShadowActivity shadow = shadowOf(e.controller.get());
                int resultCode = shadow.getResultCode();
                Intent resultData = shadow.getResultIntent();
                e.controller.pause().stop().destroy();
                if (i > 0 && i == stack.size() && e.requestCode >= 0)
                    shadowOf(top()).receiveResult(e.intent, resultCode, resultData);
                changed = true;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return top();
    }

    /** Lets background threads work for the given real time, running the main looper meanwhile. */
    public Activity waitFor(long millis) {
        return waitUntil(() -> false, millis);
    }

    /** As waitFor, but stops as soon as the condition holds; returns the top activity. */
    public Activity waitUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            settle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                break;
            }
        }
        return settle();
    }

    /** Back as the device's key does it. */
    public Activity back() {
        top().onBackPressed();
        return settle();
    }
}
