/*
 * Dialog click handler that simply dismisses the dialog, whichever button was pressed.
 */
package com.evterix.pt_mobile;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {

    public DismissClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
