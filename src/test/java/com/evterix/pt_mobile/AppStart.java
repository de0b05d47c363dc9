package com.evterix.pt_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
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

    public static void openSection(PerformanceTestMobile a, int position) {
        shadowOf(a.drawerList).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
