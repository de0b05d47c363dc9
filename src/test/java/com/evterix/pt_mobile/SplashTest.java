package com.evterix.pt_mobile;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

import host.AppDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void launcherShowsSplashAndTouchOpensMainWindow() {
        AppDriver driver = new AppDriver();
        SplashScreen splash = (SplashScreen) driver.start();
        String text = "";
        ViewGroup root = splash.rootLayout;
        // Only direct children of the root are read, so text inside nested layouts is not part of
        // the string checked below.
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof TextView) text += ((TextView) v).getText();
        }
        assertTrue(text, text.startsWith(splash.getString(R.string.app_name) + " for Android\n"
                + splash.getString(R.string.pt_version_label) + " 1.0\n"));
        assertTrue(text, text.contains("Copyright 2012-" + Calendar.getInstance().get(Calendar.YEAR)));
        assertTrue(text, text.endsWith("Touch to Continue..."));

        long now = SystemClock.uptimeMillis();
        splash.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(driver.settle() instanceof PerformanceTestMobile);
        assertTrue(splash.isFinishing());
    }
}
