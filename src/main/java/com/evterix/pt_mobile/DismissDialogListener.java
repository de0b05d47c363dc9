/*
 * Dismisses the dialog when any of its buttons is clicked, ignoring which one.
 */
package com.evterix.pt_mobile;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
