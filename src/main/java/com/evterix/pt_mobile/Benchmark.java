/*
 * Lists the benchmark tests in expandable groups and runs one when its row is tapped. Each run
 * happens on a new background thread, while the run and submit buttons and the tab bar are
 * disabled. Scores are kept in a Hashtable keyed by test and mark names. All keys start at -3.0,
 * which is also the default for any score extra missing from a returned Intent. Child activities
 * report scores back through onActivityResult by request code. Preferences are read at creation
 * and re-read when the preferences screen returns. The submit action sends the table and reports
 * the outcome in a dialog.
 */
package com.evterix.pt_mobile;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.Toast;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class Benchmark extends ExpandableListActivity {
	ProgressDialog progressDialog;
	BenchmarkController controller;
	Button runButton;
	Button submitButton;
	TabHost tabHost;
	int selectedPosition;
	/**
	 * Keys match the list labels and the result extra names; the table survives activity
	 * recreation through onSaveInstanceState.
	 */
	Hashtable results;
	Context context;
	PowerManager.WakeLock wakeLock;
	/**
	 * Counts consecutive Menu key presses; any other key resets it to zero.
	 */
	private int menuPressCount;
	int threadCount;
	private boolean debugMode;
	/**
	 * Mirrors the submit button's enabled state and is saved in the bundle, so the state survives
	 * recreation.
	 */
	boolean submitEnabled;
	boolean cycleMode;
	int spareCount;
	
	//preferences
	boolean autoSubmit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.benchmark);
		wakeLock = null;
		menuPressCount = 0;
		
		// With readAgain false, defaults from the XML are applied only once, so values the user
		// has already set are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		// The detected thread count is written to preferences on every creation, replacing any
		// earlier stored value.
		threadCount = ThreadCountProvider.getThreadCount();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("pref_num_threads", Integer.toString(threadCount));
		editor.commit();
		debugMode = sharedPreferences.getBoolean("pref_debug", false);
		cycleMode = sharedPreferences.getBoolean("pref_cycle", false);
		autoSubmit = sharedPreferences.getBoolean("pref_auto_submit", false);
		
		// Groups are added in this order, and the groupPosition and childPosition received in
		// onChildClick are positions in this grouped list.
		BenchmarkListAdapter adapter = new BenchmarkListAdapter(this);
		ArrayList<String> list = new ArrayList<String>();
		list.add("PerformanceTest Mobile");
		list.add("Device Model");
		list.add("Android Version");
		list.add("CPU Information");
		list.add("Memory Information");
		list.add("Storage Information");
		list.add("Removable Storage Information");
		adapter.addGroup(list);

		list = new ArrayList<String>();
		list.add("Integer Math");
		list.add("Floating Point Math");
		list.add("Find Prime Numbers");
		list.add("Random String Sorting");
		list.add("Data Encryption");
		list.add("Data Compression");
		adapter.addGroup(list);

		list = new ArrayList<String>();
		list.add("Internal Storage Write");
		list.add("Internal Storage Read");
		list.add("External Storage Write");
		list.add("External Storage Read");
		adapter.addGroup(list);

		list = new ArrayList<String>();
		list.add("Memory Write");
		list.add("Memory Read");
		adapter.addGroup(list);

		list = new ArrayList<String>();
		list.add("Solid Vectors");
		list.add("Transparent Vectors");
		list.add("Complex Vectors");
		list.add("Image Rendering");
		list.add("Image Filters");
		adapter.addGroup(list);

		list = new ArrayList<String>();
		list.add("Simple Test");
		list.add("Complex Test");
		adapter.addGroup(list);
		
		this.setListAdapter(adapter);
		
		runButton = (Button) findViewById(R.id.run);
		runButton.setOnClickListener(runClickListener);
		runButton.setText("Run Benchmark");
		
		submitButton = (Button) findViewById(R.id.submit);
		submitButton.setOnClickListener(submitClickListener);
		submitEnabled = false;
		submitButton.setEnabled(submitEnabled);
		submitButton.setText("Submit Benchmark");
		
		// The activity must be hosted inside a TabActivity, because the tab host comes from the
		// parent cast to that type.
		tabHost = ((TabActivity) this.getParent()).getTabHost();

		selectedPosition = -1;
		context = this;
		controller = new BenchmarkController(context,debugMode);
		controller.setCycleMode(cycleMode, this);
		// On recreation, the saved map is copied into a new Hashtable. If the bundle holds no
		// results, results stays null here and is filled with placeholders just below.
		if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
			Serializable serializedObject = savedInstanceState.getSerializable("resultHolder");
			if (serializedObject != null) {
				results = new Hashtable((Map)serializedObject);
			}		
			submitEnabled = savedInstanceState.getBoolean("EnableSubmitButton");
			submitButton.setEnabled(submitEnabled);
		}
		// Runs on a first launch, or when the saved state carried no result table.
		if (results == null) {
			results = new Hashtable();
			initResults();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("resultHolder", results);
		outState.putBoolean("EnableSubmitButton", submitEnabled);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// If a run has not finished when the activity stops, clearing running marks the controller
		// idle, which is the flag onChildClick checks before starting another run.
		if (!controller.finished) {
			controller.running = false;
		}
	}  	   
	
	@Override
	protected void onPause() {
		super.onPause();
		// After release the lock is nulled, so a later pause does not release it again.
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The count must climb past nine without another key in between. On the tenth consecutive
		// Menu press it resets to 0 and opens Preferences with request code 100, which
		// onActivityResult handles.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			menuPressCount++;
			if (menuPressCount > 9) {
				menuPressCount = 0;
				Intent i = new Intent(getBaseContext(), Preferences.class);
				startActivityForResult(i, 100);
				 return true;
			}
		} else {
			menuPressCount = 0;
		}
	    // Other keys, and the first nine Menu presses, fall through to default handling.
	    return super.onKeyDown(keyCode, event);
	}
	
	
	private View.OnClickListener runClickListener = new RunButtonListener(this);
	
	private View.OnClickListener submitClickListener = new SubmitButtonListener(this);	
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// running guards against overlapping runs: it is set before the worker thread starts, and
		// while it is true a click returns false and is not consumed.
		if (!controller.running) {
			controller.running = true;
			runButton.setEnabled(false);
			submitButton.setEnabled(false);
			// The tab bar is disabled along with both buttons, so the user cannot switch tabs or
			// submit mid-run.
			tabHost.getTabWidget().setEnabled(false);
			TextProgressBar progressBar = (TextProgressBar) findViewById(R.id.textProgressBar);
			progressBar.setText("Initializing test...");
			progressBar.setProgress(0);
			progressBar.setVisibility(View.VISIBLE);
			// The test runs on its own thread, so the UI thread stays free to update the progress
			// bar.
			Runnable runner = new BenchmarkTask(this, groupPosition, childPosition);
			new Thread(runner).start();
			return true;
		}
		return false;
	}
		
	/**
	 * Receives Messages whose data bundle holds text, gravity and duration. onActivityResult sends
	 * one with arg1 set to 14.
	 */
	Handler messageHandler = new ToastHandler(this);	 
	
	
	/**
	 * Resets every score and mark key to -3.0. This includes the mark totals, which have no list
	 * rows. If results has not been created yet, nothing happens.
	 */
	final void initResults() {
		if (results != null) {
			results.put("System Mark", -3.0);
			results.put("CPU Mark", -3.0);
			results.put("Integer Math", -3.0);
			results.put("Floating Point Math", -3.0);
			results.put("Find Prime Numbers", -3.0);
			results.put("Random String Sorting", -3.0);
			results.put("Data Encryption", -3.0);
			results.put("Data Compression", -3.0);
			results.put("Disk Mark", -3.0);
			results.put("Internal Storage Write", -3.0);
			results.put("Internal Storage Read", -3.0);
			results.put("External Storage Write", -3.0);
			results.put("External Storage Read", -3.0);
			results.put("Memory Mark", -3.0);
			results.put("Memory Write", -3.0);
			results.put("Memory Read", -3.0);
			results.put("2D Mark", -3.0);
			results.put("Solid Vectors", -3.0);
			results.put("Transparent Vectors", -3.0);
			results.put("Complex Vectors", -3.0);
			results.put("Image Rendering", -3.0);
			results.put("Image Filters", -3.0);
			results.put("3D Mark", -3.0);
			results.put("Simple Test", -3.0);
			results.put("Complex Test", -3.0);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 4 returns five scores at once; codes 8 to 12, 6 and 7 each return one.
		// Every branch marks the adapter changed so the rows redraw, clears running on
		// RESULT_CANCELED, and resets finished. Example: TestG2D's back press returns
		// RESULT_CANCELED with -1.0 in all five extras, so under code 4 those five entries become
		// -1.0 and running becomes false.
		if (requestCode == 4) { //Graphical2D
			results.put("Solid Vectors", data.getDoubleExtra("Solid Vectors", -3));
			results.put("Transparent Vectors", data.getDoubleExtra("Transparent Vectors", -3));
			results.put("Complex Vectors", data.getDoubleExtra("Complex Vectors", -3));
			results.put("Image Rendering", data.getDoubleExtra("Image Rendering", -3));
			results.put("Image Filters", data.getDoubleExtra("Image Filters", -3));
			((BenchmarkListAdapter)getExpandableListAdapter()).notifyDataSetChanged();
			if (resultCode == RESULT_CANCELED) {
				controller.running = false; 
			}
			controller.finished = false;
		} else if(requestCode == 8) { //Solid Vectors updateUI
			results.put("Solid Vectors", data.getDoubleExtra("Solid Vectors", -3));
			((BenchmarkListAdapter)getExpandableListAdapter()).notifyDataSetChanged();
			if (resultCode == RESULT_CANCELED) {
				controller.running = false; 
			}			
			controller.finished = false;
		} else if(requestCode == 9) {//Transparent Vectors updateUI
			results.put("Transparent Vectors", data.getDoubleExtra("Transparent Vectors", -3));
			((BenchmarkListAdapter)getExpandableListAdapter()).notifyDataSetChanged();
			if (resultCode == RESULT_CANCELED) {
				controller.running = false; 
			}
			controller.finished = false;
		} else if(requestCode == 10) { //Complex Vectors updateUI
			results.put("Complex Vectors", data.getDoubleExtra("Complex Vectors", -3));
			((BenchmarkListAdapter)getExpandableListAdapter()).notifyDataSetChanged();
			if (resultCode == RESULT_CANCELED) {
				controller.running = false; 
			}
			controller.finished = false;

		} else if(requestCode == 11) { //Image Rendering updateUI
			results.put("Image Rendering", data.getDoubleExtra("Image Rendering", -3));
			((BenchmarkListAdapter)getExpandableListAdapter()).notifyDataSetChanged();
			if (resultCode == RESULT_CANCELED) {
				controller.running = false; 
			}
			controller.finished = false;


		} else if(requestCode == 12) {//Image Filters updateUI
			results.put("Image Filters", data.getDoubleExtra("Image Filters", -3));
			((BenchmarkListAdapter)getExpandableListAdapter()).notifyDataSetChanged();
			if (resultCode == RESULT_CANCELED) {
				controller.running = false; 
			}
			controller.finished = false;
			
		} else if(requestCode == 6) {
			results.put("Simple Test", data.getDoubleExtra("Simple Test", -3));
			((BenchmarkListAdapter)getExpandableListAdapter()).notifyDataSetChanged();
			if (resultCode == RESULT_CANCELED) {
				controller.running = false; 
			}			
			controller.finished = false;
			
		} else if(requestCode == 7) {
			results.put("Complex Test", data.getDoubleExtra("Complex Test", -3));
			((BenchmarkListAdapter)getExpandableListAdapter()).notifyDataSetChanged();
			if (resultCode == RESULT_CANCELED) {
				controller.running = false; 
			}
			controller.finished = false;
			
		} else if(requestCode == 100) { //preferences returned so update pending options
			// The thread count is stored as a string, so it is parsed back. The default is the
			// detected thread count.
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			boolean debugMode;
			int newThreadCount = Integer.parseInt(sharedPreferences.getString("pref_num_threads", Integer.toString(ThreadCountProvider.getThreadCount())));
			threadCount = newThreadCount;
			debugMode = sharedPreferences.getBoolean("pref_debug", false);
			// Debug mode is forwarded to the controller only when it actually changed.
			if(debugMode != this.debugMode) {
				this.debugMode = debugMode;
				controller.setDebugMode(this.debugMode, context);
			}
			
			boolean autoSubmit = sharedPreferences.getBoolean("pref_auto_submit", false);
			// A toast is posted through messageHandler only when auto-submit changed.
			if(autoSubmit != this.autoSubmit) {
				this.autoSubmit = autoSubmit;
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("text", "Auto Submit: " + (this.autoSubmit ? "Enabled" : "Disabled"));
				bundle.putInt("gravity", Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				bundle.putInt("duration", Toast.LENGTH_LONG);
				msg.arg1 = 14;
				msg.setData(bundle);
				messageHandler.sendMessage(msg);
			}
			this.autoSubmit = sharedPreferences.getBoolean("pref_auto_submit", false);

			boolean cycleMode;
			cycleMode = sharedPreferences.getBoolean("pref_cycle", false);
			// Cycle mode is forwarded to the controller only on change, the same way as debug
			// mode.
			if(cycleMode != this.cycleMode) {
				this.cycleMode = cycleMode;
				controller.setCycleMode(this.cycleMode, this);
			}
		}
	}
	
	/**
	 * Submits the current results, then shows a dialog that depends on the returned code. -81
	 * gives a warning and disables submit. Any other negative code gives the controller's error
	 * text and keeps submit enabled so the user can retry. A non-negative code is the baseline
	 * number, zero-padded to six digits (4321 becomes "004321"), and disables submit.
	 */
	final void showSubmitResult() {
		BaselineSubmitter submitter = new BaselineSubmitter(context, controller);
		int result = submitter.submit(results);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setPositiveButton("View Online", new ViewOnlineListener(this));
		alertDialog.setNegativeButton("Okay", new DismissListener(this));
		if (result == -81) {
			alertDialog.setTitle("Warning");
			alertDialog.setMessage("Submitted but no Baseline ID returned.");
			submitEnabled = false;
		} else if (result < 0) {
			alertDialog.setTitle("Error");
			alertDialog.setMessage(BenchmarkController.getErrorMessage(result, context.getResources()));
			submitEnabled = true;
		} else {
			DecimalFormat myFormatter = new DecimalFormat("000000");
			String output = myFormatter.format(result);		
			alertDialog.setTitle("Baseline Submitted");
			alertDialog.setMessage("BL# " + output);
			submitEnabled = false;
		}
		AlertDialog dialog = alertDialog.create();
		dialog.show();
		// The button is updated after the dialog is shown, using the submitEnabled value chosen by
		// the branch above.
		submitButton.setEnabled(submitEnabled);		
	}
};
