/*
 * Lists stored baseline files under Favorites, My Baselines and Downloaded headers, and lets the
 * user tick up to ten for comparison, star favorites and delete the ticked files. onResume
 * rebuilds the shared entries list from the baseline folders and the "ptm" preferences, and
 * onPause writes favorites and the selection back. Section headers and baseline rows share one
 * list. A starred baseline sits in it twice, as the same object under Favorites and under its own
 * folder header, so its selected and favorite flags stay in step. Each handler that changes the
 * list ends with notifyDataSetChanged, and those that change ticks also call updateTabTitle.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.Fragment;

import com.evterix.pt_mobile.BaselineYamlParser;
import com.evterix.pt_mobile.DeviceInfo;
import com.evterix.pt_mobile.R;
import com.google.gson.Gson;


import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ManageFragment extends Fragment {

    /**
     * Tab host of BaselinesFragment; its first tab is the one retitled by updateTabTitle.
     */
    public FragmentTabHost tabHost;

    /**
     * A row of the list, either a section header or a baseline; getView and every loop test
     * isSection before casting to BaselineItem.
     */
    public interface ListEntry {
        boolean isSection();
        String getTitle();
    }

    /**
     * Header row; its title also marks where the Favorites block starts and ends when loops scan
     * entries by section.
     */
    public final class SectionItem implements ListEntry {
        public final String title;

        public SectionItem(String title) {
            this.title = title;
        }

        @Override
        public final boolean isSection() {
            return true;
        }

        @Override
        public final String getTitle() {
            return title;
        }
    }

    /**
     * One baseline file shown as a row; a favorite's object is referenced twice in entries, so a
     * flag change shows in both rows.
     */
    public final class BaselineItem implements ListEntry {
        public final String title;
        /**
         * Ticked for comparison; onResume restores it by matching path against the saved
         * selection.
         */
        public boolean selected;
        public boolean favorite;
        /**
         * True when loaded from a My Baselines folder, false from its Downloaded subfolder;
         * onResume uses it to choose the section.
         */
        public boolean local;
        /**
         * Parsed baseline data; getView shows model and version only when this is non-null.
         */
        public DeviceInfo info;
        /**
         * Absolute file path; it is the key of the saved selection and the file removed on delete.
         */
        public String path;

        public BaselineItem(String title) {
            this.title = title;
        }

        @Override
        public final boolean isSection() {
            return false;
        }

        @Override
        public final String getTitle() {
            return title;
        }
    }

    /**
     * Adapts entries to the ListView, using the section layout for headers and the item layout
     * with checkbox and star for baselines.
     */
    public final class ListAdapter extends BaseAdapter {
        public final Context context;

        public ListAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            return entries.size();
        }

        public Object getItem(int position) {
            return entries.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Each call inflates a new row instead of reusing convertView, and the click listeners
         * look the position up again from the clicked view.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            if (entries.get(position).isSection()) {
                convertView = inflater.inflate(R.layout.manage_section, parent, false);
                TextView titleView = convertView.findViewById(R.id.tvSectionTitle);
                titleView.setText(entries.get(position).getTitle());
                titleView.setTextColor(Color.parseColor("#ffff00"));
            } else {
                BaselineItem item = (BaselineItem)entries.get(position);
                convertView = inflater.inflate(R.layout.manage_item, parent, false);
                TextView titleView = convertView.findViewById(R.id.textView);
                titleView.setText(item.title);
                // For example model X with versionName 2.1 gives "X - V2.1"; with no info the
                // second line is blank.
                String info = item.info != null? item.info.model + " - V" +
                        item.info.versionName : "";
                titleView = convertView.findViewById(R.id.textView2);
                titleView.setText(info);
                CheckBox checkBox = convertView.findViewById(R.id.checkBox1);
                checkBox.setChecked(item.selected);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Looks up the row's position at click time instead of using the position
                        // captured when the row was built.
                        int position = listView.getPositionForView(v);
                        BaselineItem item = (BaselineItem) entries.get(position);
                        boolean selected = !item.selected;
                        // The cap counts distinct titles, so a favorite listed twice counts once.
                        // With ten already ticked, ticking another shows the toast and leaves it
                        // unticked, while unticking still works because selected is then false.
                        int totalSelected = countSelected();
                        if (selected && totalSelected >= 10) {
                            Toast.makeText(getActivity(), "Maximum of 10 can be selected.",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            item.selected = selected;
                        }
                        // Refreshes even when the tick was refused, so the checkbox the click
                        // already toggled is redrawn from item.selected.
                        adapter.notifyDataSetChanged();
                        updateTabTitle();
                    }
                });
                ImageView imageView = convertView.findViewById(R.id.favorite);
                imageView.setImageResource(item.favorite? R.drawable.star_on_icon :
                        R.drawable.star_off_icon);

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = listView.getPositionForView(v);
                        final BaselineItem item = (BaselineItem)entries.get(position);
                        // Unstarring removes only the copy inside the Favorites block, found by
                        // title between the Favorites header and the next header; the row under
                        // its own folder header stays.
                        if (item.favorite) {
                            boolean inSection = false;
                            Iterator<ListEntry> iterator = entries.iterator();
                            while (iterator.hasNext()) {
                                ListEntry listEntry = iterator.next();
                                if (listEntry.isSection()) {
                                    inSection = listEntry.getTitle().equals("Favorites");
                                } else if (inSection && listEntry.getTitle().equals(item.title)) {
                                    iterator.remove();
                                    break;
                                }
                            }
                        } else {
                            // Starring inserts the same object right after the Favorites header at
                            // index 0, so the newest favorite is listed first.
                            entries.add(1, item);
                        }
                        item.favorite = !item.favorite;
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Rows in display order, created in onCreateView and rebuilt in onResume; read by the adapter
     * and changed by every handler.
     */
    public ArrayList<ListEntry> entries;
    public ListView listView;
    public ListAdapter adapter;

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.manage_toolbar, menu);
    }

    public static final int NONE = 0;

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The event is consumed as soon as the dialog is shown; files are only deleted once
            // the user presses Yes.
            case  R.id.action_delete:
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Are you sure you want to delete the selected baseline(s)?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Collects each ticked item once, since a favorite's object appears twice
                        // in entries.
                        ArrayList<BaselineItem> items = new ArrayList<BaselineItem>();
                        for (ListEntry entry : entries) {
                            if (entry.isSection()) {
                                continue;
                            }
                            BaselineItem item = ((BaselineItem)entry);
                            if (item.selected && !items.contains(item))
                                items.add(item);
                        }
                        Iterator<BaselineItem> iterator = items.iterator();
                        while (iterator.hasNext()) {
                            BaselineItem item = iterator.next();
                            File file = new File(item.path);
                            // On failure a toast is shown, and the entry is still taken off the
                            // list below.
                            if (!file.delete())
                                Toast.makeText(getContext(), "Failed to delete baseline.",
                                        Toast.LENGTH_LONG).show();
                            // removeAll with a singleton drops every reference to the item, both
                            // the Favorites copy and the folder row, where remove would drop only
                            // the first.
                            entries.removeAll(Collections.singleton(item));
                        }
                        adapter.notifyDataSetChanged();
                        updateTabTitle();
                    }
                });
                // Cancel only dismisses the dialog and leaves the ticks as they were.
                CancelListener cancelListener = new CancelListener();
                builder.setNegativeButton("Cancel", cancelListener);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                return true;
            // Clears every tick, the favorites' shared objects included, and resets the tab label
            // to plain Manage.
            case R.id.action_check_none:
                for (ListEntry entry : entries) {
                    if (entry.isSection()) {
                        continue;
                    }
                    BaselineItem baselineItem = ((BaselineItem)entry);
                    baselineItem.selected = false;
                }
                adapter.notifyDataSetChanged();
                updateTabTitle();
                return true;
        }
        // Menu ids not listed above are left unhandled.
        return false;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        View view = inflater.inflate(R.layout.manage, container, false);


        // The parent fragment must be a BaselinesFragment or this cast throws; updateTabTitle
        // needs its tab host.
        tabHost = ((BaselinesFragment) getParentFragment()).tabHost;

        // entries is created here, before onResume fills it, so the adapter never reads a null
        // list.
        entries = new ArrayList<>();
        listView = view.findViewById(android.R.id.list);
        adapter = new ListAdapter(getContext());
        listView.setAdapter(adapter);

        return view;
    }

    /**
     * Returns a row for one baseline file, or null after a toast when parsing throws IOException;
     * every caller skips nulls.
     */
    public final BaselineItem loadBaseline(File file) {
        try {
            // The title is the name up to the last dot, so "office.ptm" becomes "office"; callers
            // pass only .ptm files, so a dot is always present.
            BaselineItem item = new BaselineItem(file.getName().substring(0,
                    file.getName().lastIndexOf('.')));
            item.path = file.getAbsolutePath();
            item.info = BaselineYamlParser.parseBaseline(file.getAbsolutePath());
            return item;
        } catch(IOException ex1) {
            Toast.makeText(getActivity(), "Failed to load: " + file.getName(), Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Writes the distinct selected count into the first tab's label: three ticks give "Manage(3)"
     * and none gives "Manage".
     */
    public final void updateTabTitle() {
        int count = countSelected();
        TabWidget tabWidget = tabHost.getTabWidget();
        View view = tabWidget.getChildAt(0);
        TextView title = view.findViewById(android.R.id.title);
        // Leaves the label unchanged when the tab view has no standard title text view.
        if (title != null) {
            title.setText(count > 0? "Manage(" + count + ")" : "Manage");
        }
    }

    /**
     * Stores the selected baselines in BaselinesFragment.extraBaselines and their file paths, as a JSON
     * string array, in the "ptm" preferences under "SelectedBaselines".
     */
    public final void saveSelection() {
        // The static map is emptied first so baselines unticked since the last save drop out of
        // it.
        BaselinesFragment.extraBaselines.clear();
        ArrayList<String> selections = new ArrayList<String>();
        for (ListEntry entry : entries) {
            if (entry.isSection()) {
                continue;
            }
            BaselineItem item = (BaselineItem)entry;
            // Paths are deduplicated because a favorite appears twice; the map is keyed by title,
            // so with two ticked files of one title the later one's info is kept.
            if (item.selected && !selections.contains(item.path)) {
                selections.add(item.path);
                BaselinesFragment.extraBaselines.put(item.title, item.info);
            }
        }
        String[] paths = selections.toArray(new String[selections.size()]);
        SharedPreferences sp = getActivity().getSharedPreferences("ptm",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Gson mapper = new Gson();
        editor.putString("SelectedBaselines", mapper.toJson(paths));
        // apply writes to disk in the background, while the in-memory preferences hold the new
        // value at once.
        editor.apply();
    }

    /**
     * Called by BaselinesFragment when another tab is chosen, so Compare sees the selection.
     */
    public final void onTabDeselected() {
        saveSelection();
    }

    /**
     * Counts ticked baselines by distinct title, so the Favorites copy of an item is not counted
     * again; two ticked files sharing a title also count as one.
     */
    public final int countSelected() {
        ArrayList<String> items = new ArrayList<>();
        for (ListEntry entry : entries) {
            if (entry.isSection()) {
                continue;
            }
            BaselineItem item = ((BaselineItem)entry);
            if (item.selected) {
                if (!items.contains(entry.getTitle())) {
                    items.add(entry.getTitle());
                }
            }
        }
        return items.size();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not called
        // for the toolbar.
        setHasOptionsMenu(true);
    }

    @Override
    public final void onPause() {
        super.onPause();
        ArrayList<String> items = new ArrayList<>();
        boolean inSection = false;
        for (ListEntry entry : entries) {
            if (entry.isSection()) {
                inSection = entry.getTitle().equals("Favorites");
            } else if (inSection) {
                if (((BaselineItem) entry).favorite)
                    items.add(entry.getTitle());
            }
        }
        String[] favorites = items.toArray(new String[items.size()]);
        SharedPreferences sp = getActivity().getSharedPreferences("ptm",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Gson mapper = new Gson();
        // Stored as a JSON string array, which onResume parses back.
        editor.putString("FavoriteBaselines", mapper.toJson(favorites));
        editor.apply();

        saveSelection();
    }

    @Override
    public final void onResume() {
        super.onResume();
        SharedPreferences prefs = getActivity().getSharedPreferences("ptm",
                Context.MODE_PRIVATE);
        String[] favorites = null, selections = null;
        Gson mapper = new Gson();
        String text = prefs.getString("FavoriteBaselines", "");
        // Skips an unset key, which yields the empty default, or a stored JSON null; otherwise
        // Gson parses a string array.
        if (!text.equals("null") && text.length() > 0) {
            favorites = mapper.fromJson(text, String[].class);
        }
        text = prefs.getString("SelectedBaselines", "");
        if (!text.equals("null") && text.length() > 0) {
            selections = mapper.fromJson(text, String[].class);
        }
        ArrayList<BaselineItem> items = new ArrayList<>();
        // Scans up to four folders: My Baselines and its Downloaded subfolder in internal storage,
        // then the same pair in external app storage when that is mounted, even read-only. Only
        // non-directory .ptm files are loaded.
        File folder = new File(getActivity().getFilesDir().getAbsolutePath() +
                "/My Baselines/");
        if (folder.exists()) {
            for (File file : folder.listFiles()) {
                if (!file.isDirectory() && file.toString().endsWith(".ptm")) {
                    BaselineItem item = loadBaseline(file);
                    if (item != null) {
                        item.local = true;
                        items.add(item);
                    }
                }
            }
        }
        // Downloaded is nested inside My Baselines, and rows loaded from it are marked not local.
        folder = new File(folder.getAbsolutePath() + "/Downloaded/");
        if (folder.exists()) {
            for (File file : folder.listFiles()) {
                if (!file.isDirectory() && file.toString().endsWith(".ptm")) {
                    BaselineItem item = loadBaseline(file);
                    if (item != null) {
                        item.local = false;
                        items.add(item);
                    }
                }
            }
        }
        String state = Environment.getExternalStorageState();
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        if (externalStorageAvailable) {
            folder = new File(getActivity().getExternalFilesDir(null).getAbsolutePath() +
                    "/My Baselines/");
            if (folder.exists()) {
                for (File file : folder.listFiles()) {
                    if (!file.isDirectory() && file.toString().endsWith(".ptm")) {
                        BaselineItem item = loadBaseline(file);
                        if (item != null) {
                            item.local = true;
                            items.add(item);
                        }
                    }
                }
            }
            folder = new File(folder.getAbsolutePath() + "/Downloaded/");
            if (folder.exists()) {
                for (File file : folder.listFiles()) {
                    if (!file.isDirectory() && file.toString().endsWith(".ptm")) {
                        BaselineItem item = loadBaseline(file);
                        if (item != null) {
                            item.local = false;
                            items.add(item);
                        }
                    }
                }
            }
        }

        // After this the layout is the Favorites header at 0, the My Baselines header, local
        // items, the Downloaded header, then downloaded items; favorites are inserted after index
        // 0 further down.
        entries.clear();
        entries.add(new SectionItem("Favorites"));
        entries.add(new SectionItem("My Baselines"));
        Iterator<BaselineItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            BaselineItem item = iterator.next();
            if (item.local)
                entries.add(item);
        }
        entries.add(new SectionItem("Downloaded"));
        iterator = items.iterator();
        while (iterator.hasNext()) {
            BaselineItem item = iterator.next();
            if (!item.local)
                entries.add(item);
        }
        // Selection is matched by path, so a file is ticked again only if it is still at the saved
        // path.
        if (selections != null) {
            for (ListEntry entry : entries) {
                if (entry.isSection()) {
                    continue;
                }
                BaselineItem item = ((BaselineItem)entry);
                for (int i = 0; i < selections.length; i++) {
                    if (selections[i].equals(item.path)) {
                        item.selected = true;
                    }
                }
            }
        }
        // Favorites are matched by title; each matching row is flagged and the same object is
        // inserted after the Favorites header in list order. Saved favorites ["b"] with rows a and
        // b give Favorites, b, My Baselines, a, b.
        if (favorites != null) {
            ArrayList<ListEntry> favList = new ArrayList<ListEntry>();
            for (ListEntry entry : entries) {
                if (entry.isSection()) {
                    continue;
                }
                for (int i = 0; i < favorites.length; i++) {
                    if (favorites[i].equals(entry.getTitle())) {
                        BaselineItem item = (BaselineItem) entry;
                        item.favorite = true;
                        favList.add(entry);
                    }
                }
            }
            entries.addAll(1, favList);
        }
        adapter.notifyDataSetChanged();
        updateTabTitle();
    }
}
