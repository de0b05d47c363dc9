/*
 * Each step's first word picks an action and the rest of the step is its argument; the top
 * activity is fetched before every step, and the loop stops once none is left. After a step the
 * driver settles, show prints the screen and saves a PNG only when the root has a size, and the
 * driver's asked buffer is printed and then cleared. find walks shown views by resource id or
 * exact text and scrolls a list to a matching row; click climbs to the nearest clickable ancestor
 * or list row, and falls back to an options menu item.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ResultsServer;

/**
 * The start command's host (README): Robolectric stands in for the device. It launches the app's
 * LAUNCHER activity and runs the steps given in -Dsteps, separated by ';':
 *   touch | open N (drawer section) | click ID-or-text | type ID=text | back | wait SECONDS
 * After each step it prints the texts on screen and saves a screenshot to target/screens/N.png.
 * The results server stand-in runs on a free port of this machine meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private final AppDriver driver = new AppDriver();

    @Test
    public void run() throws Exception {
        System.out.println("results server stand-in on port " + ResultsServer.start(0));
        Activity a = driver.start();
        show(0, "start", a);
        String steps = System.getProperty("steps", "");
        int n = 0;
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            String[] w = step.split(" ", 2);
            String arg = w.length > 1 ? w[1].trim() : "";
            a = driver.top();
            if (a == null) break;
            switch (w[0]) {
                case "touch":
                    long now = SystemClock.uptimeMillis();
                    a.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
                    break;
                case "open":
                    AdapterView<?> drawer = (AdapterView<?>) a.findViewById(id(a, "left_drawer"));
                    shadowOf((android.widget.ListView) drawer).performItemClick(Integer.parseInt(arg));
                    break;
                case "click":
                    click(a, arg);
                    shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS); // its animations end
                    break;
                case "type":
                    String[] kv = arg.split("=", 2);
                    ((EditText) find(root(a), kv[0], a)).setText(kv[1]);
                    break;
                case "back":
                    driver.back();
                    break;
                case "wait":
                    driver.waitFor((long) (Double.parseDouble(arg) * 1000));
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + step);
            }
            show(++n, step, driver.settle());
            System.out.print(driver.asked);
            driver.asked.setLength(0);
        }
        ResultsServer.stop();
    }

    private static int id(Activity a, String name) {
        int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
        return id != 0 ? id : a.getResources().getIdentifier(name, "id", "android");
    }

    /** The top window: the latest dialog when one shows, else the activity's. */
    private static View root(Activity a) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
    }

    private static View find(View v, String key, Activity a) {
        if (!v.isShown()) return null;
        int id = id(a, key);
        if (id != 0 && v.getId() == id) return v;
        if (v instanceof TextView && key.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), key, a);
                if (f != null) return f;
            }
        }
        if (v instanceof AdapterView) {
            // A row off screen: the list is scrolled to it, as a user does.
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getCount(); i++) {
                if (!holds(list.getAdapter().getView(i, null, list), key)) continue;
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                return row == null ? null : find(row, key, a);
            }
        }
        return null;
    }

    private static void click(Activity a, String key) {
        View v = find(root(a), key, a);
        if (v == null) {
            MenuItem item = shadowOf(a).getOptionsMenu() == null ? null : findItem(a, key);
            if (item == null) throw new IllegalArgumentException("nothing to click: " + key);
            // As the device's menu does: through the activity's menu dispatch, which hands it on to the fragments.
            a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            return;
        }
        // A touch reaches the nearest clickable view; a row of a list is clicked through its list.
        for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
            if (c.isClickable()) {
                c.performClick();
                return;
            }
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                return;
            }
        }
        v.performClick();
    }

    private static boolean holds(View v, String key) {
        if (v instanceof TextView && key.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (holds(((ViewGroup) v).getChildAt(i), key)) return true;
        return false;
    }

    private static MenuItem findItem(Activity a, String key) {
        android.view.Menu menu = shadowOf(a).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (key.contentEquals(item.getTitle()) || (id(a, key) != 0 && item.getItemId() == id(a, key))) return item;
        }
        return null;
    }

    /** The texts of the shown views; a list gives every row, one line each, scrolled or not. */
    private static void texts(View v, StringBuilder out, boolean row) {
        if (!row && !v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(row ? " " : "  ").append(((TextView) v).getText().toString().replace("\n", "\n  ")).append(row ? "" : "\n");
        if (v instanceof WebView && ((WebView) v).getUrl() != null)
            out.append("  [page ").append(((WebView) v).getUrl()).append("]\n");
        else if (v instanceof WebView && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null)
            out.append("  [page] ").append(shadowOf((WebView) v).getLastLoadDataWithBaseURL().data
                    .replaceAll("(?s)<(style|script).*?</\\1>|<[^>]*>", " ").replaceAll("\\s+", " ").trim()).append('\n');
        if (v instanceof AdapterView && !row) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getCount(); i++) {
                out.append("  |");
                texts(list.getAdapter().getView(i, null, list), out, true);
                out.append('\n');
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out, row);
        }
    }

    private static void show(int n, String step, Activity a) throws Exception {
        if (a == null) {
            System.out.println("== " + n + ": " + step + " -> the app has closed");
            return;
        }
        StringBuilder out = new StringBuilder("== " + n + ": " + step + " -> " + a.getClass().getSimpleName() + "\n");
        View root = root(a);
        texts(root, out, false);
        if (ShadowToast.getLatestToast() != null)
            out.append("  [toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        System.out.print(out);
        File dir = new File("target/screens");
        dir.mkdirs();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream f = new FileOutputStream(new File(dir, n + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
            }
        }
    }
}
