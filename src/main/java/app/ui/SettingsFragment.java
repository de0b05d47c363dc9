package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.evterix.pt_mobile.PerformanceTestMobile;
import com.evterix.pt_mobile.R;

import java.io.Serializable;

import listeners.AsteroidCountListener;

public final class SettingsFragment extends PreferenceFragmentCompat
{
	public static final int DEFAULT_VALUE = 0;

	public CharSequence screenTitle = null;

	public boolean suppressDefaults = false;

	public SettingsFragment()
	{

	}

	/**
	 * A null Boolean throws NullPointerException when it is unboxed into the field.
	 */
	public SettingsFragment(Boolean suppressDefaults, CharSequence screenTitle)
	{
		this.suppressDefaults = suppressDefaults;
		this.screenTitle = screenTitle;
	}

	@Override
	public final void onDestroyView()
	{
		// Only a title given at construction is applied. The host activity must be a
		// PerformanceTestMobile, or the cast throws.
		if (screenTitle != null)
		{
			//Restore the title passed in at construction.
			PerformanceTestMobile activity = (PerformanceTestMobile)getActivity();

			activity.getSupportActionBar().setTitle(screenTitle);
		}

		super.onDestroyView();
	}

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		//Inflate XML
		PreferenceManager preferenceManager = getPreferenceManager();
		if (preferenceManager == null)
		{
			throw new RuntimeException("This should be called after super.onCreate.");
		}

		Context context = requireContext();

		//Open the preferences XML; the manager attaches the hierarchy and applies pending edits
		PreferenceScreen preferenceScreen = preferenceManager.inflateFromResource(context, R.xml.preferences, null);

		//Use the sub-screen with the given key, if any
		Preference selectedPreference = preferenceScreen;

		// A null key shows the whole screen. Any other key must name a PreferenceScreen, and an
		// unknown key also fails the instanceof test and throws.
		if (rootKey != null)
		{
			selectedPreference = preferenceScreen.findPreference(rootKey);

			if (!(selectedPreference instanceof PreferenceScreen))
			{
				throw new IllegalArgumentException("Preference object" + " with key "
						+ rootKey + " is not a PreferenceScreen");
			}
		}

		//Set the preference Screen
		PreferenceScreen prefScreen = (PreferenceScreen) selectedPreference;
		setPreferenceScreen(prefScreen);

		// True skips this pass. The no-argument constructor leaves it false, so this pass runs
		// unless a caller opts out.
		if (!suppressDefaults)
		{
			//Hide every preference except the API key and auto-submit option
			PreferenceGroup settingsScreen = getPreferenceScreen();

			for (int idx = 0; idx < settingsScreen.getPreferenceCount(); idx++)
			{
				Preference preference = settingsScreen.getPreference(idx);

				if (preference.getKey().equals("pref_apikey") || preference.getKey().equals("pref_auto_submit"))
				{
					//Skip the key and auto-submit option
				}
				else
				{
					preference.setVisible(false);
				}
			}
		}

		// Both keys must exist in the inflated screen, because the results are dereferenced
		// without a null check.
		Preference asteroidCountPref = findPreference("pref_g3d_num_asteroids");
		asteroidCountPref.setOnPreferenceChangeListener(new AsteroidCountListener(this));

		Preference testDurationPref = findPreference("pref_g3d_test_duration");
		testDurationPref.setOnPreferenceChangeListener(new TestLabelCallbacks(this));
	}

	/**
	 * Integer.MIN_VALUE for min or max means no bound on that side. For example, isValidNumber(1,
	 * Integer.MIN_VALUE, "500") returns true after checking only the lower bound. The empty check
	 * comes first because \d* also matches an empty string, which parseInt would reject. Every
	 * rejection shows a toast.
	 */
	public final boolean isValidNumber(int min, int max, Serializable num)
	{
		//Check for empty string
		if (num.toString().equals(""))
		{
			String msg = " " + getResources().getString(R.string.is_an_invalid_number);
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			return false;
		}

		//Validate the number
		if (!num.toString().matches("\\d{1,9}"))
		{
			// Only one to nine ASCII digits pass, so signs, spaces, decimal points and numbers too
			// long for an int land here, and negative values are always rejected.
			String msg = num + " " + getResources().getString(R.string.is_an_invalid_number);
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			return false;
		}
		else
		{
			//Check the size
			int value = Integer.parseInt(num.toString());
			if (min != Integer.MIN_VALUE)
			{
				if (value < min)
				{
					String msg = getResources().getString(R.string.number_too_small) + " " + min;
					Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
					return false;
				}
			}

			if (max != Integer.MIN_VALUE)
			{
				if (value > max)
				{
					String msg = getResources().getString(R.string.number_too_large) + " " + max;
					Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
		}
		return true;
	}

}
