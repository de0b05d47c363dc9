/*
 * Shows the benchmark suites as one list and runs the chosen part of them on a background thread,
 * writing the results into the shared DeviceInfo. rowAt maps each row to a (suite, test) pair, and
 * the adapter, score and formatResult read devInfo through that mapping. The CPU, memory and disk
 * tests report through TestMessageHandler, while the 2D and 3D runners report through
 * StatusHandler and start activities through testLauncher, whose results come back in the callback
 * registered in onCreate. Both handlers run on the main looper and ignore messages once the view
 * is gone, and the running flag blocks a second run until the worker posts its end.
 */
package com.evterix.pt_mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.Arrays;

import app.ui.BenchmarkTestRunner;
import app.ui.GraphicsTestRunner;
import app.ui.TestLabelCallbacks;
import app.ui.UploadTask;

/**
 * The home screen: the suites and their tests with their results, the marks, and the run of the
 * whole benchmark, a suite (its mark row) or one test (its row). Suites run in the order CPU,
 * memory, disk, 2D, 3D on a thread of their own.
 */
public class TestListFragment extends Fragment {

    public ListView listLayout;
    public TestListAdapter adapter;
    public TextView statusText;
    public ProgressBar progressBar;
    public Button runButton;

    /**
     * Holds the results of the latest run; it is null until the first run, so before then the rows
     * show no results.
     */
    public DeviceInfo devInfo;
    /**
     * The mode the current results were taken in; it picks the memory test names and the score
     * array that memory rows read.
     */
    public boolean isNative;
    /**
     * Set on the main thread when a run starts and cleared only by the worker's final post, so
     * taps during a run start nothing new.
     */
    public boolean running;

    public final TestMessageHandler messageHandler = new TestMessageHandler();
    public final StatusHandler statusHandler = new StatusHandler();

    // The 2D and 3D test activities return RequestCode, TestIdx and Results
    public ActivityResultLauncher<Intent> testLauncher;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on every create: the drawer reuses this fragment after it was removed
        final ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public final void onActivityResult(ActivityResult result) {
                Intent data = result.getData();
                if (data != null) {
                    int testIdx = data.getIntExtra("TestIdx", -1);
                    double res = data.getDoubleExtra("Results", -1.0);
                    // Request code 4 carries a 2D result into integerScores and 5 a 3D result into
                    // networkScores, the arrays that score reads for suites 3 and 4.
                    if (data.getIntExtra("RequestCode", -1) == 4)
                        devInfo.integerScores[testIdx] = res;
                    else if (data.getIntExtra("RequestCode", -1) == 5)
                        devInfo.networkScores[testIdx] = res;
                }
                // A test left with back cancels the run
                if (result.getResultCode() == Activity.RESULT_CANCELED)
                    Global.isRunning = false;
                // The runner waiting for this result goes on
                Global.awaitingTestResult = false;
            }
        });
        // The runners launch from their own thread: the launch itself runs on the main thread
        testLauncher = new ActivityResultLauncher<Intent>() {
            @Override
            public final void launch(final Intent input, final ActivityOptionsCompat options) {
                // launch returns to the calling thread at once; the activity starts when the main
                // looper runs this post.
                messageHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        launcher.launch(input, options);
                    }
                });
            }

            @Override
            public final void unregister() {
                // unregister and getContract pass straight through to the registered launcher.
                launcher.unregister();
            }

            @Override
            public final ActivityResultContract<Intent, ?> getContract() {
                return launcher.getContract();
            }
        };
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.test_list, container, false);

        // Before any run the mode comes from preferences, so testNames lists the right memory
        // tests; after a run it stays the run's mode, so the rows keep matching the stored scores.
        if (devInfo == null)
            isNative = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("pref_native", true);

        listLayout = v.findViewById(R.id.test_list);
        statusText = v.findViewById(R.id.test_status);
        progressBar = v.findViewById(R.id.test_progress);
        runButton = v.findViewById(R.id.run_benchmark);

        // A new adapter is made for each view, since onDestroyView drops the old one.
        adapter = new TestListAdapter(this);
        listLayout.setAdapter(adapter);
        // The PassMark row runs everything, a mark row its suite, a test row that test
        listLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // rowAt gives {suite, test}, so a tap on position 2 calls startRun(0, 0), which
                // runs the first CPU test alone.
                if (!running)
                    startRun(rowAt(position)[0], rowAt(position)[1]);
            }
        });

        // The label follows running, so a view rebuilt during a run still offers cancel.
        runButton.setText(running ? R.string.cancel_benchmark : R.string.run_benchmark);
        runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (running)
                    Global.isRunning = false;   // the test under way ends, the rest write -1
                else
                    startRun(-1, -1);
            }
        });
        return v;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // The views are dropped here; the worker's final post and both handlers check for this
        // before they touch any view.
        listLayout = null;
        adapter = null;
        statusText = null;
        progressBar = null;
        runButton = null;
    }

    /**
     * Runs suite (-1 all) and test (-1 the whole suite). A whole run starts from a new DeviceInfo,
     * as does a change of mode; otherwise earlier results are kept.
     */
    public final void startRun(final int suite, final int test) {
        // The activity is taken once on the main thread, and the worker below uses this copy.
        final FragmentActivity activity = requireActivity();
        boolean nativePref = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_native", true);
        // For example, a CPU-only run after a whole native run keeps the memory, disk and graphics
        // results, but turning pref_native off first starts over with a new DeviceInfo.
        if (devInfo == null || suite == -1 || isNative != nativePref)
            devInfo = new DeviceInfo(activity);     // numThreads from pref_num_threads
        isNative = nativePref;
        devInfo.ready = isNative;
        Global.isNewScoring = isNative;
        Global.isRunning = true;
        running = true;
        runButton.setText(R.string.cancel_benchmark);
        adapter.notifyDataSetChanged();

        new Thread(new Runnable() {
            @Override
            public final void run() {
                // s walks suites 0..4 in order and skips all but the chosen one; with test -1 the
                // suite runs from 0 to its last index, so startRun(2, -1) runs every disk test and
                // nothing else.
                for (int s = 0; s < 5; s++) {
                    if (suite != -1 && suite != s)
                        continue;
                    int from = test == -1 ? 0 : test;
                    int to = test == -1 ? testNames(s).length - 1 : test;
                    switch (s) {
                        case 0:
                            TestCPU cpu = new TestCPU(messageHandler, devInfo.numThreads, isNative);
                            for (int t = from; t <= to; t++)
                                cpu.runTest(t, devInfo);
                            break;
                        case 1:
                            TestMemory memory = new TestMemory(messageHandler, devInfo.numThreads, activity, isNative);
                            for (int t = from; t <= to; t++)
                                memory.runTest(t, devInfo);
                            break;
                        case 2:
                            TestDisk disk = new TestDisk(messageHandler, activity, isNative);
                            for (int t = from; t <= to; t++)
                                disk.runTest(t, devInfo);
                            break;
                        case 3:
                            // The graphics runners get this fragment, through which testLauncher
                            // is reached, and they report to statusHandler instead of
                            // messageHandler.
                            GraphicsTestRunner g2d = new GraphicsTestRunner(statusHandler, TestListFragment.this, activity);
                            for (int t = from; t <= to; t++)
                                g2d.runTest(t, devInfo);
                            break;
                        case 4:
                            BenchmarkTestRunner g3d = new BenchmarkTestRunner(statusHandler, TestListFragment.this, activity);
                            for (int t = from; t <= to; t++)
                                g3d.runTest(t, devInfo);
                            break;
                    }
                }

                // Scores are computed even after a cancel or a partial run, and the result is
                // saved as JSON under DefaultBaseline each time.
                Global.computeAllScores(devInfo, SystemInfo.getDisplayMetrics(activity));
                // Read back by CompareFragment as the current device
                activity.getSharedPreferences("ptm", Context.MODE_PRIVATE).edit()
                        .putString("DefaultBaseline", new Gson().toJson(devInfo)).apply();

                // Read before the flag is cleared: it is true only for a whole run that was not
                // cancelled, which is the only case that can auto-submit.
                final boolean completed = suite == -1 && Global.isRunning;
                Global.isRunning = false;

                // The UI work goes back to the main thread; a null runButton means the view was
                // destroyed in the meantime, and then only running is reset.
                messageHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        running = false;
                        if (runButton != null) {
                            runButton.setText(R.string.run_benchmark);
                            statusText.setText("");
                            progressBar.setProgress(0);
                            adapter.notifyDataSetChanged();
                        }
                        // The captured activity is used for preferences here, because the
                        // fragment's view may be gone by now.
                        if (completed && PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_auto_submit", false))
                            new UploadTask(activity, messageHandler).execute(devInfo);
                    }
                });
            }
        }).start();
    }

    /**
     * A suite's name list also sets its row count in getCount and rowAt, so the number of memory
     * rows changes with isNative.
     */
    public final String[] testNames(int suite) {
        switch (suite) {
            case 0:
                return Global.cpuTestNames;
            case 1:
                return isNative ? Global.memoryTestNames : Global.javaMemoryTestNames;
            case 2:
                return Global.storageTestNames;
            case 3:
                return GraphicsTestRunner.TEST_NAMES;
            default:
                // networkScores holds the first three
                return Arrays.copyOf(BenchmarkTestRunner.TEST_NAMES, 3);
        }
    }

    /**
     * Row 0 is PassMark {-1,-1}; each suite has its mark row {suite,-1} and then its tests.
     */
    public final int[] rowAt(int position) {
        if (position == 0)
            return new int[] {-1, -1};
        position--;
        for (int s = 0; s < 5; s++) {
            // With a CPU suite of N tests, position 1 becomes 0 and gives {0,-1}, the CPU mark;
            // position 2 gives {0,0}; position N+2 becomes N+1, which is over N, so N+1 is
            // subtracted and the memory suite starts at {1,-1}.
            if (position <= testNames(s).length)
                return new int[] {s, position - 1};
            position -= testNames(s).length + 1;
        }
        // Positions past the last row give null; getCount keeps the adapter within range.
        return null;
    }

    public final double score(int suite, int test) {
        // A mark row reads cpuScores at suite + 1, so the PassMark row {-1,-1} reads cpuScores[0]
        // and the CPU mark reads cpuScores[1].
        if (test < 0)
            return devInfo.cpuScores[suite + 1];
        switch (suite) {
            case 0:
                return devInfo.memoryScores[test];
            case 1:
                // Memory test rows read floatScores in native mode and gpuScores in Java mode.
                return isNative ? devInfo.floatScores[test] : devInfo.gpuScores[test];
            case 2:
                return devInfo.storageScores[test];
            case 3:
                return devInfo.integerScores[test];
            default:
                return devInfo.networkScores[test];
        }
    }

    /**
     * Scaled to the units Global.getUnitLabel names, as CompareFragment prints them.
     */
    public final String formatResult(int suite, int test, double value) {
        // -3 shows as blank and -1 as "Cancelled"; any other negative is shown as a code, so -2
        // gives "Error -2".
        if (value == -3.0)
            return "";
        if (value < 0)
            return value == -1.0 ? "Cancelled" : "Error " + (int) value;
        if (test < 0)
            return Global.formatDecimal(value);
        // Marks are printed as they are, but test values are scaled first: CPU test 2 by one
        // million, CPU test 3 by 1000, and the other listed tests by 1048576 (2^20).
        if (suite == 0 && test == 2)
            value /= 1000000.0;
        else if (suite == 0 && test == 3)
            value /= 1000;
        else if ((suite == 0 && (test == 4 || test == 5)) || (suite == 1 && !(isNative && (test == 0 || test == 5))) || suite == 2)
            value /= 1048576.0;
        // The unit label is indexed by suite + 1, as the marks are, so suite 0 passes 1.
        return Global.formatDecimal(value) + " " + Global.getUnitLabel(suite + 1, test, true);
    }

    /**
     * The first-use tip points at the label of the third row, the first test.
     */
    public final void showTip(TestListAdapter.ItemHolder holder) {
        SharedPreferences preferences = requireActivity().getSharedPreferences("ptm", Context.MODE_PRIVATE);
        // The flag is cleared as soon as the tip is built, so although getView calls this each
        // time position 2 is drawn, the tip appears only the first time.
        if (preferences.getBoolean("TestListFirstUse", true)) {
            ShowcaseView.Builder promptBuilder = new ShowcaseView.Builder(requireActivity());
            promptBuilder.setTarget(new TestLabelCallbacks(holder));
            promptBuilder.setContentTitle("Run a Test");
            promptBuilder.setContentText("Tap a test to run it on its own, or a mark to run its suite.");
            promptBuilder.hideOnTouchOutside();
            promptBuilder.build();

            preferences.edit().putBoolean("TestListFirstUse", false).apply();
        }
    }

    public final void showTestName(String name) {
        // Each new test name resets the bar and redraws the list, so the previous test's result
        // appears.
        statusText.setText(name);
        progressBar.setProgress(0);
        adapter.notifyDataSetChanged();
    }

    /**
     * Messages of the CPU, memory and disk tests and of UploadTask: arg1 0 test name, 1 progress
     * in arg2, 2 test done, 14 a toast, 5 the upload reply (arg2 the baseline ID).
     */
    public final class TestMessageHandler extends Handler {
        public TestMessageHandler() {
            // Bound to the main looper, so handleMessage runs on the UI thread whichever thread
            // sends the message.
            super(Looper.getMainLooper());
        }

        @Override
        public final void handleMessage(Message msg) {
            // Nothing is shown while another section is open
            if (getView() == null)
                return;
            Bundle data = msg.getData();
            switch (msg.arg1) {
                case 0:
                    showTestName(data.getString("Test Name"));
                    break;
                case 1:
                    progressBar.setProgress(msg.arg2);
                    break;
                case 2:
                    adapter.notifyDataSetChanged();
                    break;
                case 14:
                    Toast toast = Toast.makeText(requireContext(), data.getString("text"), data.getInt("duration"));
                    toast.setGravity(data.getInt("gravity"), 0, 0);
                    toast.show();
                    break;
                case 5:
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                    builder.setMessage(data.getString("Message"));
                    if (msg.arg2 >= 0) {
                        // A baseline ID of 42 is shown as "BL# 000042"; a negative arg2 gives the
                        // Error title and only the Okay button.
                        builder.setTitle("Baseline Submitted: BL# " + new DecimalFormat("000000").format(msg.arg2));
                        builder.setPositiveButton("View Online", new OpenWebsiteListener(TestListFragment.this));
                    }
                    else
                        builder.setTitle("Error");
                    builder.setNegativeButton("Okay", new DismissButtonListener());
                    builder.create().show();
                    break;
            }
        }
    }

    /**
     * Status of the 2D and 3D runners: arg1 0 with the test name.
     */
    public final class StatusHandler extends Handler {
        public StatusHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public final void handleMessage(Message msg) {
            // Any other arg1 from the graphics runners is ignored.
            if (getView() != null && msg.arg1 == 0)
                showTestName(msg.getData().getString("Test Name"));
        }
    }

    public static final class TestListAdapter extends BaseAdapter {
        public final TestListFragment fragment;

        public TestListAdapter(TestListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final int getCount() {
            // One PassMark row, then for each suite a mark row plus one row per test, the same
            // layout that rowAt walks.
            int count = 1;
            for (int s = 0; s < 5; s++)
                count += 1 + fragment.testNames(s).length;
            return count;
        }

        @Override
        public final Object getItem(int position) {
            return fragment.rowAt(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            // Rows are reused: a new view gets an ItemHolder stored in its tag, and a recycled
            // view hands it back.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.test_list_item, parent, false);
                holder = new ItemHolder(this, convertView);
                convertView.setTag(holder);
            }
            else
                holder = (ItemHolder) convertView.getTag();

            int[] row = fragment.rowAt(position);
            // Mark rows (test -1) take their label from Global.overallTestNames at suite + 1 and
            // are shown in bold.
            holder.label.setText(row[1] < 0 ? Global.overallTestNames[row[0] + 1] : fragment.testNames(row[0])[row[1]]);
            holder.label.setTypeface(null, row[1] < 0 ? Typeface.BOLD : Typeface.NORMAL);
            // No results are shown until devInfo exists.
            holder.result.setText(fragment.devInfo == null ? "" : fragment.formatResult(row[0], row[1], fragment.score(row[0], row[1])));
            // Position 2 is the first CPU test row, the one the tip points at.
            if (position == 2)
                fragment.showTip(holder);
            return convertView;
        }

        public static final class ItemHolder {
            public final TestListAdapter adapter;
            public final TextView label;
            public final TextView result;

            public ItemHolder(TestListAdapter adapter, View row) {
                this.adapter = adapter;
                label = row.findViewById(R.id.test_label);
                result = row.findViewById(R.id.test_result);
            }
        }
    }
}
