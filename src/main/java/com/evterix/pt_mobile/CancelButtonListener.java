/*
 * Dialog button handler that dismisses the dialog, whatever button id triggered it.
 */
package com.evterix.pt_mobile;

import android.content.DialogInterface;

public final class CancelButtonListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        dialog.dismiss();
    }
}
