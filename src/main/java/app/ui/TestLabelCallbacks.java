/*
 * Bundles two unrelated callbacks whose owner type depends on the use: getPoint treats the owner
 * as a test list item holder and returns a point on a test label, while onPreferenceChange treats
 * it as the settings fragment and checks a new value.
 */
package app.ui;

import android.graphics.Point;
import android.view.View;

import androidx.preference.Preference;

import com.evterix.pt_mobile.R;
import com.evterix.pt_mobile.TestListFragment;

import com.github.amlcurran.showcaseview.targets.Target;

import java.io.Serializable;

public final class TestLabelCallbacks implements Target, Preference.OnPreferenceChangeListener {

    // Either a test list item holder or the settings fragment, depending on the callback used
    public final Object owner;

    public TestLabelCallbacks(Object owner) {
        this.owner = owner;
    }

    @Override
    public final Point getPoint() {
        // An owner of the other type makes this cast, or the one in onPreferenceChange, throw
        // ClassCastException.
        TestListFragment.TestListAdapter.ItemHolder holder = (TestListFragment.TestListAdapter.ItemHolder)owner;

        // Always uses the third child of the list layout, whichever holder is the owner. The point
        // is the label's center in window coordinates: a 200 by 50 label at (40, 300) gives (140,
        // 325).
        View testLabel = holder.adapter.fragment.listLayout.getChildAt(2).findViewById(R.id.test_label);
        int[] location = new int[2];
        testLabel.getLocationInWindow(location);

        int labelCenterX = location[0] + (testLabel.getWidth() / 2);
        int labelCenterY = location[1] + (testLabel.getHeight() / 2);
        return new Point(labelCenterX, labelCenterY);
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        SettingsFragment settingsFragment = (SettingsFragment)owner;
        // The new value is accepted only if isValidNumber approves it for the range 0 to 3600.
        return settingsFragment.isValidNumber(0, 3600, (Serializable) newValue);
    }
}
