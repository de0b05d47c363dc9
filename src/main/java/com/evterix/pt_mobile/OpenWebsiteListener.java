/*
 * Dialog button handler that dismisses the dialog and then opens a fixed results URL with an
 * ACTION_VIEW intent, using the owning fragment's context.
 */
package com.evterix.pt_mobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import androidx.core.content.ContextCompat;

public final class OpenWebsiteListener implements DialogInterface.OnClickListener {
    public final TestListFragment fragment;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent viewer = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.results.example/"));
        Fragment owner = this.fragment;
        // A null host means the fragment is detached. In that case the code throws
        // IllegalStateException instead of starting an activity without a context.
        Object host = owner.getHost();
        if (host == null) {
            throw new IllegalStateException("Fragment " + owner + " not attached to Activity");
        }
        ContextCompat.startActivity(owner.getContext(), viewer, null);
    }

    public OpenWebsiteListener(TestListFragment fragment) {
        this.fragment = fragment;
    }
}
