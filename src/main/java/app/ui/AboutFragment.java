package app.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.evterix.pt_mobile.R;

import java.io.File;

public class AboutFragment extends Fragment {

    public WebView webView;

    @Override
    public final View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // The kept WebView is configured in onViewCreated, which the fragment lifecycle runs after
        // onCreateView.
        View v = inflater.inflate(R.layout.blank_webview, container, false);

        webView = v.findViewById(R.id.webview);
        return v;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        webView = null;
    }

    @Override
    public final void onResume() {
        super.onResume();
        new LoadAboutPageTask().execute();
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onViewCreated(View view, Bundle savedInstance) {
        webView.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null);
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    }

    /*
     * Resolves the location of the about page off the UI thread and loads it into the WebView.
     */
    public final class LoadAboutPageTask extends AsyncTask<Void, Void, Object> {
        // Taken when the task is made, as the user may leave the page before the task runs.
        final Context context = getActivity();

        @Override
        protected Object doInBackground(Void... params) {
            context.getSharedPreferences("ptm", Context.MODE_PRIVATE);
            // Prefer a copy of the page in the app's files directory over the bundled asset.
            File externalPage = new File(context.getFilesDir() + "/about/ptm.htm");
            if (externalPage.exists()) {
                return externalPage.getPath();
            }

            return "/android_asset/about/ptm.htm";
        }

        @Override
        protected void onPostExecute(Object path) {
            // The view may be gone if the user left the page before the task ended.
            if (webView != null)
                webView.loadUrl("file://" + (String) path);
        }
    }

}
