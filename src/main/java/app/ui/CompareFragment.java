/*
 * Builds an HTML page that compares benchmark results and shows it in a WebView. reloadPage
 * collects the baselines to show: the saved default or the current device under "My Device", plus
 * the shared extra baselines. It then reads compare/index.html from the assets and replaces each
 * placeholder comment with a bar chart from buildChart. buildChart reads the fields baselines and
 * nativeMode that reloadPage sets, so it must run after them. The page is rebuilt on every resume
 * and whenever the show-current menu toggle flips, and the print action prints whatever the
 * WebView shows.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.evterix.pt_mobile.DeviceInfo;
import com.evterix.pt_mobile.Global;
import com.evterix.pt_mobile.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class CompareFragment extends Fragment {
  public WebView webView;
  /**
   * Starts true. The show-current menu item flips it, and reloadPage reads it to decide whether a
   * "My Device" entry is added.
   */
  public boolean showCurrent = true;
  /**
   * Chooses which memory result arrays and names buildChart uses and which CSS blocks are shown.
   * Each reloadPage sets it from the current baseline's ready flag, or from the pref_native
   * preference when the current device is hidden.
   */
  public boolean nativeMode;

  // Baselines to show
  public final LinkedHashMap<String,DeviceInfo> baselines = new LinkedHashMap<String,DeviceInfo>();


  public CompareFragment() {
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.blank_webview, container, false);

    // Setup our webview
    webView = v.findViewById(R.id.webview);

    return v;
  }



  @Override
  public final void onDestroyView() {
    super.onDestroyView();
    webView = null;
  }


  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.action_print) {
      Activity activity = getActivity();
      if( activity == null )
        return false;

      PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);

      PrintAttributes.Builder builder = new PrintAttributes.Builder();
      // Prints whatever the WebView currently shows, so webView must still be set. It is assigned
      // in onCreateView and cleared in onDestroyView().
      printManager.print("PerformanceTest", webView.createPrintDocumentAdapter("PerformanceTest Compare"), builder.build());


      return true;
    }
    else if( id == R.id.action_show_current ) {
      // Flips the checkmark and copies it into showCurrent before rebuilding, so the page and the
      // menu stay in step.
      item.setChecked(!item.isChecked());
      showCurrent = item.isChecked();

      reloadPage();
      return true;
    }

    return false;
  }

  @Override
  public final void onResume() {
    super.onResume();

    // Rebuilding on every resume picks up changes made elsewhere, such as a new default baseline
    // or entries added to the shared extra baselines map.
    reloadPage();

  }



  /**
   * Runs after onCreateView, so webView is already found. These settings apply to every page
   * reloadPage later loads into it.
   */
  @Override
  public final void onViewCreated( View view, Bundle savedInstanceState ) {
    // Enable hardware acceleration
    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    // Enable javascript
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled( true );

    // Allow javascript to store things (localStorage)
    webSettings.setDomStorageEnabled(true);

    // Allow file access
    webSettings.setAllowFileAccess(true);

    // Disable zoom buttons
    webSettings.setBuiltInZoomControls( false );

    // Set Layout mode
    webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

    // Disable the cache
    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

    // Setup a webviewclient so links open inside of the webview
    webView.setWebViewClient(new UrlOverrideClient());
  }


  /**
   * Returning true after loadUrl keeps every followed link inside this WebView instead of handing
   * it to another app.
   */
  public static final class UrlOverrideClient extends WebViewClient {
    // Load every link inside of the webview
    @Override
    public final boolean shouldOverrideUrlLoading( WebView webView, String url ) {
      webView.loadUrl(url);
      return true;
    }
  }


  /**
   * Clears and refills baselines on each call, so extra baselines that were removed disappear from
   * the page.
   */
  public final void reloadPage() {
    baselines.clear();

    if( showCurrent ) {

      // Get a reference to our preferences
      Activity currentActivity = getActivity();
      // The preferences file ptm holds the default baseline as a Gson JSON string under
      // DefaultBaseline. An empty string means none was saved, and the current device's own info
      // is used instead.
      SharedPreferences prefs = currentActivity.getSharedPreferences("ptm", Context.MODE_PRIVATE);

      com.google.gson.Gson gson = new com.google.gson.Gson();
      String baseline = prefs.getString("DefaultBaseline", "");

      DeviceInfo deviceInfo;

      if (baseline.length() > 0)
        deviceInfo = gson.fromJson(baseline, DeviceInfo.class);
      else            // Default to the current device
        deviceInfo = new DeviceInfo(getActivity());

      // buildChart matches this same key to draw the red border.
      baselines.put("My Device",deviceInfo);

      // Set to overall mode of the current baseline
      nativeMode = deviceInfo.ready;
    }
    else {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

      nativeMode = sharedPref.getBoolean("pref_native",true);
    }


    // Extras are added after My Device, so an extra entry with that same key would replace it. The
    // map keeps insertion order, which fixes the order and colours of the bars.
    if( BaselinesFragment.extraBaselines.size() > 0 )
      baselines.putAll(BaselinesFragment.extraBaselines);



    // Load HTML from file
    Charset charset = StandardCharsets.UTF_8;

    InputStream in;
    String line;

    StringBuilder content = new StringBuilder();
    // If the asset cannot be opened the page is an empty string. If reading fails part way, the
    // lines read so far are kept.
    try {
      in = getActivity().getAssets().open("compare/index.html");
      BufferedReader reader = new BufferedReader( new InputStreamReader( in, charset ) );
      // readLine drops line terminators, so the file's lines are joined without breaks in
      // pageContent.
      while(( line = reader.readLine()) != null)
        content.append(line);
      reader.close();
    } catch (IOException ex) {
      // Ignore read errors and show what was read
    }

    String pageContent = content.toString();

    // Are any versions unready
    boolean notReady = false;
    // A single baseline with ready false is enough to show the caution notes.
    for (Map.Entry<String, DeviceInfo> baseline : baselines.entrySet()) {
      if( !baseline.getValue().ready ) {
        notReady = true;
        break;
      }
    }

    // With no baselines, every placeholder is left untouched in the page. In each buildChart call,
    // the first argument picks the result group (0 overall, 1 CPU, 2 memory, 3 storage, 4 2D, 5
    // 3D) and the second picks the row inside that group.
    if( baselines.size() > 0 ) {
      // Add CSS style classes
      pageContent = pageContent.replace("<!--CSS_NATIVE-->",nativeMode ? "display: block;" : "display: none;");
      pageContent = pageContent.replace("<!--CSS_UNNATIVE-->",nativeMode ? "display: none;" : "display: block;");
      pageContent = pageContent.replace("<!--CSS_SHOW_NOTES-->",notReady ? "display: block;" : "display: none;");


      if( notReady )
        pageContent = pageContent.replace("<!--BASELINE_NOTES-->","<strong>Caution:</strong> Baselines values from " +
            "previous version of PerformanceTest may not be directly comparable to the current version. The charts below " +
            "may not be accurate. Quite a few tests were modified and new tests were added.");

      // Add Overall Scores
      pageContent = pageContent.replace("<!--PASSMARK_RATING-->",buildChart(0,0));
      pageContent = pageContent.replace("<!--SUMM_CPU-->",buildChart(0,1));
      pageContent = pageContent.replace("<!--SUMM_ME-->",buildChart(0,2));
      pageContent = pageContent.replace("<!--SUMM_DI-->",buildChart(0,3));
      pageContent = pageContent.replace("<!--SUMM_G2D-->",buildChart(0,4));
      pageContent = pageContent.replace("<!--SUMM_G3D-->",buildChart(0,5));

      // Add CPU Tests
      pageContent = pageContent.replace("<!--CPU_INTEGER_MATH-->",buildChart(1,0));
      pageContent = pageContent.replace("<!--CPU_FLOATINGPOINT_MATH-->",buildChart(1,1));
      pageContent = pageContent.replace("<!--CPU_PRIME-->",buildChart(1,2));
      pageContent = pageContent.replace("<!--CPU_SORTING-->",buildChart(1,3));
      pageContent = pageContent.replace("<!--CPU_ENCRYPTION-->",buildChart(1,4));
      pageContent = pageContent.replace("<!--CPU_COMPRESSION-->",buildChart(1,5));
      pageContent = pageContent.replace("<!--CPU_PHYSICS-->",buildChart(1,6));
      pageContent = pageContent.replace("<!--CPU_EXTENDED-->",buildChart(1,7));
      pageContent = pageContent.replace("<!--CPU_SINGLETHREAD-->",buildChart(1,8));
      pageContent = pageContent.replace("<!--CPU_CROSSPLATFORM-->",buildChart(1,9));

      // Add the memory test
      pageContent = pageContent.replace("<!--ME_ALLOC_S-->",buildChart(2,0));
      pageContent = pageContent.replace("<!--ME_READ_S-->",buildChart(2,1));
      pageContent = pageContent.replace("<!--ME_READ_L-->",buildChart(2,2));
      pageContent = pageContent.replace("<!--ME_WRITE-->",buildChart(2,3));
      // Memory row 4 is not placed on the page, and latency uses row 5.
      pageContent = pageContent.replace("<!--ME_LATENCY-->",buildChart(2,5));
      pageContent = pageContent.replace("<!--ME_THREADED-->",buildChart(2,6));

      // Add the storage tests
      pageContent = pageContent.replace("<!--DI_READ-->",buildChart(3,0));
      pageContent = pageContent.replace("<!--DI_WRITE-->",buildChart(3,1));
      pageContent = pageContent.replace("<!--DI_EXT_READ-->",buildChart(3,2));
      pageContent = pageContent.replace("<!--DI_EXT_WRITE-->",buildChart(3,3));

      // Add 2D graphics tests
      pageContent = pageContent.replace("<!--G2D_SIMPLE-->",buildChart(4,0));
      pageContent = pageContent.replace("<!--G2D_TRANS-->",buildChart(4,1));
      pageContent = pageContent.replace("<!--G2D_COMPLEX-->",buildChart(4,2));
      pageContent = pageContent.replace("<!--G2D_RENDER-->",buildChart(4,3));
      pageContent = pageContent.replace("<!--G2D_FILTER-->",buildChart(4,4));

      // Add 3D graphics tests
      pageContent = pageContent.replace("<!--G3D_SIMPLE-->",buildChart(5,0));
      pageContent = pageContent.replace("<!--G3D_COMPLEX-->",buildChart(5,1));
      pageContent = pageContent.replace("<!--G3D_UNITY-->",buildChart(5,2));
    }

    // The base URL points at the compare asset folder, so relative scripts, styles and links in
    // the HTML load from there.
    webView.loadDataWithBaseURL( "file:///android_asset/compare/", pageContent, "text/html; charset=utf-8", "utf-8", null);

  }


  // Builds a full web chart (html string)
  public final String buildChart( int testIndex, int subIndex ) {

    // The Java memory test has only the first two rows
    if( testIndex == 2 && !nativeMode && subIndex >= Global.javaMemoryTestNames.length )
      return "";

    // maxValue collects the largest adjusted score across baselines. It starts at zero, so when no
    // score is positive the scale stays zero.
    double val, scoreVal, maxValue = 0.0f;
    String deviceName, chartTitle = "";


    // Determine the chart units
    String units = Global.getUnitLabel(testIndex,subIndex,false);


    // Pre-Process to determine the max value in the scale
    for (Map.Entry<String, DeviceInfo> baseline : baselines.entrySet()) {

      // The first pass finds the largest value for the scale. The second pass emits one bar per
      // baseline. Both passes must adjust scores the same way, or bars no longer match the scale.
      // chartTitle ends up as the name from the last baseline, and it stays empty when there are
      // none.
      switch (testIndex) {
        // For the overall CPU row (subIndex 1), the 0.17436926 factor puts results on the same
        // footing. Results with versionCode below 25 are multiplied by it unless private mode is
        // on, and newer ones are divided by it when private mode is on. Example: an old value of
        // 1000 outside private mode becomes about 174.37.
        case 0:
          val = baselines.get(baseline.getKey()).cpuScores[subIndex];

          if (subIndex == 1) { // Only applies to the overall CPU score
            if( baselines.get(baseline.getKey()).versionCode < 25 ) {   // Old result
              if( !Global.isPrivateMode )
                val *= 0.17436926f;
            }
            else {                                                      // New result, adjust baseline to match setting
              if( Global.isPrivateMode )
                val /= 0.17436926f;
            }
          }

          // With scale factors on, results from versionCode 18 up are scaled. With them off, only
          // versionCode 16 and 17 are scaled, and the last argument is true.
          if( Global.useScaleFactors ) {
            if( baselines.get(baseline.getKey()).versionCode >= 18 )        // Scale scores
              val = Global.scaleScore(val,subIndex,false);
          } else {
            if( (baselines.get(baseline.getKey()).versionCode < 18) && (baselines.get(baseline.getKey()).versionCode > 15) )
              val = Global.scaleScore(val, subIndex,true);
          }

          // Ignore the memory score when the baseline's mode differs from the current mode
          if( subIndex == 2 && (baselines.get(baseline.getKey()).ready != nativeMode))
            val = 0;

          chartTitle = Global.overallTestNames[subIndex];
          break;
        case 1:
          val = baselines.get(baseline.getKey()).memoryScores[subIndex];
          chartTitle = Global.cpuTestNames[subIndex];
          break;
        case 2:
          if( nativeMode ) {
            val = baselines.get(baseline.getKey()).floatScores[subIndex];
            chartTitle = Global.memoryTestNames[subIndex];
          }
          else {
            val = baselines.get(baseline.getKey()).gpuScores[subIndex];
            chartTitle = Global.javaMemoryTestNames[subIndex];
          }
          break;
        case 3:
          val = baselines.get(baseline.getKey()).storageScores[subIndex];
          chartTitle = Global.storageTestNames[subIndex];

          break;
        case 4:
          val = baselines.get(baseline.getKey()).integerScores[subIndex];
          chartTitle = GraphicsTestRunner.TEST_NAMES[subIndex];

          break;
        case 5:
          val = baselines.get(baseline.getKey()).networkScores[subIndex];
          chartTitle = BenchmarkTestRunner.TEST_NAMES[subIndex];
            break;
        default:
          // A testIndex outside 0 to 5 adds nothing to the scale and leaves chartTitle empty.
          continue;
      }

      // What is the biggest value
      if( val > maxValue )
        maxValue = val;
    }

    // The 20% headroom keeps the tallest bar short of full width: values 500 and 250 give a
    // maxScale of 600 and bars of 83% and 41%.
    double maxScale = maxValue * 1.2;


    String result = "";
    // Overall charts (testIndex 0) get no outer chart div. Every other group gets one, which is
    // closed at the end.
    if( testIndex != 0 )
      result +="<div class=\"chart\" style=\"padding-bottom: 0px;\">\n";

    result += "  <div style=\"text-align:left\"><span class=\"chart_title\" " +
              "style=\"font-weight:bold;\">"+ chartTitle + "</span> - " + units + "</div>\n";

    result += "  <div class=\"chart_body\">\n";

    result += "    <ul class=\"chartlist\">\n";


    int chartCount = 0;

    for (Map.Entry<String, DeviceInfo> baseline : baselines.entrySet()) {

      // scoreVal holds the raw score and sets the bar width, while val may be converted to display
      // units below. Both are reset, so an unmatched testIndex draws a zero bar.
      scoreVal = 0;

      if( baseline.getKey().length() > 0 )
        deviceName = baseline.getKey() + " - ";
      else
        deviceName = "";

      deviceName += baselines.get(baseline.getKey()).model;

      val = 0;

      switch( testIndex ) {
        // These are the same adjustments as in the first pass, and here the adjusted value is both
        // shown and used for the bar.
        case 0:
          val = baselines.get(baseline.getKey()).cpuScores[subIndex];

          if( subIndex == 1 ) {
            if( baselines.get(baseline.getKey()).versionCode < 25 ) {   // Old result
              if( !Global.isPrivateMode )
                val *= 0.17436926f;
            }
            else {                                                      // New result, adjust baseline to match setting
              if( Global.isPrivateMode )
                val /= 0.17436926f;
            }
          }

          if( Global.useScaleFactors ) {
            if( baselines.get(baseline.getKey()).versionCode >= 18 )        // Scale scores
              val = Global.scaleScore(val,subIndex,false);
          }
          else {
            if( (baselines.get(baseline.getKey()).versionCode < 18) && (baselines.get(baseline.getKey()).versionCode > 15) )
              val = Global.scaleScore(val, subIndex, true);
          }

          // Ignore the memory score when the baseline's mode differs from the current mode
          if( subIndex == 2 && (baselines.get(baseline.getKey()).ready != nativeMode))
            val = 0;

          scoreVal = val;
          break;
        case 1:
          val = baselines.get(baseline.getKey()).memoryScores[subIndex];
          scoreVal = val;

          // Only the shown number changes: row 2 is divided by 1,000,000, row 3 by 1000, and rows
          // 4 and 5 by 1048576. A raw 2097152 in row 4 therefore shows as 2, while the bar still
          // uses the raw score.
          switch (subIndex) {

            case 2:
              val /= 1000000.0f;
              break;
            case 3:
              val /= 1000;
              break;
            case 4:
            case 5:
              val /= 1048576.0f;
              break;
            default:
              break;
          }

          break;
        case 2:

          if( nativeMode ) {
            scoreVal = baselines.get(baseline.getKey()).floatScores[subIndex];
            val = scoreVal;

            // Native memory rows 0 and 5 are shown as raw values, and every other row is divided
            // by 1048576. In the other mode every row is divided.
            if( subIndex != 0 && subIndex != 5  ) {
              val /= 1048576.0f;
            }

          }
          else {
            scoreVal = baselines.get(baseline.getKey()).gpuScores[subIndex];
            val = scoreVal;
            val /= 1048576.0f;
          }


          break;
        case 3:
          val = baselines.get(baseline.getKey()).storageScores[subIndex];
          scoreVal = val;
          val /= 1048576.0f;
          break;
        case 4:
          scoreVal = baselines.get(baseline.getKey()).integerScores[subIndex];
          val = scoreVal;
          break;
        case 5:
          scoreVal = baselines.get(baseline.getKey()).networkScores[subIndex];
          val = scoreVal;

          break;
      }


      double percentage = 0;
      // A score of zero or below, or a zero scale, leaves the bar at 0%.
      if( maxScale > 0 && scoreVal > 0)
        percentage = (scoreVal / maxScale);


      // The cast truncates rather than rounds, so 0.4166 becomes 41.
      int bar = (int) (percentage * 100);
      String color;

      // Colours repeat every ten baselines, so the eleventh is blue again. The default branch is
      // not reached, since chartCount starts at zero and only grows.
      switch (chartCount%10) {
        case 0:
          color = "blue";
          break;
        case 1:
          color = "pink";
          break;
        case 2:
          color = "yellow";
          break;
        case 3:
          color = "green";
          break;
        case 4:
          color = "light-purple";
          break;
        case 5:
          color = "red";
          break;
        case 6:
          color = "turquoise";
          break;
        case 7:
          color = "orange";
          break;
        case 8:
          color = "brown";
          break;
        case 9:
          color = "purple";
          break;
        default:
          color = "blue";
      }

      chartCount += 1;


      // Print out my device in red
      String scoreText = "";
      if( baseline.getKey().equals("My Device") )
        result += "      <li style=\"border: 2px solid red;\">\n";
      else
        result += "      <li>\n";

      // The name joins the map key and the model, for example "My Device - " followed by the
      // model. An empty key gives just the model.
      result += "        <span class=\"name\">"+TextUtils.htmlEncode(deviceName)+"</span>\n";

      // Values of zero or below are shown as 0 rather than formatted.
      if( val > 0 )
        scoreText = Global.formatDecimal(val);
      else
        scoreText = "0";

      result += "        <span class=\"count\">"+scoreText+"</span>\n";

      result += "        <span class=\"index "+color+"\" style=\"width: "+bar+"%\">("+bar+"%)</span>\n";

      result += "      </li>\n";

    }

    result += "    </ul>\n";

    result += "  </div>\n";

    if( testIndex != 0 )
      result +="</div>\n";

    return result;
  }




  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
    // fragment.
    setHasOptionsMenu(true);
  }


  @Override
  public final void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {

    // Inflate the menu; this adds items to the action bar if it is present.
    inflater.inflate(R.menu.compare_toolbar, menu);

    // Sets the first menu item's check state from showCurrent, so the toggle matches the page when
    // the menu is created again.
    MenuItem showCur = menu.getItem(0);
    showCur.setChecked(showCurrent);
  }
}
