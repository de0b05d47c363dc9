/*
 * Dialog button handler that dismisses the dialog, whichever button was pressed.
 */
package com.evterix.pt_mobile;

import android.content.DialogInterface;

public final class DismissButtonListener implements DialogInterface.OnClickListener {

    public DismissButtonListener() {}

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
