/*
 * Dialog fragment with a search text field, two spinners and a switch. onCreateView inflates the
 * layout, onViewCreated binds the views and reads "title" and an optional "searchString" from the
 * arguments, and onStart widens the window. The search button passes the text, the selected field,
 * the sort choice and the switch state to the target fragment through SearchListener, then
 * dismisses. The arguments bundle and a target fragment that implements SearchListener are both
 * required.
 */
package com.evterix.pt_mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

public class SearchDialogFragment extends DialogFragment {

    public interface SearchListener {
        void onSearch(String searchString, String searchField, String orderField, boolean orderDirection);
    }

    public EditText searchText;
    public Spinner fieldSpinner;
    public Spinner sortSpinner;
    public SwitchCompat switchOption;
    public Button searchButton;
    public Button cancelButton;

    @Override
    public final void onStart() {
        super.onStart();
        // Full screen width, height sized to the content.
        Window win = getDialog().getWindow();
        win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        this.searchText = view.findViewById(R.id.search_string);
        this.fieldSpinner = view.findViewById(R.id.search_field);
        this.sortSpinner = view.findViewById(R.id.search_sort);
        this.switchOption = view.findViewById(R.id.switch1);
        this.searchButton = view.findViewById(R.id.search);
        this.cancelButton = view.findViewById(R.id.cancel);

        // Must not be null, or reading the title throws.
        Bundle args = this.getArguments();
        String title = args.getString("title");
        getDialog().setTitle(title);

        String searchString = args.getString("searchString", "");

        // Only a non-empty preset string replaces the field's text.
        if (searchString.length() > 0) {
            this.searchText.setText(searchString);
        }

        this.searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Throws ClassCastException if the target fragment does not implement
                // SearchListener.
                SearchListener listener = (SearchListener)getTargetFragment();
                String text = searchText.getText().toString();
                // The selected spinner items are sent as their toString text.
                String field = fieldSpinner.getSelectedItem().toString();
                String sort = sortSpinner.getSelectedItem().toString();
                listener.onSearch(text, field, sort, switchOption.isChecked());
                dismiss();
            }
        });

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dismiss();
            }
        });

        // The switch label changes to Yes or No only on later state changes, not here.
        this.switchOption.setOnCheckedChangeListener(new YesNoCheckedListener());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the activity's inflater instead of the one passed in.
        return getActivity().getLayoutInflater().inflate(R.layout.dialog_baseline_search, container);
    }
}
