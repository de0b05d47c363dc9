/*
 * Shows three tabs (manage, download, compare) in a child FragmentTabHost and tracks which tab is
 * selected, so the manage child can be told when the user leaves it. Also holds the static map of
 * extra baselines that the compare page reads.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.evterix.pt_mobile.BaselineSearch;
import com.evterix.pt_mobile.DeviceInfo;
import com.evterix.pt_mobile.R;

import java.util.HashMap;

public class BaselinesFragment extends Fragment {
  public FragmentTabHost tabHost;

  public String currentTab;

  /**
   * Set by onAttachFragment when the ManageFragment child attaches. Until then it is null, which
   * is why the tab listener checks it.
   */
  public ManageFragment manageFragment = null;

	// Baselines added for comparison
  public static final HashMap<String,DeviceInfo> extraBaselines = new HashMap<>();

	
  public BaselinesFragment() {
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.baselines, container, false);

    tabHost = (FragmentTabHost)v.findViewById(android.R.id.tabhost);
    // setup must run before any addTab call. R.id.realtabcontent is the container the child
    // fragments are placed in.
    tabHost.setup(getContext(),getChildFragmentManager(),R.id.realtabcontent);

    tabHost.addTab(tabHost.newTabSpec("manage").setIndicator("Manage"),
        ManageFragment.class, null);

    tabHost.addTab(tabHost.newTabSpec("download").setIndicator("Download"),
        BaselineSearch.class, null );

    tabHost.addTab(tabHost.newTabSpec("compare").setIndicator("Compare"),
        CompareFragment.class, null);

    currentTab = "manage";

    // Handle tab switching
    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
      @Override
      public final void onTabChanged(String tabId) {
        // currentTab still holds the tab being left, because it is only updated below, so
        // onTabDeselected fires when moving away from manage.
        if (currentTab.equals("manage")) {
          if (manageFragment != null)
            manageFragment.onTabDeselected();
        }

        currentTab = tabId;
      }});

    return v;
  }

  @Override
  public final void onDestroyView() {
    super.onDestroyView();
    tabHost = null;
  }


  @Override
  public final void onAttachFragment( Fragment fragment ) {
    // The class must match exactly, so a subclass of ManageFragment would not be kept.
    if( fragment.getClass() == ManageFragment.class )
      manageFragment = (ManageFragment)fragment;
  }

  @Override
  public final void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState);

  }


}
