package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.evterix.pt_mobile.PerformanceTestMobile;
import com.evterix.pt_mobile.R;

import java.io.Serializable;

import listeners.AsteroidCountListener;
import preferencexml.PreferenceXmlInflater;

public final class SettingsFragment extends androidx.preference.b_2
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
	public final void B()
	{
		// Only a title given at construction is applied. The host activity must be a
		// PerformanceTestMobile, or the cast throws.
		if (screenTitle != null)
		{
			//Restore the title passed in at construction.
			PerformanceTestMobile activity = (PerformanceTestMobile)j();

			activity.t().s(screenTitle);
		}

		super.B();
	}

	@Override
	public final void b0(String rootKey)
	{
		//Inflate XML
		androidx.preference.e_2 preferenceManager = Y;
		if (preferenceManager == null)
		{
			throw new RuntimeException("This should be called after super.onCreate.");
		}

		Context context = V();
		// This is set before inflation and cleared only after the pending edits below are applied.
		preferenceManager.e = true;

		//XmlInflater
		PreferenceXmlInflater inflater = new PreferenceXmlInflater(context, preferenceManager);

		//Open the preferences XML
		XmlResourceParser parser = context.getResources().getXml(R.xml.preferences);
		PreferenceScreen preferenceScreen;
		// The parser is closed even when inflation throws.
		try {
			preferenceScreen = (PreferenceScreen) inflater.inflate(parser);
		} finally {

			//close the Xml Parser
			parser.close();
		}

		//Attach the inflated hierarchy to the manager
		preferenceScreen.k(preferenceManager);

		//Apply pending edits
		androidx.preference.e_2 tempManager = Y;
		SharedPreferences.Editor editor = tempManager.d;
		if (editor != null) {
			editor.apply();
		}

		androidx.preference.e_2 prefManager = Y;
		prefManager.e = false;

		//Use the sub-screen with the given key, if any
		Preference selectedPreference = preferenceScreen;

		// A null key shows the whole screen. Any other key must name a PreferenceScreen, and an
		// unknown key also fails the instanceof test and throws.
		if (rootKey != null)
		{
			selectedPreference = preferenceScreen.x(rootKey);

			if (!(selectedPreference instanceof PreferenceScreen))
			{
				throw new IllegalArgumentException("Preference object" + " with key "
						+ rootKey + " is not a PreferenceScreen");
			}
		}

		//Set the preference Screen
		PreferenceScreen prefScreen = (PreferenceScreen) selectedPreference;
		androidx.preference.e_2 preferencesMgr = Y;
		PreferenceGroup oldPrefScreen = preferencesMgr.g;
		boolean screenChanged;

		// The screen is replaced only when it changed. Passing the same screen leaves the old one
		// attached and posts nothing.
		if (prefScreen != oldPrefScreen)
		{
			if (oldPrefScreen != null)
			{
				oldPrefScreen.n();
			}
			preferencesMgr.g = prefScreen;
			screenChanged = true;
		}
		else
		{
			screenChanged = false;
		}

		if (screenChanged && prefScreen != null)
		{
			a0 = true;

			if (b0)
			{
				Handler handler = d0;
				// At most one message 1 is queued at a time.
				if (!handler.hasMessages(1))
				{
					handler.obtainMessage(1).sendToTarget();
				}
			}
		}

		// True skips this pass. The no-argument constructor leaves it false, so this pass runs
		// unless a caller opts out.
		if (!suppressDefaults)
		{
			//Clear the flag on every preference except the API key and auto-submit option,
			//then have the list refreshed.
			PreferenceGroup settingsScreen = Y.g;

			for (int idx = 0; idx < settingsScreen.z(); idx++)
			{
				Preference preference = settingsScreen.y(idx);

				if (preference.l.equals("pref_apikey") || preference.l.equals("pref_auto_submit"))
				{
					//Skip the key and auto-submit option
				}
				else
				{
					if (preference.w == true)
					{
						preference.w = false;
						Preference.c_2 listener = preference.I;
						if (listener != null)
						{
							//Re-post the listener's update runnable
							androidx.preference.c_2 summaryProvider = (androidx.preference.c_2) listener;
							summaryProvider.g.removeCallbacks(summaryProvider.h);
							summaryProvider.g.post(summaryProvider.h);
						}
					}
				}
			}
		}

		// Both keys must exist in the inflated screen, because the results are dereferenced
		// without a null check.
		Preference CollectionButtonPref = d("pref_g3d_num_asteroids");
		CollectionButtonPref.e = new AsteroidCountListener(this);

		Preference CollectionButtonPref2 = d("pref_g3d_test_duration");
		CollectionButtonPref2.e = new TestLabelCallbacks(this);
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
			String msg = "" + " " + r().getString(R.string.is_an_invalid_number);
			Toast.makeText(j(), msg, Toast.LENGTH_SHORT).show();
			return false;
		}

		//Validate the number
		if (!num.toString().matches("\\d*"))
		{
			// Only ASCII digits pass, so signs, spaces and decimal points land here, and negative
			// values are always rejected.
			String msg = num + " " + r().getString(R.string.is_an_invalid_number);
			Toast.makeText(j(), msg, Toast.LENGTH_SHORT).show();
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
					String msg = r().getString(R.string.number_too_small) + " " + min;
					Toast.makeText(j(), msg, Toast.LENGTH_SHORT).show();
					return false;
				}
			}

			if (max != Integer.MIN_VALUE)
			{
				if (value > max)
				{
					String msg = r().getString(R.string.number_too_large) + " " + max;
					Toast.makeText(j(), msg, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
		}
		return true;
	}

}
