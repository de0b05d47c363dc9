package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evterix.pt_mobile.R;

public class HostFragment extends androidx.fragment.app.n_2
{
    /**
     * Inflates the layout that hosts the settings.
     */
    @Override
    public final View A(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.preferences, container, false);
    }

    /**
     * Places the settings fragment into the content frame.
     */
    @Override
    public final void K(View view, Bundle savedInstanceState)
    {
        androidx.fragment.app.b0_2 ft = r_3;

        androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(ft);
        // The no-argument constructor leaves suppressDefaults false and sets no screen title.
        transaction.e(R.id.content_frame, new SettingsFragment());
        transaction.c();
    }
}
