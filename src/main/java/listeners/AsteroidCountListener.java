package listeners;

import androidx.preference.Preference;

import app.ui.SettingsFragment;

import java.io.Serializable;

public final class AsteroidCountListener implements Preference.OnPreferenceChangeListener {

    public final SettingsFragment settingsFragment;

    public AsteroidCountListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // At least one asteroid; no upper bound (the 3D test caps the count on small devices).
        return settingsFragment.isValidNumber(1, Integer.MIN_VALUE, (Serializable) newValue);
    }
}
