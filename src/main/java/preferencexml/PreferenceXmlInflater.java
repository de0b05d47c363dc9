package preferencexml;

import android.content.Context;

import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

/**
 * Inflates a preferences XML resource for a preference manager. androidx.preference's own
 * inflater is package-private, so the manager's public inflateFromResource does the work: it
 * inflates the resource, attaches the hierarchy to the manager and applies pending edits.
 */
public final class PreferenceXmlInflater {

    public final Context context;
    public final PreferenceManager preferenceManager;

    public PreferenceXmlInflater(Context context, PreferenceManager preferenceManager) {
        this.context = context;
        this.preferenceManager = preferenceManager;
    }

    public final PreferenceScreen inflate(int resId) {
        return preferenceManager.inflateFromResource(context, resId, null);
    }
}
