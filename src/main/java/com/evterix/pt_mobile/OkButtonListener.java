/*
 * Dialog button handler that dismisses the dialog, whatever button id was passed.
 */
package com.evterix.pt_mobile;

import android.content.DialogInterface;

public final class OkButtonListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    public OkButtonListener() {
    }
}
