/*
 * Builds one of four settings lists in code and keeps it in step with the database. load reads
 * rows through the content resolver into the adapter and into parallel keys, states and colors
 * lists, all indexed by list position. A tap writes its change through the resolver and then calls
 * load, so the list always shows the stored state. Custom-search changes also update
 * MyApplication.torrentNames so the search screen's suggestions follow. fragCode comes from the
 * arguments and must be 1 to 4, because it also indexes the subtitle array.
 */
package com.developer.utsav.magnetdownloader3.settings;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.developer.utsav.magnetdownloader3.MyApplication;
import com.developer.utsav.magnetdownloader3.R;
import com.developer.utsav.magnetdownloader3.database.ProviderUris;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings' sub-screens, by fragCode: 1 search order (a tap moves a website up), 2 custom
 * searches (a field adds a name, a tap deletes one), 3 proxy per website (a tap turns it on or off,
 * with the universal proxy), 4 website status (a tap switches a website on or off for searches).
 */
public final class CustomFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String ARG_FRAG_CODE = "fragCode";

    private int fragCode;
    private ArrayAdapter<String> adapter;
    // One entry per list row: the website's _id (codes 1, 3, 4) or the saved name (code 2).
    private final List<Object> keys = new ArrayList<>();
    private final List<Integer> states = new ArrayList<>();
    private final List<Integer> colors = new ArrayList<>();

    public static CustomFragment newInstance(int fragCode) {
        // The code goes into the arguments so it survives when the system re-creates the fragment.
        CustomFragment fragment = new CustomFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_FRAG_CODE, fragCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before load, which branches on it.
        fragCode = getArguments().getInt(ARG_FRAG_CODE);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        if (fragCode == 2) {
            final EditText nameField = new EditText(getActivity());
            nameField.setHint(R.string.custom_search_hint);
            nameField.setSingleLine();
            layout.addView(nameField);
            Button addButton = new Button(getActivity());
            addButton.setText(R.string.custom_search_add);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addCustomSearch(nameField.getText().toString().trim());
                    nameField.setText("");
                }
            });
            layout.addView(addButton);
        }
        ListView listView = new ListView(getActivity());
        listView.setId(android.R.id.list);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                // The website status screen shows each website in the colour its last search left.
                int color = position < colors.size() ? colors.get(position) : 0;
                // Zero keeps the default text colour. Only code 4 stores non-zero colours, and
                // code 2 stores none, so the size check yields 0.
                if (color != 0) {
                    row.setTextColor(color);
                }
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        layout.addView(listView);
        ((SettingsActivity) getActivity()).actionBar.setSubtitle(getResources().getStringArray(R.array.settings_sub_screen_titles)[fragCode - 1]);
        // Called after the adapter exists, because load fills it.
        load();
        return layout;
    }

    private void load() {
        ContentResolver resolver = getActivity().getContentResolver();
        // All three lists are cleared together so positions keep lining up with the adapter rows.
        keys.clear();
        states.clear();
        colors.clear();
        List<String> rows = new ArrayList<>();
        if (fragCode == 2) {
            // Sorted by name, case-insensitive.
            Cursor cursor = resolver.query(ProviderUris.CustomSearchUserTable.customSearchUserUri, new String[]{"Name"}, null, null, "Name COLLATE NOCASE ASC");
            while (cursor != null && cursor.moveToNext()) {
                keys.add(cursor.getString(0));
                rows.add(cursor.getString(0));
            }
            if (cursor != null) cursor.close();
        } else {
            // Code 3 shows Require_proxy and code 4 shows Status. Code 1 also reads Status, but
            // only the name is shown.
            String stateColumn = fragCode == 3 ? "Require_proxy" : "Status";
            // Search_order ascending matches the order searches use without magic order.
            Cursor cursor = resolver.query(ProviderUris.UrlsUserTable.urlsUserUri, new String[]{"_id", "Website_name", stateColumn, "Working_color"}, null, null, "Search_order ASC");
            while (cursor != null && cursor.moveToNext()) {
                keys.add(cursor.getInt(0));
                states.add(cursor.getInt(2));
                colors.add(fragCode == 4 ? cursor.getInt(3) : 0);
                // Code 1 rows must be the bare name, because its tap handler writes those strings
                // back as Website_name.
                rows.add(fragCode == 1 ? cursor.getString(1) : getString(cursor.getInt(2) == 1 ? R.string.custom_row_on : R.string.custom_row_off, cursor.getString(1)));
            }
            if (cursor != null) cursor.close();
        }
        adapter.clear();
        adapter.addAll(rows);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContentResolver resolver = getActivity().getContentResolver();
        switch (fragCode) {
            case 1: {
                // The top row has nowhere to move.
                if (position == 0) return;
                // Swap with the row above, then store every website's place.
                List<String> names = new ArrayList<>();
                for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.getItem(i));
                // With [A, B, C], tapping position 2 removes C and puts it at 1, giving [A, C, B],
                // stored as Search_order 1, 2 and 3.
                names.add(position - 1, names.remove(position));
                ContentValues[] values = new ContentValues[names.size()];
                for (int i = 0; i < names.size(); i++) {
                    values[i] = new ContentValues();
                    // Websites are matched by name, not _id.
                    values[i].put("Website_name", names.get(i));
                    values[i].put("Search_order", i + 1);
                }
                resolver.bulkInsert(ProviderUris.searchOrderUri, values);
                break;
            }
            case 2: {
                String name = (String) keys.get(position);
                // Deletes every stored row with that name.
                resolver.delete(ProviderUris.CustomSearchUserTable.customSearchUserUri, "Name = ?", new String[]{name});
                List<String> names = ((MyApplication) getActivity().getApplication()).torrentNames;
                // Keeps the in-memory suggestion names in step with the table.
                if (names != null) names.remove(name);
                break;
            }
            default: {
                // Any stored state other than 1 counts as off, so the tap turns the website on.
                boolean turnOn = states.get(position) != 1;
                ContentValues values = new ContentValues();
                if (fragCode == 3) {
                    values.put("Require_proxy", turnOn ? 1 : 0);
                    // Copies the universal proxy as it is at tap time; a later change to the
                    // universal proxy is not copied. Turning off stores null.
                    values.put("Proxy", turnOn ? PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.sp_universal_proxy_key), null) : null);
                } else {
                    values.put("Status", turnOn ? 1 : 0);
                }
                // Matched by the website's _id, taken from keys at the tapped position.
                resolver.update(ProviderUris.UrlsUserTable.urlsUserUri, values, "_id = ?", new String[]{String.valueOf(keys.get(position))});
                break;
            }
        }
        // Reread after every change so the rows, states and colours reflect what was stored.
        load();
    }

    private void addCustomSearch(String name) {
        // Empty names are ignored; the click handler has already trimmed the text.
        if (name.length() == 0) return;
        ContentValues values = new ContentValues();
        values.put("Name", name);
        getActivity().getContentResolver().insert(ProviderUris.CustomSearchUserTable.customSearchUserUri, values);
        List<String> names = ((MyApplication) getActivity().getApplication()).torrentNames;
        // The table insert happens regardless, but the in-memory list only gains the name if it is
        // absent.
        if (names != null && !names.contains(name)) names.add(name);
        load();
    }
}
