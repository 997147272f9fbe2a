/*
 * Runs a torrent search across every enabled website and shows the combined rows in one list. The
 * search button reads the enabled website rows into SearchConfig objects and stores them in
 * myApplication.searchSessions. It then starts a thread that fetches each page through fetchPage,
 * parses it and hands the rows to showRows on the UI thread. The "more" button reuses those same
 * config objects, whose paging state the parser kept, to fetch each website's following page.
 * myApplication.isLoading is set on the main thread before a thread starts and cleared only in
 * showRows. A connectivity receiver keeps the static isNetworkAvailable flag current for the
 * internet check.
 */
package com.developer.utsav.magnetdownloader3.search;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.developer.utsav.magnetdownloader3.BaseActivity;
import com.developer.utsav.magnetdownloader3.MyApplication;
import com.developer.utsav.magnetdownloader3.MyApplication.TorrentDownloadDialogAdapter;
import com.developer.utsav.magnetdownloader3.R;
import com.developer.utsav.magnetdownloader3.database.ProviderUris;
import com.developer.utsav.magnetdownloader3.helper.Logger;
import com.developer.utsav.magnetdownloader3.helper.MyHelper;
import com.developer.utsav.magnetdownloader3.helper.events.ResponseTimeEvent;
import com.developer.utsav.magnetdownloader3.settings.AppSettings;
import com.developer.utsav.magnetdownloader3.settings.SettingsActivity;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen: searches every website that is switched on, lists the rows that
 * SearchResultParser reads from their result pages, and hands a tapped row to
 * MyApplication.startDownload.
 */
public class SearchActivity extends BaseActivity {

    // Kept current from the connectivity service while a search screen is open.
    public static volatile boolean isNetworkAvailable = true;

    // Working_color of a website after a search: rows found, page read without rows, page failed.
    static final int COLOR_WORKING = 0xFF388E3C;
    static final int COLOR_EMPTY = 0xFFF57C00;
    static final int COLOR_FAILED = 0xFFD32F2F;

    private AutoCompleteTextView queryField;
    private TextView statusText;
    private Button moreButton;
    private ResultAdapter resultAdapter;
    private TorrentDownloadDialogAdapter dialogAdapter;
    // Website names by _id, for the rows' details.
    private final Map<Integer, String> websiteNames = new HashMap<>();

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts while
     * this screen exists.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetworkState(context);
        }
    };

    /**
     * A null active network counts as unavailable. The method is static so any context can refresh
     * the shared flag.
     */
    public static void updateNetworkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        isNetworkAvailable = info != null && info.isConnected();
    }

    /**
     * progress(true) makes the spinner indeterminate; build() returns the dialog without showing
     * it, so the caller shows and dismisses it.
     */
    public static MaterialDialog createProgressDialog(Context context) {
        return new MaterialDialog.Builder(context)
                .progress(true)
                .content(context.getString(R.string.progress_fetching_links))
                .build();
    }

    /**
     * Fetches link with the connection-timeout setting; HTTP errors come back as the status code,
     * a connection failure throws. The page goes through a proxy when the universal proxy is always
     * on, when the website requires one, or on the retry after a failure: the website's own
     * "host:port:type" proxy, else the universal one.
     */
    public static Connection.Response fetchPage(int websiteId, int requireProxy, String link, String proxy, boolean alreadyTriedWithProxy) throws IOException {
        AppSettings settings = AppSettings.getInstance();
        // The setting is in seconds and Jsoup takes milliseconds: the default 15 becomes 15000.
        // ignoreHttpErrors turns a 404 into a Response with status 404 instead of an exception,
        // which is what fetchAll checks.
        Connection connection = Jsoup.connect(link)
                .timeout(settings.getConnectionTimeout() * 1000)
                .ignoreHttpErrors(true);
        if (settings.isProxyAlwaysOn() || requireProxy == 1 || alreadyTriedWithProxy) {
            // A non-empty per-website proxy wins over the universal one. If neither is set, the
            // connection goes direct even though a proxy was asked for.
            String proxyDetails = proxy != null && proxy.length() > 0 ? proxy : settings.getProxy();
            if (proxyDetails != null && proxyDetails.length() > 0) {
                // The value is split as host, port, type: "proxyhost:1080:SOCKS" gives a SOCKS
                // proxy to proxyhost on port 1080, and any third part other than SOCKS gives an
                // HTTP proxy.
                String[] parts = proxyDetails.split(":");
                Proxy.Type type = "SOCKS".equals(parts[2]) ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
                connection.proxy(new Proxy(type, new InetSocketAddress(parts[0], Integer.parseInt(parts[1]))));
            }
        }
        Logger.log(Logger.LogLevel.DEBUG, "Fetching page of website " + websiteId + ": " + link);
        // execute blocks until the page arrives or the timeout passes, which is why fetchAll runs
        // on the threads started by search and loadMore.
        return connection.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Toolbar toolbar = findViewById(R.id.my_tool_bar_search);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.app_name);
        }
        queryField = findViewById(R.id.query_field);
        statusText = findViewById(R.id.status_text);
        moreButton = findViewById(R.id.more_button);
        ListView resultsList = findViewById(R.id.results_list);
        resultAdapter = new ResultAdapter(this);
        resultsList.setAdapter(resultAdapter);
        // Created once per screen and released in onDestroy.
        dialogAdapter = new TorrentDownloadDialogAdapter(myApplication.menuItems, false);
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row object itself is passed on, so its linkType and the link fields that
                // fetchAll filled decide how startDownload reaches the links.
                MyApplication.startDownload(resultAdapter.getItem(position), SearchActivity.this, dialogAdapter);
            }
        });
        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming makes a whitespace-only query empty, and search then rejects it.
                search(queryField.getText().toString().trim());
            }
        });
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadMore();
            }
        });
        findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SearchActivity.this, SettingsActivity.class));
            }
        });
        // CONNECTIVITY_ACTION fires on each network change and refreshes the flag.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the state directly on each resume instead of waiting for the next broadcast.
        updateNetworkState(this);
        // Rebuilt on every resume, so custom names added or deleted on the settings screen appear
        // in the dropdown on return.
        loadSuggestions();
    }

    /**
     * The custom search names, then the search history, newest first.
     */
    private void loadSuggestions() {
        List<String> suggestions = new ArrayList<>();
        if (myApplication.torrentNames != null) {
            suggestions.addAll(myApplication.torrentNames);
        }
        // Appended after the custom names and skipped when already present. For example, custom
        // [A, B] and history [B, C] give [A, B, C].
        for (String query : MyHelper.cursorToList(getContentResolver().query(ProviderUris.HistoryUserTable.historyUserUri, new String[]{"Query"}, null, null, "_id DESC"))) {
            if (!suggestions.contains(query)) {
                suggestions.add(query);
            }
        }
        queryField.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, suggestions));
    }

    /**
     * Searches each website switched on, in the user's order (or fastest first with the magic
     * order), on a background thread.
     */
    final void search(final String query) {
        // A search or "more results" still running would add its rows after this one cleared them.
        if (query.length() == 0 || myApplication.isLoading) {
            return;
        }
        final AppSettings settings = AppSettings.getInstance();
        // Only applies when the check-internet setting is on. Otherwise an offline search goes
        // ahead and each website ends as failed.
        if (settings.isCheckInternetOn() && !isNetworkAvailable) {
            MyHelper.showToast(this, R.string.error_no_network_available);
            return;
        }
        final ArrayList<SearchConfig> configs = new ArrayList<>();
        websiteNames.clear();
        // Only urls_user rows with Status 1 are read. Magic order sorts by the stored
        // Response_time, which fetchAll refreshes after every first search, so the websites that
        // were fastest last time are fetched first.
        Cursor cursor = getContentResolver().query(ProviderUris.urlsMergeUri, new String[]{"urls.*", "urls_user.Require_proxy", "urls_user.Proxy"},
                "urls_user.Status = 1", null, settings.isMagicOrder() ? "urls_user.Response_time ASC" : "urls_user.Search_order ASC");
        try {
            // Encoded once and then put into every website's Search_link.
            String encodedQuery = Uri.encode(query);
            while (cursor != null && cursor.moveToNext()) {
                SearchConfig config = new SearchConfig(cursor, encodedQuery);
                configs.add(config);
                websiteNames.put(config.websiteId, config.name);
            }
        } finally {
            // The finally block closes the cursor even when a SearchConfig constructor throws on a
            // missing column.
            if (cursor != null) cursor.close();
        }
        // Replaces the previous search's configs, so their paging state is dropped and "more" only
        // follows this search.
        myApplication.searchSessions.clear();
        myApplication.searchSessions.addAll(configs);
        // Stays null when no website is switched on. The thread then returns an empty list and the
        // count shows 0.
        myApplication.currentSearch = configs.isEmpty() ? null : configs.get(0);
        resultAdapter.clear();
        statusText.setText(R.string.search_running);
        moreButton.setVisibility(View.GONE);
        // Cleared only in showRows, once this thread's rows reach the UI thread.
        myApplication.isLoading = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every website is fetched in turn on this single thread, so the search takes the
                // sum of their times.
                final ArrayList<SearchResult> rows = fetchAll(configs, settings, true);
                if (settings.isSearchHistoryOn()) {
                    ContentValues history = new ContentValues();
                    history.put("Query", query);
                    // Inserted on every search, repeats included; loadSuggestions removes the
                    // duplicates when it builds the dropdown.
                    getContentResolver().insert(ProviderUris.HistoryUserTable.historyUserUri, history);
                }
                if (settings.isSearchNotificationOn()) {
                    MyHelper.showNotification(SearchActivity.this, getString(R.string.search_done_notification_title),
                            getString(R.string.search_done_notification_text, rows.size(), query));
                }
                // showRows posts to the UI thread, because views cannot be touched from here.
                showRows(rows);
            }
        }).start();
    }

    /**
     * The next page of every website that has one, parsed with the same config.
     */
    final void loadMore() {
        final ArrayList<SearchConfig> configs = new ArrayList<>();
        // These are the same config objects that search stored. Only websites whose last page left
        // a next page are kept, and currentLink is advanced first so the parser reads the new
        // page.
        for (SearchConfig config : myApplication.searchSessions) {
            if (config.nextPageLink != null) {
                config.currentLink = config.nextPageLink;
                configs.add(config);
            }
        }
        // Stays hidden until showRows checks whether any website still has another page.
        moreButton.setVisibility(View.GONE);
        myApplication.isLoading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // firstPage is false here, so response times and colours from later pages are
                // never stored.
                showRows(fetchAll(configs, AppSettings.getInstance(), false));
            }
        }).start();
    }

    /**
     * Fetches and parses each config's currentLink. A first search also stores each website's
     * response time (through MyApplication.saveResponseTime) and working colour.
     */
    private ArrayList<SearchResult> fetchAll(List<SearchConfig> configs, AppSettings settings, boolean firstPage) {
        ArrayList<SearchResult> all = new ArrayList<>();
        ResponseTimeEvent responseTimes = new ResponseTimeEvent();
        List<ContentValues> colors = new ArrayList<>();
        for (SearchConfig config : configs) {
            // The timer covers both fetch and parse, and failures too. A website that times out
            // with the 15-second default records about 15000 ms and drops back in magic order.
            long start = System.currentTimeMillis();
            ArrayList<SearchResult> rows = new ArrayList<>();
            // Stays FAILED unless a 200 or 201 page was parsed.
            int color = COLOR_FAILED;
            try {
                Connection.Response page = fetchPage(config.websiteId, config.requireProxy, config.currentLink, config.proxy, false);
                // Any other status, such as 503, ends paging for this website. Its colour stays
                // FAILED and it gets no rows.
                if (page.statusCode() == 200 || page.statusCode() == 201) {
                    StringBuilder builder = new StringBuilder();
                    SearchResultParser.parse(false, myApplication, page.parse(), config, rows, builder);
                    Logger.log(Logger.LogLevel.INFO, config.name + builder);
                    color = rows.isEmpty() ? COLOR_EMPTY : COLOR_WORKING;
                } else {
                    config.nextPageLink = null;
                }
            } catch (Exception e) {
                // An exception from the fetch or the parse also ends this website's paging, and
                // the loop moves on to the next website.
                config.nextPageLink = null;
                MyHelper.logException(e, "Error searching " + config);
            }
            ContentValues time = new ContentValues();
            time.put("_id", config.websiteId);
            time.put("Response_time", System.currentTimeMillis() - start);
            responseTimes.values.add(time);
            ContentValues working = new ContentValues();
            // The colour row is keyed by website name, while the time row is keyed by _id.
            working.put("Website_name", config.name);
            working.put("Working_color", color);
            colors.add(working);

            int count = 0;
            for (SearchResult row : rows) {
                // Caps the rows taken from each website per page. With the default 2, count goes 0
                // and 1, both rows are kept, and the third row breaks out; a setting of 0 keeps
                // none.
                if (count++ >= settings.getTorrentsPerCard()) break;
                row.websiteId = config.websiteId;
                row.linkType = config.linkType;
                if (config.layoutType == 2) {
                    // Copied so that startDownload finds the aggregator page in the fields that
                    // linkType 2 reads.
                    row.aggregatorLink = row.fingerPrint;
                    row.aggregatorSelectors = row.userComment;
                }
                all.add(row);
            }
        }
        if (firstPage) {
            EventBus.getDefault().post(responseTimes);
            // A single bulk write stores every website's colour, and the website status screen
            // shows these colours.
            getContentResolver().bulkInsert(ProviderUris.workingColorUri, colors.toArray(new ContentValues[0]));
        }
        if (settings.isSortByName()) {
            // Sorting covers only this batch, so rows from "more" are sorted among themselves and
            // appended after the earlier ones. Without sorting, rows stay grouped by website in
            // config order.
            Collections.sort(all, new Comparator<SearchResult>() {
                @Override
                public int compare(SearchResult first, SearchResult second) {
                    return first.name.compareToIgnoreCase(second.name);
                }
            });
        }
        return all;
    }

    private void showRows(final ArrayList<SearchResult> rows) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cleared before the isFinishing return so a closed screen never leaves the shared
                // flag set, which would block later searches.
                myApplication.isLoading = false;
                if (isFinishing()) return;
                resultAdapter.addAll(rows);
                statusText.setText(getString(R.string.search_result_count, resultAdapter.getCount()));
                boolean hasMore = false;
                for (SearchConfig config : myApplication.searchSessions) {
                    // A single website with a next page is enough to show the button.
                    hasMore |= config.nextPageLink != null;
                }
                moreButton.setVisibility(hasMore ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(networkReceiver);
        // Paired with the adapter created in onCreate.
        dialogAdapter.release();
        // The theme change restarts the app without releasing what the new screens share.
        if (isFinishing()) {
            if (myApplication.restarting) {
                // The restarting flag is consumed here, so the next real finish releases the
                // shared resources again.
                myApplication.restarting = false;
            } else {
                myApplication.releaseResources();
            }
        }
        super.onDestroy();
    }

    private final class ResultAdapter extends ArrayAdapter<SearchResult> {

        ResultAdapter(Context context) {
            super(context, R.layout.search_result_item, new ArrayList<SearchResult>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflates only when there is no recycled view to reuse.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_result_item, parent, false);
            }
            // websiteNames is rebuilt by search at the same moment the list is cleared, so every
            // shown row's websiteId has a name.
            SearchResult row = getItem(position);
            ((TextView) convertView.findViewById(R.id.result_name)).setText(row.name);
            ((TextView) convertView.findViewById(R.id.result_details)).setText(getString(R.string.search_result_details,
                    row.size, row.seeds, row.leech, row.date, websiteNames.get(row.websiteId)));
            return convertView;
        }
    }
}
