package com.evterix.pt_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import host.AppDriver;

/** Starts the app as a user does: the launcher's splash screen, a touch, then the main window. */
public final class AppStart {
    /** The driver of the last start, for activities the app launches later. */
    public static AppDriver driver;

    public static PerformanceTestMobile main() {
        driver = new AppDriver();
        SplashScreen splash = (SplashScreen) driver.start();
        long now = SystemClock.uptimeMillis();
        splash.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        return (PerformanceTestMobile) driver.settle();
    }

    /** As main(), in Java mode on a device with 64 MB of free memory, which keeps the memory tests short. */
    public static PerformanceTestMobile javaMode() {
        PerformanceTestMobile a = main();
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        mem.availMem = 64L << 20;
        mem.threshold = 8L << 20;
        shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mem);
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("pref_native", false).commit();
        return a;
    }

    public static void openSection(PerformanceTestMobile a, int position) {
        shadowOf(a.drawerList).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
