/*
 * Runs the main screen: a toolbar, a navigation drawer listing the section titles, and a content
 * frame that showFragment fills with the fragment for the chosen section. onCreate stores the core
 * count as the thread preference and drops any saved default baseline. It then wires up the drawer
 * list and toggle, and shows the home section only on a fresh start. While the drawer is open the
 * toolbar shows originalTitle, and when it closes it shows currentTitle again. setTitle keeps
 * currentTitle in step with the selected section.
 */
package com.evterix.pt_mobile;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;

import app.ui.AboutFragment;
import app.ui.BaselinesFragment;
import app.ui.HostFragment;

public class PerformanceTestMobile extends AppCompatActivity {
    public CharSequence originalTitle;
    public CharSequence currentTitle;
    public String[] sectionTitles;
    public DrawerLayout drawerLayout;
    public ListView drawerList;
    public Toolbar toolbar;
    public ActionBarDrawerToggle drawerToggle;
    // Default to home section
    public final static int DEFAULT_PAGE = 0;

    // Menu headings
    private static final int HOME_MENU_HEADING = 0;
    private static final int BASELINES_MENU_HEADING = 1;
    private static final int HOST_MENU_HEADING = 2;
    private static final int ABOUT_MENU_HEADING = 3;

    /**
     * Kept across drawer selections, so returning home reuses the same test list fragment; every
     * other section gets a new fragment each time it is picked.
     */
    public TestListFragment homeFragment = null;

    @Override
    public final void onBackPressed()     // Code for AboutFragment - allows user to go back in webView if possible
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof AboutFragment) {
            AboutFragment aboutFragment = (AboutFragment) fragment;
            if (aboutFragment.webView.canGoBack()) {
                aboutFragment.webView.goBack();
                return;
            }
        }
        // Any other fragment, or an About page with no web history left, falls through to the
        // default Back handling.
        super.onBackPressed();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // The thread-count preference is overwritten with the core count on every creation, so a
        // value chosen earlier does not survive recreating the activity; commit writes it
        // synchronously.
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(this).edit();
        preferences.putString ("pref_num_threads", Integer.toString(SystemInfo.getCoreCount()));
        preferences.commit();

        // Clear DefaultBaseline from preferences
        SharedPreferences prefs = this.getSharedPreferences("ptm", MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.remove("DefaultBaseline");
        prefEditor.apply();

        // originalTitle is shown while the drawer is open; currentTitle follows the selected
        // section and is restored when the drawer closes.
        originalTitle = currentTitle = getTitle();
        sectionTitles = getResources().getStringArray(R.array.activity_titles);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerList = findViewById(R.id.left_drawer);

        // Drawer row positions follow the order of activity_titles, and showFragment treats
        // positions 0 to 3 as the four menu heading constants.
        drawerList.setAdapter(new ArrayAdapter<CharSequence>(this, R.layout.drawer_list_item, sectionTitles));
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        toolbar = findViewById(R.id.toolbar2);
        toolbar.setVisibility(View.VISIBLE);
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The two zero arguments are the string resources for the drawer's open and close
        // descriptions.
        drawerToggle = new ActionBarDrawerToggle(
                this, // Host Activity
                drawerLayout, // DrawerLayout object
                0, 0
        ) {
            @Override
            public final void onDrawerOpened(View drawerView) {
                PerformanceTestMobile.this.getSupportActionBar().setTitle(originalTitle);
                // Invalidating the options menu makes it rebuild to match the new drawer state.
                PerformanceTestMobile.this.invalidateOptionsMenu();
            }

            @Override
            public final void onDrawerClosed(View drawerView) {
                PerformanceTestMobile.this.getSupportActionBar().setTitle(currentTitle);
                PerformanceTestMobile.this.invalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        // On recreation the fragment manager restores the fragment that was showing, so home is
        // shown only on a fresh start to avoid replacing it.
        if (savedInstanceState == null) {
            showFragment(DEFAULT_PAGE);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Add items to the action bar if present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Let the drawer toggle handle the home button
        if (item != null && item.getItemId() == android.R.id.home && drawerToggle.isDrawerIndicatorEnabled()) {
            drawerToggle.onOptionsItemSelected(item);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState runs after restored state is applied, so the indicator matches whether the
        // drawer is open.
        drawerToggle.syncState();
    }

    public final class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            showFragment(position);
        }
    }

    /**
     * Replaces the content frame with the fragment for a section index, checks that drawer row,
     * sets the title from sectionTitles and closes the drawer. An index with no matching case
     * changes nothing. For example, section 1 creates a new BaselinesFragment and sets the title
     * to sectionTitles[1].
     */
    public final void showFragment(int section) {
        Fragment fragment = null;
        switch (section) {
            case HOME_MENU_HEADING:
                if (homeFragment == null)
                    homeFragment = new TestListFragment();
                fragment = homeFragment;
                break;
            case BASELINES_MENU_HEADING:
                fragment = new BaselinesFragment();
                break;
            case HOST_MENU_HEADING:
                fragment = new HostFragment();
                break;
            case ABOUT_MENU_HEADING:
                fragment = new AboutFragment();
                break;
        }
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment);
            fragmentTransaction.commit();
            drawerList.setItemChecked(section, true);
            setTitle(sectionTitles[section]);
            drawerLayout.closeDrawer(drawerList);
        }

    }

    @Override
    public final void setTitle(CharSequence title) {
        currentTitle = title;
        getSupportActionBar().setTitle(currentTitle);
    }
}
