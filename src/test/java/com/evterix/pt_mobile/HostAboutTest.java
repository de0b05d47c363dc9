/*
 * Exercises the Settings and About sections. Settings stores an API key and auto-submit, and its
 * duration validator refuses out-of-range and non-numeric values. About loads its page, follows a
 * link, and handles Back through the WebView history first. It also must not crash when the
 * section is left before its loading task has run. findText searches the view tree for shown text,
 * and clickRow clicks the nearest clickable ancestor, as a touch on the row would.
 */
package com.evterix.pt_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.ui.AboutFragment;
import app.ui.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class HostAboutTest {

    private static View findText(View v, String text) {
        // Depth-first; only shown views match, so hidden text in another section is not found.
        if (v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The row holding the title, clicked as a touch on it does. */
    private static void clickRow(PerformanceTestMobile a, String title) {
        View v = findText(a.getWindow().getDecorView(), title);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void hostShowsAndKeepsApiKeyAndAutoSubmit() {
        PerformanceTestMobile a = AppStart.main();
        AppStart.openSection(a, 2);
        View root = a.getWindow().getDecorView();
        assertNotNull(findText(root, "API key"));
        // The Native tests row is not shown on this screen.
        assertNull(findText(root, "Native tests"));

        clickRow(a, "API key");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("abc123");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        clickRow(a, "Submit results automatically");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        assertEquals("abc123", prefs.getString("pref_apikey", ""));
        assertTrue(prefs.getBoolean("pref_auto_submit", false));
    }

    @Test
    public void aboutShowsPageFollowsLinkAndBackReturnsThenLeaves() throws Exception {
        PerformanceTestMobile a = AppStart.main();
        AppStart.openSection(a, 3);
        AboutFragment about = (AboutFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ShadowWebView web = shadowOf(about.webView);
        // Waits up to 5 s for the page to be loaded.
        AppStart.driver.waitUntil(() -> web.getLastLoadedUrl() != null, 5000);
        String first = "file:///android_asset/about/ptm.htm";
        assertEquals(first, web.getLastLoadedUrl());

        // The page's first link names a second page in the same folder.
        String page;
        try (InputStream in = a.getAssets().open("about/ptm.htm")) {
            // The \A delimiter makes the whole stream one token.
            page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(link.find());
        // Opening the asset throws if the linked page is missing, so this checks that the link's
        // target exists.
        a.getAssets().open("about/" + link.group(1)).close();

        // The WebView's history: the loaded page, then the followed link.
        web.pushEntryToHistory(first);
        web.pushEntryToHistory("file:///android_asset/about/" + link.group(1));
        // With history left, Back goes back in the WebView and the activity stays.
        AppStart.driver.back();
        assertEquals(first, about.webView.getUrl());
        assertFalse(a.isFinishing());
        // With no page left to go back to, Back finishes the activity.
        AppStart.driver.back();
        assertTrue(a.isFinishing());
    }

    @Test
    public void leavingAboutBeforeItsPageIsFoundDoesNotCrash() {
        PerformanceTestMobile a = AppStart.main();
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is held in the list instead of being run, so About's task runs only after
        // Home has replaced it.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        AppStart.openSection(a, 3);
        AppStart.openSection(a, 0);
        // The held work runs against a fragment that is no longer shown, and the looper then
        // delivers its results.
        held.forEach(Runnable::run);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertSame(a.homeFragment, a.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    @Test
    public void durationValidatorRefusesOutOfRangeAndNonNumbers() {
        PerformanceTestMobile a = AppStart.main();
        AppStart.openSection(a, 2);
        SettingsFragment settings = (SettingsFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        EditTextPreference duration = settings.findPreference("pref_g3d_test_duration");

        // As the preference's dialog closes: the value is kept only when the listener accepts it.
        String[][] refused = {{"3601", "The number must be at most 3600"}, {"-1", "-1 is an invalid number"},
                {"ten", "ten is an invalid number"}, {"99999999999", "99999999999 is an invalid number"}};
        // Each refused value returns false, so the preference keeps its old value, and a toast
        // gives the reason; 99999999999 is past the int range.
        for (String[] r : refused) {
            assertFalse(duration.callChangeListener(r[0]));
            assertEquals(r[1], ShadowToast.getTextOfLatestToast());
        }
        assertTrue(duration.callChangeListener("3600"));
        // Both ends of 0 to 3600 are accepted for the duration, but 0 asteroids is refused.
        assertTrue(duration.callChangeListener("0"));
        assertFalse(settings.findPreference("pref_g3d_num_asteroids").callChangeListener("0"));
    }
}
