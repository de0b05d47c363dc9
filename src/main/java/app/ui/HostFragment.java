/*
 * Shows the settings screen: onCreateView inflates the preferences layout, and once that view
 * exists onViewCreated commits a transaction that places a new SettingsFragment into
 * content_frame.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evterix.pt_mobile.R;

public class HostFragment extends Fragment
{
    /**
     * Inflates the layout that hosts the settings.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.preferences, container, false);
    }

    /**
     * Places the settings fragment into the content frame.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        FragmentManager fragmentManager = getParentFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // SettingsFragment is built with its no-argument constructor, so suppressDefaults stays
        // false and no title is kept for onDestroyView to restore. Each call of onViewCreated
        // commits a new instance.
        transaction.replace(R.id.content_frame, new SettingsFragment());
        transaction.commit();
    }
}
