/*
 * Lets the user query an online baseline database, lists the matching records, and saves a chosen
 * record to local storage as a .ptm file. Search parameters come either from the search dialog
 * through onSearch or from predefined menu items. runSearch turns them into a GET URL for a
 * SearchTask, whose background step parses the XML reply into parsedEntries and whose UI step
 * turns those into SearchResult rows. onResume scans the Downloaded folders into downloadedNames,
 * which marks rows already on the device. A row's download icon calls startDownload, whose
 * DownloadTask buffers the content, writes it under a name taken from the parsed baseline and
 * flags the row; onCreate must run first because it creates both lists.
 */
package com.evterix.pt_mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaselineSearch extends Fragment implements SearchDialogFragment.SearchListener {

    //Search parameters
    public String searchText;
    /**
     * Holds the display label of the chosen field; runSearch compares it with entries of
     * R.array.search_fields to pick the searchField URL parameter.
     */
    public String searchField;
    /**
     * Compared with entries of R.array.search_sort in runSearch; a value that matches none of
     * entries 1 to 9 adds no sortType parameter.
     */
    public String sortField;
    public boolean sortDescending;
    /**
     * Raw suffix appended verbatim to the URL, so it must start with "&", as "&searchExact" does
     * for the same-model search.
     */
    public String extraQuery;
    /**
     * Mirrors the checked state of the past_versions menu item and adds "&pastVersions" to the
     * next query when true.
     */
    public boolean pastVersions;

    //Networking
    public SearchTask searchTask;
    /**
     * Written on the SearchTask background thread by fetchEntries and read in its onPostExecute;
     * set to null at the start of each fetch, so a failed fetch leaves it null.
     */
    public ArrayList<BaselineXmlParser.BaselineRecord> parsedEntries; //Records parsed from search XML
    public DownloadTask downloadTask;
    /**
     * Reset to null at the start of each download and filled only when the whole body was read.
     */
    public String downloadedContent; //File contents of the downloaded .yaml
    /**
     * Shared by searches and downloads: each new task replaces it, and each onPostExecute
     * dismisses whichever dialog is current.
     */
    public ProgressDialog progressDialog;

    //Results
    public ArrayList<SearchResult> results; //SearchResult objects for current search
    /**
     * File names such as "BL4521.ptm" found on the device, without duplicates; rebuilt on every
     * resume.
     */
    public ArrayList downloadedNames; //Names of baselines downloaded on device

    //UI
    public ResultsAdapter adapter;
    public ListView listView;
    public TextView statusView;
    public Toolbar toolbar;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.baseline_search, container, false);

        //Load toolbar
        Activity activity = getActivity();
        // The toolbar belongs to the activity layout, so it can be null while the fragment is
        // detached; the tip's Target repeats this lookup when needed.
        toolbar = activity != null ? activity.findViewById(R.id.toolbar2) : null;

        this.statusView = rootView.findViewById(R.id.search_status);

        //Init ListView to show results - see adapter class declarations below
        this.listView = rootView.findViewById(android.R.id.list);
        // The adapter reads the fragment's results list directly, so every change to results must
        // be followed by notifyDataSetChanged.
        this.adapter = new ResultsAdapter(getContext());
        this.listView.setAdapter(this.adapter);

        return rootView;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_search:
                //Show search UI
                String initText = this.searchText;
                // Opens the dialog prefilled with the last search text. This fragment is its
                // target with request code 300, and the entered values come back through onSearch.
                SearchDialogFragment inputFragment = new SearchDialogFragment();
                Bundle args = new Bundle();
                args.putString("title", "Simple Search");
                if (initText != null) args.putString("searchString", initText);
                inputFragment.setArguments(args);
                inputFragment.setTargetFragment(BaselineSearch.this, 300);
                inputFragment.show(getParentFragmentManager(), "dialog_baseline_search");
                return true;
            case R.id.top_100:
            case R.id.latest_100:
            case R.id.same_model:
                //Search as defined in menu item
                final int itemId = item.getItemId();
                // Clears every parameter first so a predefined search does not inherit earlier
                // text; with searchText and searchField empty, runSearch adds no searchTerm.
                this.searchText = "";
                this.searchField = "";
                this.sortDescending = true;
                this.sortField = "PassMark";
                this.extraQuery = "";
                switch(itemId) {
                    case R.id.same_model: {
                        // Searches for the current device's Build.MODEL as an exact match in the
                        // model field; sortField stays "PassMark" from the defaults above.
                        this.searchText = Build.MODEL;
                        this.searchField = "Device Model";
                        this.extraQuery = "&searchExact";
                        break;
                    }
                    case R.id.top_100: {
                        this.sortField = "PassMark";
                        break;
                    }
                    // The default label falls through to latest_100, so any other id that reached
                    // here would sort by Date.
                    default:
                    case R.id.latest_100: {
                        this.sortField = "Date";
                        break;
                    }
                }
                runSearch();
                return true;
            case R.id.past_versions:
                // Only the flag and the check mark change here; the new value takes effect on the
                // next runSearch.
                this.pastVersions = !this.pastVersions;
                item.setChecked(this.pastVersions);
                return true;
            default:
                //Unknown menu item selected
                return false;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        //Recreate search info string
        if (this.results.size() > 0) showSearchInfo();
        else this.statusView.setVisibility(TextView.GONE);

        //Update downloaded baseline names
        this.downloadedNames.clear();
        // The download list is rebuilt on every resume, so files saved or deleted while the
        // fragment was paused are picked up.
        Context context = getActivity();
        if (context != null) {
            //Check device internal storage for downloaded backups
            File internal = new File(context.getFilesDir().getAbsolutePath() +
                    "/My Baselines/Downloaded/");
            // Only plain files ending in ".ptm" are counted; duplicates are skipped because names
            // from internal and external storage share one list.
            if (internal.exists()) {
                for (File f : internal.listFiles()) {
                    if (!f.isDirectory()
                            && f.toString().endsWith(".ptm")
                            && !this.downloadedNames.contains(f.getName()))
                        this.downloadedNames.add(f.getName());
                }
            }
        }

        if (context != null) {
            //Check external storage for downloaded baseline files
            String state = Environment.getExternalStorageState();
            // External storage is scanned only when it is mounted, read-only included; a file in
            // either location marks the matching row as downloaded.
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) { //Need to be able to read at minimum
                File external = context.getExternalFilesDir(null);
                if (external != null) {
                    external = new File(external.getAbsolutePath() +
                            "/My Baselines/Downloaded/");
                    if (external.exists()) {
                        for (File f : external.listFiles()) {
                            if (!f.isDirectory()
                                    && f.toString().endsWith(".ptm")
                                    && !this.downloadedNames.contains(f.getName()))
                                this.downloadedNames.add(f.getName());
                        }
                    }
                }
            }
        }

        //Show tip
        SharedPreferences preferences = getActivity().getSharedPreferences("ptm", Context.MODE_PRIVATE);
        // The first-use flag in the "ptm" preferences defaults to true and is set to false right
        // after the tip is built, so the tip appears once.
        boolean firstUse = preferences.getBoolean("BaselineSearchFirstUse", true);
        if (firstUse) {
            Target target = new Target() {
                @Override
                public Point getPoint() {
                    // Fetches the toolbar again if onCreateView could not find it, then returns
                    // the centre of the search action in window coordinates. For example, location
                    // (900, 40) and size 96 by 112 give (948, 96).
                    if (BaselineSearch.this.toolbar == null) {
                        Activity activity = getActivity();
                        if (activity != null)
                            BaselineSearch.this.toolbar = activity.findViewById(R.id.toolbar2);
                    }
                    View v = BaselineSearch.this.toolbar.findViewById(R.id.action_search);
                    int[] location = new int[2];
                    v.getLocationInWindow(location);

                    int x = location[0] + (v.getWidth() / 2);
                    int y = location[1] + (v.getHeight() / 2);

                    return new Point(x, y);
                }
            };
            ShowcaseView.Builder promptBuilder = new ShowcaseView.Builder(getActivity());
            promptBuilder.setTarget(target);
            promptBuilder.setContentTitle("Baseline Search");
            promptBuilder.setContentText("Search our online database of user submissions. Or try a predefined search in the overflow menu.");
            promptBuilder.hideOnTouchOutside();
            promptBuilder.build();

            (preferences.edit().putBoolean("BaselineSearchFirstUse", false)).apply();
        }
    }

    @Override
    public final void onSearch(String text, String field, String sort, boolean descending) {
        // Empty text is rejected with a toast and the previous parameters stay unchanged.
        if (text.length() < 1) {
            //Search text required
            Toast.makeText(getContext(), R.string.invalid_query_error, Toast.LENGTH_LONG).show();
            return;
        }

        this.searchText = text;
        this.searchField = field;
        this.sortField = sort;
        this.sortDescending = descending;
        // Clears any "&searchExact" left by the same-model search so it does not leak into a
        // dialog search.
        this.extraQuery = "";
        runSearch();
    }

    /**
     * Builds the query URL from the current parameters. Any exception while building it, including
     * a missing context or an encoding failure, shows the xml_error toast and no task starts.
     */
    public final void runSearch() {
        String url;
        //Calculate search URLs for current version
        try {
            Context context = getActivity();
            PackageInfo info;
            String appVersion;
            try {
                // The version name goes to Global.getSearchUrl and falls back to "Unknown" when
                // the package cannot be found.
                info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                info = null;
            }
            if (info != null) appVersion = info.versionName;
            else appVersion = "Unknown";
            int versionCode;
            try {
                // The package info is read again for the version code, which falls back to -4 when
                // the lookup fails.
                info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                info = null;
            }
            if (info != null) versionCode = info.versionCode;
            else versionCode = -4;
            String searchUrl = Global.getSearchUrl(versionCode, appVersion);
            // resultsPerPage is added first so that every later parameter can begin with "&".
            searchUrl += "?resultsPerPage=100";
            // A search term is added only when both the text and the field are set; URLEncoder
            // encodes "Pixel 7" as "Pixel+7".
            if (this.searchText.length() > 0 && this.searchField.length() > 0) {
                String encodedQuery = URLEncoder.encode(this.searchText, "UTF-8");
                searchUrl += "&searchTerm=" + encodedQuery;
                String[] fields = this.getResources().getStringArray(R.array.search_fields);
                // fields[1] maps to manufacturer and fields[2] to baselineId; any other label,
                // including fields[0], searches phone_model.
                if (this.searchField.equals(fields[1]))
                    searchUrl += "&searchField=manufacturer";
                else if (this.searchField.equals(fields[2]))
                    searchUrl += "&searchField=baselineId";
                else
                    searchUrl += "&searchField=phone_model";
            }

            final String[] sortTypes = this.getResources().getStringArray(R.array.search_sort);
            // Entries 1 to 9 of R.array.search_sort map to server sort keys; entry 0 or an
            // unmatched label sends no sortType.
            if (this.sortField.equals(sortTypes[1]))
                searchUrl += "&sortType=model";
            else if (this.sortField.equals(sortTypes[2]))
                searchUrl += "&sortType=date";
            else if (this.sortField.equals(sortTypes[3]))
                searchUrl += "&sortType=passmarkRating";
            else if (this.sortField.equals(sortTypes[4]))
                searchUrl += "&sortType=cpuRating";
            else if (this.sortField.equals(sortTypes[5]))
                searchUrl += "&sortType=g2dRating";
            else if (this.sortField.equals(sortTypes[6]))
                searchUrl += "&sortType=g3dRating";
            else if (this.sortField.equals(sortTypes[7]))
                searchUrl += "&sortType=diskRating";
            else if (this.sortField.equals(sortTypes[8]))
                searchUrl += "&sortType=memRating";
            else if (this.sortField.equals(sortTypes[9]))
                searchUrl += "&sortType=id";
            // Flag parameters carry no value; their presence alone switches the option on.
            if (this.sortDescending) searchUrl += "&sortDescending";
            if (this.pastVersions) searchUrl += "&pastVersions";
            if (this.extraQuery.length() > 0) searchUrl += this.extraQuery;

            url = searchUrl;
        } catch (Exception ex) {
            Toast.makeText(getContext(), R.string.xml_error, Toast.LENGTH_SHORT).show();
            url = null;
        }

        //Run the query in the background
        if (url == null) return;
        // A new task is created for each query, because an AsyncTask instance can run only once.
        this.searchTask = new SearchTask();
        this.progressDialog = new ProgressDialog(getContext());
        this.progressDialog.setMessage("Querying...");
        this.progressDialog.setCancelable(true);
        // Cancelling the dialog interrupts the running search, and AsyncTask then skips
        // onPostExecute, so the old results stay on screen.
        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                BaselineSearch.this.searchTask.cancel(true);
            }
        });
        this.progressDialog.show();

        this.searchTask.execute(url);
    }

    /**
     * Writes a four-line summary such as "Sort By: Date Desc" and "Number of Results: 100", and
     * makes the status view visible.
     */
    public final void showSearchInfo() {
        StringBuilder searchInfo = new StringBuilder();
        searchInfo.append("Search Text: ").append(this.searchText).append("\n");
        searchInfo.append("Search Field: ").append(this.searchField).append("\n");
        searchInfo.append("Sort By: ").append(this.sortField).append(this.sortDescending ? " Desc" : " Asc").append("\n");
        searchInfo.append("Number of Results: ").append(this.results.size());
        this.statusView.setText(searchInfo.toString());
        this.statusView.setVisibility(TextView.VISIBLE);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        this.setHasOptionsMenu(true);

        // The lists are created here, before showSearchInfo() and the adapter read them.
        // Both assume they are non-null.
        this.results = new ArrayList<>();
        this.downloadedNames = new ArrayList<>();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //Inflate menu from resources - initiate search here
        inflater.inflate(R.menu.baseline_search_toolbar, menu);

        // Each time the menu is inflated, pastVersions is reset to the item's initial checked
        // state so the field and the check mark agree.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.past_versions) {
                this.pastVersions = item.isChecked();
                break;
            }
        }
    }

    /**
     * Implemented in the "PerformanceTimer" native library that startDownload loads; it returns
     * the download URL for a baseline id string and version.
     */
    private static native String xpHffiIcWkm7kNxC(String baselineId, int version);
    /**
     * Fills parsedEntries on the given fragment and lets IOException and XmlPullParserException
     * reach SearchTask. The stream is closed in finally even when parsing fails.
     */
    public static void fetchEntries(BaselineSearch search, String url) throws IOException, XmlPullParserException {
        search.parsedEntries = null;
        InputStream stream = null;

        try {
            stream = openStream(url);

            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing is off, and the null encoding lets the parser detect it;
            // nextTag moves to the root start tag before parsing.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            parser.nextTag();

            // BaselineXmlParser.parseResults reads the records from the positioned parser.
            search.parsedEntries = BaselineXmlParser.parseResults(parser);
        } finally {
            if (stream != null) stream.close();
        }
    }
    /**
     * Opens a GET request with a 15-second connect timeout and a 10-second read timeout.
     * getInputStream throws IOException for an HTTP error status, and the caller must close the
     * returned stream.
     */
    public static InputStream openStream(String url) throws IOException {
        URL search = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) search.openConnection();
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();

        return conn.getInputStream();
    }

    /**
     * One list row. It is an inner class, so each instance belongs to a fragment.
     */
    public final class SearchResult {
        public final String title;
        public final String subtitle;
        /**
         * Used to build "BL<id>.ptm" when checking downloadedNames and to ask for the download
         * URL.
         */
        public final int baselineId;
        public final int version;
        /**
         * False by default; set from downloadedNames after a search or after a successful save.
         */
        public boolean downloaded;

        /**
         * startDownload passes the version back for the download URL.
         */
        public SearchResult(int version, int id, String title, String subTitle) {
            this.title = title;
            this.subtitle = subTitle;
            this.baselineId = id;
            this.version = version;
        }
    }

    /**
     * Counts and items are read live from results, and a row's position doubles as its id.
     */
    public final class ResultsAdapter extends BaseAdapter {
        public final Context context;

        public ResultsAdapter(Context context) {
            this.context = context;
        }

        @Override
        public final int getCount() {
            return BaselineSearch.this.results.size();
        }

        @Override
        public final Object getItem(int position) {
            return BaselineSearch.this.results.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            final SearchResult result = BaselineSearch.this.results.get(position);
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call and convertView is ignored.
            View rowView = inflater.inflate(R.layout.manage_search_result, parent, false); // Manage view as can use same

            TextView textView = rowView.findViewById(R.id.textView);
            textView.setText(result.title);
            textView = rowView.findViewById(R.id.textView2);
            textView.setText(result.subtitle);
            ImageView imageView = rowView.findViewById(R.id.download);
            // The icon shows whether this baseline is already stored on the device.
            imageView.setImageResource(result.downloaded ? R.drawable.ic_save : R.drawable.ic_save0);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is worked out again from the clicked view at click time rather
                    // than taken from the getView argument.
                    int position = BaselineSearch.this.listView.getPositionForView(v);
                    SearchResult result = BaselineSearch.this.results.get(position);
                    Log.d("PT","Download Position: " + position);
                    // A download starts only for rows not yet marked as downloaded.
                    if (!result.downloaded) BaselineSearch.startDownload(BaselineSearch.this, position);
                    else Toast.makeText(context, "Baseline already downloaded.", Toast.LENGTH_SHORT).show();
                }
            });

            return rowView;
        }
    }

    /**
     * Loads the native library before the native call; repeated loads of an already loaded library
     * are ignored by the runtime.
     */
    public static void startDownload(BaselineSearch search, int position) {
        System.loadLibrary("PerformanceTimer");

        final int baselineId = search.results.get(position).baselineId;
        final int version = search.results.get(position).version;
        // The download URL is built natively from the id string and the result's version.
        String downloadUrl = xpHffiIcWkm7kNxC(Integer.toString(baselineId), version);

        // Creates the task as an inner instance of the given fragment and keeps the row position
        // so the row can be flagged after saving.
        search.downloadTask = search.new DownloadTask(position);
        search.progressDialog = new ProgressDialog(search.getContext());
        search.progressDialog.setMessage("Downloading...");
        search.progressDialog.setCancelable(true);
        search.progressDialog.setOnCancelListener(new SearchCancelListener(search));
        search.progressDialog.show();

        // The native URL is the task's only parameter.
        search.downloadTask.execute(downloadUrl);
    }

    /**
     * Returns "" on success or an error message from resources; onPostExecute tells them apart by
     * comparing strings.
     */
    public final class SearchTask extends AsyncTask {

        @Override
        public final Object doInBackground(Object[] params) {
            String url = (String) (params[0]);
            String responseString;

            try {
                fetchEntries(BaselineSearch.this, url);
                // An empty string marks success; the records themselves are passed on through
                // parsedEntries.
                responseString = "";
            } catch (IOException e) {
                return BaselineSearch.this.getResources().getString(R.string.connection_error);
            } catch (XmlPullParserException e) {
                return BaselineSearch.this.getResources().getString(R.string.xml_error);
            }

            return responseString;
        }

        @Override
        public final void onPostExecute(Object resultObj) {
            String result = (String) resultObj;
            // Pads ids to six digits: 4521 becomes "004521".
            final NumberFormat baselineFormat = new DecimalFormat("000000");
            // Formats the day without padding, the short month name and a four-digit year.
            final DateFormat dateFormat = new SimpleDateFormat("d MMM yyyy");

            //Return progress dialog to hidden state
            if (BaselineSearch.this.progressDialog != null) BaselineSearch.this.progressDialog.dismiss();

            //Save results to internal array using SearchResult instances
            if (!result.equals(BaselineSearch.this.getResources().getString(R.string.connection_error))
                    && !result.equals(BaselineSearch.this.getResources().getString(R.string.xml_error))) { /* Success */
                // Old results are cleared only on success, so an error keeps the previous list on
                // screen.
                BaselineSearch.this.results.clear();

                //Save parsed result data to search results array
                if (BaselineSearch.this.parsedEntries != null && BaselineSearch.this.parsedEntries.size() > 0) {
                    for (BaselineXmlParser.BaselineRecord record : BaselineSearch.this.parsedEntries) {
                        // dateSubmitted is in seconds.
                        final long ms = record.dateSubmitted * 1000L;
                        final Date date = new Date(ms);
                        final int baselineId = record.baselineId;

                        // Builds, for example, "[BL#004521] M Unknown Model" when the manufacturer
                        // is M and the model is blank.
                        StringBuilder title = new StringBuilder("[BL#");
                        title.append(baselineFormat.format(baselineId)).append("] ");
                        if (record.manufacturer.length() > 0)
                            title.append(record.manufacturer).append(" ");
                        if (record.phoneModel.length() > 0) title.append(record.phoneModel);
                        else title.append("Unknown Model");
                        // The subtitle spans three lines: overall, CPU and G2D ratings, then G3D,
                        // disk and memory, then version and date.
                        StringBuilder subTitle = new StringBuilder("Rating: ");
                        subTitle.append(Global.formatOneDecimal(record.passmarkRating)).append(" ");
                        subTitle.append("CPU: ").append(Global.formatOneDecimal(record.cpuRating)).append(" ");
                        subTitle.append("G2D: ").append(Global.formatOneDecimal(record.g2dRating)).append("\n");
                        subTitle.append("G3D: ").append(Global.formatOneDecimal(record.g3dRating)).append(" ");
                        subTitle.append("Disk: ").append(Global.formatOneDecimal(record.diRating)).append(" ");
                        subTitle.append("Memory: ").append(Global.formatOneDecimal(record.meRating)).append("\n");
                        subTitle.append("PTM Ver: ").append(record.ptVersion).append(" ");
                        subTitle.append("Date Submitted: ").append(dateFormat.format(date));

                        // ptVersionCode becomes the row's version, which startDownload passes to
                        // the native URL builder.
                        BaselineSearch.this.results.add(new SearchResult(record.ptVersionCode,
                                baselineId, title.toString(), subTitle.toString()));
                    }
                }

                // The file name uses the unpadded id, as DownloadTask does when it saves: 4521
                // gives "BL4521.ptm".
                for (SearchResult searchResult : BaselineSearch.this.results) {
                    final String fileName = "BL" + searchResult.baselineId + ".ptm";
                    if (BaselineSearch.this.downloadedNames.contains(fileName))
                        searchResult.downloaded = true;
                }

                // Refreshes the list and the summary together, after the rows are complete.
                BaselineSearch.this.adapter.notifyDataSetChanged();
                showSearchInfo();
            } else {
                //Error occurred - discard results and show error toast
                Toast.makeText(BaselineSearch.this.getContext(), result, Toast.LENGTH_LONG).show();
            }
        }
    }

    public final class DownloadTask extends AsyncTask {
        /**
         * Row index used to mark the downloaded row when saving succeeds.
         */
        public final int position;

        public DownloadTask(final int position) {
            this.position = position;
        }

        @Override
        public final Object doInBackground(Object[] params) {
            String url = (String) (params[0]);
            String responseString;
            // Cleared first so an earlier download's content can never be saved in place of a
            // failed one.
            BaselineSearch.this.downloadedContent = null;

            //Download string to internal storage
            try {
                InputStream stream = openStream(url);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int nRead;
                // Reads one byte at a time into memory, then decodes the whole body as UTF-8.
                while ((nRead = stream.read()) != -1) {
                    buffer.write(nRead);
                }
                stream.close();
                BaselineSearch.this.downloadedContent = buffer.toString("UTF-8");
                // An empty string marks success; the content is passed on through
                // downloadedContent.
                responseString = "";    //Success sets response to blank
                Log.d("PT", "Download Checkpoint C");
            } catch (org.yaml.snakeyaml.scanner.ScannerException e) {
                responseString = BaselineSearch.this.getResources().getString(R.string.yaml_error);
            } catch (Exception ex) {
                Log.e("PT", ex.toString());
                responseString = BaselineSearch.this.getResources().getString(R.string.connection_error);
            }

            return responseString;
        }

        @Override
        public final void onPostExecute(Object resultObj) {
            // Runs on the UI thread after the download finishes.
            String result = (String) resultObj;

            //Return progress dialog to hidden state
            if (BaselineSearch.this.progressDialog != null) BaselineSearch.this.progressDialog.dismiss();

            //If successful, save to file then display dialog
            if (!result.equals(BaselineSearch.this.getResources().getString(R.string.connection_error))) { /* Success */
                String baselineStr = BaselineSearch.this.downloadedContent;
                // Content shorter than 32 characters is treated as an invalid baseline and
                // reported in a toast.
                if (baselineStr != null && baselineStr.length() >= 32) {
                    Context context = BaselineSearch.this.getActivity();
                    // With no activity the fragment is detached, so nothing is saved.
                    if (context == null) {
                        Toast.makeText(BaselineSearch.this.getContext(), "Failed to save baseline to local storage.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // External storage is used only when the pref_save_ext preference is on and
                    // storage is mounted writable, otherwise internal storage. Both are the
                    // folders onResume scans.
                    boolean extStorage = prefs.getBoolean("pref_save_ext", false);
                    File path;
                    if (extStorage && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                        path = context.getExternalFilesDir(null);
                    else
                        path = context.getFilesDir();

                    File baselineDir = new File(path + "/My Baselines/Downloaded/");
                    // A mkdirs failure is only logged; the write below then fails and leads to the
                    // failure dialog.
                    if (!baselineDir.exists()) {
                        if (baselineDir.mkdirs())
                            Log.d("PT", "Created directories: " + baselineDir.toString());
                        else Log.e("PT", "Failed to create directories: " + baselineDir.toString());
                    }

                    //Save downloaded baseline file to local storage
                    String fileName = "";
                    boolean savedFile = false;
                    if (BaselineSearch.this.downloadedContent != null && BaselineSearch.this.downloadedContent.length() > 0) {
                        try {
                            String filePath = baselineDir.getPath();
                            // The file name comes from the parsed baseline's selectedIndex, not
                            // from the row. A null baseline or an index below 1 is rejected;
                            // selectedIndex 4521 gives "BL4521.ptm", the name SearchTask checks.
                            final DeviceInfo baseline = BaselineYamlParser.parseBaseline(BaselineSearch.this.downloadedContent);
                            if (baseline == null || baseline.selectedIndex < 1)
                                throw new IllegalArgumentException("Invalid Baseline ID");
                            fileName = "BL" + baseline.selectedIndex + ".ptm";
                            filePath += "/" + fileName;
                            File targetFile = new File(filePath);
                            // getBytes uses the platform default charset, which is UTF-8 on
                            // Android.
                            byte[] contentBytes = BaselineSearch.this.downloadedContent.getBytes();
                            // try-with-resources closes the stream even if the write fails; an
                            // existing file of the same name is overwritten.
                            try (FileOutputStream outputStream = new FileOutputStream(targetFile)) {
                                outputStream.write(contentBytes, 0, contentBytes.length);
                            }

                            savedFile = true;
                        } catch (Exception ex) {
                            // Any parse or write failure is logged and leaves savedFile false.
                            Log.e("PT", ex.toString());
                        }
                    }

                    if (savedFile) {
                        Toast.makeText(context, "Baseline Saved to " + fileName, Toast.LENGTH_SHORT).show();
                        // Marks the row at the stored position; downloadedNames itself is updated
                        // only on the next onResume.
                        BaselineSearch.this.results.get(this.position).downloaded = true;
                        BaselineSearch.this.adapter.notifyDataSetChanged();
                    } else {
                        // The failure dialog cannot be cancelled and must be closed with OK.
                        AlertDialog.Builder saveDialog = new AlertDialog.Builder(context);
                        saveDialog.setMessage("Failed to save baseline.");
                        saveDialog.setCancelable(false);
                        saveDialog.setPositiveButton("OK", new DismissClickListener());
                        saveDialog.create().show();
                    }
                } else {
                    //Show UI toast
                    Toast.makeText(BaselineSearch.this.getContext(), "Invalid or non-existent Baseline. " +
                            result, Toast.LENGTH_LONG).show();
                }
            } else {
                //Show UI toast
                Toast.makeText(BaselineSearch.this.getContext(), "Baseline download failed: " +
                        result, Toast.LENGTH_LONG).show();
            }
        }
    }
}
