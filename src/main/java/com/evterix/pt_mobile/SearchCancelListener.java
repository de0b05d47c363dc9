/*
 * Cancelling the dialog cancels the search's downloadTask, passing true so that work already
 * running may be interrupted.
 */
package com.evterix.pt_mobile;

import android.content.DialogInterface;

public final class SearchCancelListener implements DialogInterface.OnCancelListener {

    public final BaselineSearch search;

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.search.downloadTask.cancel(true);
    }

    public SearchCancelListener(BaselineSearch search) {
        this.search = search;
    }
}
