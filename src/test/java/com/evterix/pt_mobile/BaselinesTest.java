/*
 * Drives the Baselines section under Robolectric through its three tabs. The Manage tab lists
 * baseline files written into the app's files folder, and the Compare tab renders the checked ones
 * into a WebView page. The download tab queries a local results server and saves what it fetches.
 * Helpers write .ptm baselines with BaselineYamlParser, switch tabs, fire toolbar menu actions,
 * lay out list rows so their child views can be clicked, and wait for the search and download
 * tasks. Tests that start the server set serverStarted so the @After method stops it, and that
 * method also clears pt.server, which one test points at a dead port.
 */
package com.evterix.pt_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ui.BaselinesFragment;
import app.ui.CompareFragment;
import app.ui.ManageFragment;
import server.ResultsServer;

@RunWith(RobolectricTestRunner.class)
public class BaselinesTest {

    /**
     * Set only by startServer, so stopServer stops the results server only in tests that started
     * it.
     */
    private boolean serverStarted;

    @After
    public void stopServer() {
        if (serverStarted) ResultsServer.stop();
        // One test points pt.server at a port with no listener; clearing the property keeps that
        // address out of the next test.
        System.clearProperty("pt.server");
    }

    private static void idle() {
        // Runs every message already queued on the main looper, so a tab switch, menu action or
        // dialog click has finished before the next lookup or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A baseline as the app writes it, of this version, with a maker, a model and a PassMark rating. */
    private static File writePtm(File dir, String name, String maker, String model, double rating) {
        // Creates the folder and any missing parents, for example My Baselines when only its
        // Downloaded subfolder is asked for.
        dir.mkdirs();
        DeviceInfo di = new DeviceInfo();
        di.versionName = "1.0";
        di.versionCode = 25;
        di.manufacturer = maker;
        di.model = model;
        // The rating goes in cpuScores[0]; the Compare page shows it as the count, and the
        // server's PassMark sort orders by it in these tests.
        di.cpuScores[0] = rating;
        File f = new File(dir, name + ".ptm");
        // writeBaseline reports success, and asserting it stops a test from going on with a file
        // that was never written.
        assertTrue(BaselineYamlParser.writeBaseline(di, f));
        return f;
    }

    private static BaselinesFragment baselines(PerformanceTestMobile a) {
        // Only valid after openSection(a, 1); before that, content_frame holds the home fragment
        // and the cast throws.
        return (BaselinesFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static Fragment openTab(PerformanceTestMobile a, String tag) {
        // The tab fragments are children of BaselinesFragment, looked up by the same tag as their
        // tab, and the looper must idle before the switch has attached the new one.
        baselines(a).tabHost.setCurrentTabByTag(tag);
        idle();
        return baselines(a).getChildFragmentManager().findFragmentByTag(tag);
    }

    private static void menu(PerformanceTestMobile a, int id) {
        ((Toolbar) a.findViewById(R.id.toolbar2)).getMenu().performIdentifierAction(id, 0);
        // Menu handlers may post work, so the looper is idled before the result is checked.
        idle();
    }

    /** The row of a list at a position, laid out as the list shows it. */
    private static View row(ListView list, int position) {
        // Measuring and laying out the list at 480 by 4000 pixels makes it create child views for
        // the rows that fit, so a row's buttons can be found and clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Child views are indexed from the first visible row, so the position is made relative to
        // it; with the list at its top, child index and position are equal.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void click(ManageFragment m, String title, int id) {
        for (ManageFragment.ListEntry e : m.entries) {
            // Section headers are skipped, so only a baseline row with that title is clicked, and
            // the entry's index in entries is used as its list position.
            if (!e.isSection() && e.getTitle().equals(title)) {
                row(m.listView, m.entries.indexOf(e)).findViewById(id).performClick();
                return;
            }
        }
        // A missing row fails the test at once instead of silently clicking nothing.
        throw new AssertionError("no row " + title);
    }

    private static String titles(ManageFragment m) {
        StringBuilder s = new StringBuilder();
        // Headers are bracketed and baselines bare, joined by single spaces, for example
        // "[Favorites] [My Baselines] Alpha Beta"; trim drops the trailing space.
        for (ManageFragment.ListEntry e : m.entries)
            s.append(e.isSection() ? "[" + e.getTitle() + "]" : e.getTitle()).append(' ');
        return s.toString().trim();
    }

    private static String tabTitle(PerformanceTestMobile a) {
        // Reads the label of the first tab, the Manage tab, whose text carries the count of
        // checked baselines.
        return ((TextView) baselines(a).tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title)).getText().toString();
    }

    /** The result rows' titles as the list shows them. */
    private static String results(BaselineSearch s) {
        StringBuilder t = new StringBuilder();
        // Each row's text ends with a newline, so two results read "[BL#000002] Acme Phone
        // Two\n[BL#000001] Acme Phone One\n".
        for (int i = 0; i < s.adapter.getCount(); i++)
            t.append(((TextView) row(s.listView, i).findViewById(R.id.textView)).getText()).append('\n');
        return t.toString();
    }

    /** Runs a search or download to its end: the task's thread, then its result on the main looper. */
    private static void waitForTask(BaselineSearch s) {
        // A task that was never started is null and counts as done, so one wait covers a search, a
        // download or both, for up to 10000 ms.
        AppStart.driver.waitUntil(() -> (s.searchTask == null || s.searchTask.getStatus() == android.os.AsyncTask.Status.FINISHED)
                && (s.downloadTask == null || s.downloadTask.getStatus() == android.os.AsyncTask.Status.FINISHED), 10000);
    }

    /** The results server with three baselines of this version: ids 1, 2, 3. */
    private void startServer(File tmp) throws IOException {
        ResultsServer.start(0);
        // Set right after start, before any store can throw, so the @After method still stops the
        // server.
        serverStarted = true;
        String[][] held = {{"Acme", "Phone One", "1000"}, {"Acme", "Phone Two", "3000"}, {"Other", "Tablet", "2000"}};
        // All three go through the same upload.ptm, each write replacing the last after its text
        // is stored. They are stored in the order Phone One, Phone Two, Tablet, with ratings 1000,
        // 3000 and 2000, so a rating sort and an id sort give different orders.
        for (String[] b : held) {
            File f = writePtm(tmp, "upload", b[0], b[1], Double.parseDouble(b[2]));
            ResultsServer.store(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        }
    }

    @Test
    public void manageListsFavouritesSelectsAndDeletes() {
        PerformanceTestMobile a = AppStart.main();
        // Baselines live in My Baselines under the files folder, and its Downloaded subfolder is
        // listed as a section of its own.
        File mine = new File(a.getFilesDir(), "My Baselines");
        File alpha = writePtm(mine, "Alpha", "Acme", "ModelA", 1000);
        writePtm(mine, "Beta", "Acme", "ModelB", 2000);
        File gamma = writePtm(new File(mine, "Downloaded"), "BL42", "Acme", "ModelC", 3000);

        AppStart.openSection(a, 1);
        ManageFragment m = (ManageFragment) openTab(a, "manage");
        String listed = titles(m);
        // Alpha and Beta may be listed in either order, so the pattern allows both; Favorites
        // starts empty.
        assertTrue(listed, listed.matches("\\[Favorites\\] \\[My Baselines\\] (Alpha Beta|Beta Alpha) \\[Downloaded\\] BL42"));

        // A star lists the baseline again under Favorites
        click(m, "Beta", R.id.favorite);
        assertTrue(titles(m).startsWith("[Favorites] Beta [My Baselines]"));

        // The tab title counts the selected
        click(m, "Alpha", R.id.checkBox1);
        click(m, "BL42", R.id.checkBox1);
        assertEquals("Manage(2)", tabTitle(a));

        // Delete asks for confirmation; the positive button runs it, and the idle lets the list
        // refresh.
        menu(a, R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only the checked rows' files go. Beta, never checked, stays both as a favourite and
        // under My Baselines, and the Downloaded header stays with no rows.
        assertFalse(alpha.exists());
        assertFalse(gamma.exists());
        assertEquals("[Favorites] Beta [My Baselines] Beta [Downloaded]", titles(m));
        // With nothing checked, the count is dropped from the label.
        assertEquals("Manage", tabTitle(a));
    }

    @Test
    public void compareShowsMyDeviceBesideTheSelected() {
        PerformanceTestMobile a = AppStart.main();
        File mine = new File(a.getFilesDir(), "My Baselines");
        writePtm(mine, "Alpha", "Acme", "ModelA", 1000);
        writePtm(mine, "Beta", "Acme", "ModelB", 2000);
        writePtm(mine, "Gamma", "Acme", "ModelC", 3000);
        // The run Home stored
        DeviceInfo run = new DeviceInfo();
        run.model = "MyPhone";
        run.cpuScores[0] = 1500;
        // Stored as JSON under DefaultBaseline in the "ptm" preferences, from which the Compare
        // page draws its My Device row.
        a.getSharedPreferences("ptm", 0).edit().putString("DefaultBaseline", new Gson().toJson(run)).apply();

        AppStart.openSection(a, 1);
        ManageFragment m = (ManageFragment) openTab(a, "manage");
        click(m, "Alpha", R.id.checkBox1);
        click(m, "Beta", R.id.checkBox1);
        CompareFragment c = (CompareFragment) openTab(a, "compare");
        // The page is the HTML the fragment last passed to loadDataWithBaseURL.
        String page = shadowOf(c.webView).getLastLoadDataWithBaseURL().data;
        // PassMark scale: 1.2 x 2000 = 2400
        assertTrue(page, page.contains("My Device - MyPhone</span>\n        <span class=\"count\">1500</span>\n        <span class=\"index blue\" style=\"width: 62%\">"));
        assertTrue(page, page.contains("Alpha - ModelA</span>\n        <span class=\"count\">1000</span>"));
        assertTrue(page, page.contains("Beta - ModelB</span>\n        <span class=\"count\">2000</span>"));
        // Gamma was not checked, so ModelC is absent, and the finished page carries no HTML
        // comment marker.
        assertFalse(page, page.contains("ModelC") || page.contains("<!--"));

        // The action drops My Device from the page and reloads it with only the checked baselines.
        menu(a, R.id.action_show_current);
        page = shadowOf(c.webView).getLastLoadDataWithBaseURL().data;
        assertFalse(page.contains("My Device"));
        assertTrue(page.contains("Beta - ModelB"));
    }

    @Test
    public void searchByFieldAndPresetListTheServersBaselines() throws IOException {
        PerformanceTestMobile a = AppStart.main();
        startServer(new File(a.getCacheDir(), "server"));
        AppStart.openSection(a, 1);
        BaselineSearch s = (BaselineSearch) openTab(a, "download");
        // The first-use tip
        ViewGroup content = a.findViewById(android.R.id.content);
        // The tip's ShowcaseView is added last to the content view, so it is its final child.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof ShowcaseView);

        menu(a, R.id.action_search);
        // The dialog is found by its tag in the tab fragment's parent fragment manager.
        SearchDialogFragment d = (SearchDialogFragment) s.getParentFragmentManager().findFragmentByTag("dialog_baseline_search");
        d.searchText.setText("phone");
        d.fieldSpinner.setSelection(0);   // Device Model
        d.sortSpinner.setSelection(3);    // PassMark
        d.switchOption.setChecked(true);  // descending
        d.searchButton.performClick();
        waitForTask(s);
        String listed = results(s);
        // "phone" on Device Model matches only the two Acme phones; PassMark descending puts Phone
        // Two (3000) before Phone One (1000).
        assertTrue(listed, listed.matches("\\[BL#000002\\] Acme Phone Two\n\\[BL#000001\\] Acme Phone One\n"));

        menu(a, R.id.top_100);
        waitForTask(s);
        listed = results(s);
        // Top 100 lists all three by rating: Phone Two 3000, Tablet 2000, Phone One 1000.
        assertTrue(listed, listed.matches("\\[BL#000002\\] Acme Phone Two\n\\[BL#000003\\] Other Tablet\n\\[BL#000001\\] Acme Phone One\n"));

        menu(a, R.id.action_search);
        d = (SearchDialogFragment) s.getParentFragmentManager().findFragmentByTag("dialog_baseline_search");
        d.searchText.setText("phone");
        // Descending by id gives 2 then 1; the text is set again while the field spinner is left
        // unset.
        d.sortSpinner.setSelection(9);    // Baseline ID
        d.switchOption.setChecked(true);  // descending
        d.searchButton.performClick();
        waitForTask(s);
        listed = results(s);
        assertTrue(listed, listed.matches("\\[BL#000002\\] Acme Phone Two\n\\[BL#000001\\] Acme Phone One\n"));
    }

    @Test
    public void downloadSavesTheBaselineAndManageListsIt() throws IOException {
        PerformanceTestMobile a = AppStart.main();
        startServer(new File(a.getCacheDir(), "server"));
        AppStart.openSection(a, 1);
        BaselineSearch s = (BaselineSearch) openTab(a, "download");
        // After this the rows run in rating order: row 0 is Phone Two, row 1 Tablet, row 2 Phone
        // One.
        menu(a, R.id.top_100);
        waitForTask(s);

        row(s.listView, 1).findViewById(R.id.download).performClick();   // Tablet, id 3
        waitForTask(s);
        // The file is named BL plus the plain id, with no padding, inside My Baselines/Downloaded.
        File saved = new File(a.getFilesDir(), "My Baselines/Downloaded/BL3.ptm");
        assertTrue(saved.exists());
        // Only the downloaded row is flagged; row 0 stays unmarked.
        assertTrue(s.results.get(1).downloaded);
        assertFalse(s.results.get(0).downloaded);

        ManageFragment m = (ManageFragment) openTab(a, "manage");
        // Manage lists the new file by its name under Downloaded. With the three section headers
        // at indexes 0 to 2, it is entry 3, parsed back with model Tablet.
        assertEquals("[Favorites] [My Baselines] [Downloaded] BL3", titles(m));
        assertEquals("Tablet", ((ManageFragment.BaselineItem) m.entries.get(3)).info.model);
    }

    @Test
    public void emptySearchAndSilentServerShowTheirMessages() throws IOException {
        PerformanceTestMobile a = AppStart.main();
        int closed;
        // The socket takes a free port and closes at once, so the port is known but has no
        // listener and connections to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("pt.server", "127.0.0.1:" + closed);
        AppStart.openSection(a, 1);
        BaselineSearch s = (BaselineSearch) openTab(a, "download");

        menu(a, R.id.action_search);
        SearchDialogFragment d = (SearchDialogFragment) s.getParentFragmentManager().findFragmentByTag("dialog_baseline_search");
        // An empty query starts no task and only shows the invalid-query toast.
        d.searchButton.performClick();
        idle();
        assertEquals(a.getString(R.string.invalid_query_error), ShadowToast.getTextOfLatestToast());
        assertEquals(null, s.searchTask);

        // Latest 100 does start a task; it fails to connect, shows the connection toast and leaves
        // the results empty.
        menu(a, R.id.latest_100);
        waitForTask(s);
        assertEquals(a.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, s.results.size());
    }
}
