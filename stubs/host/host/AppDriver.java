package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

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

    /** Starts the app as the launcher does and returns the first activity. */
    public Activity start() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg), -1);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    private void launch(Intent intent, int requestCode) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null) throw new IllegalStateException("no activity for " + intent);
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
                Activity done = e.controller.get();
                e.controller.pause().stop().destroy();
                if (i > 0 && i == stack.size() && e.requestCode >= 0) {
                    ShadowActivity shadow = shadowOf(done);
                    shadowOf(top()).receiveResult(e.intent, shadow.getResultCode(), shadow.getResultIntent());
                }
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
