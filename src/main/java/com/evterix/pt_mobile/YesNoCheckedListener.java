/*
 * Sets a compound button's label to "Yes" when it becomes checked and "No" when unchecked.
 */
package com.evterix.pt_mobile;

import android.widget.CompoundButton;

public final class YesNoCheckedListener implements CompoundButton.OnCheckedChangeListener {

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        buttonView.setText(isChecked ? "Yes" : "No");
    }

    public YesNoCheckedListener() {
    }
}
