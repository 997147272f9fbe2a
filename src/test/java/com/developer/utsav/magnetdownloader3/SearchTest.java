/*
 * Drives the search screen end to end under Robolectric. Each case launches the app through
 * SplashActivity with chosen preferences, types a query, clicks search, waits for the
 * application's isLoading flag to drop and reads the result list back. Before each case, six
 * websites are inserted through the content provider. Their search links point at a local page
 * server whose per-path hit counts show which pages were fetched. Singletons and statics the app
 * keeps are released after each case, so the next case starts over.
 */
package com.developer.utsav.magnetdownloader3;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.developer.utsav.magnetdownloader3.database.AppDatabaseHelper;
import com.developer.utsav.magnetdownloader3.database.ProviderUris;
import com.developer.utsav.magnetdownloader3.helper.MyHelper;
import com.developer.utsav.magnetdownloader3.others.SplashActivity;
import com.developer.utsav.magnetdownloader3.search.SearchActivity;
import com.developer.utsav.magnetdownloader3.search.SearchResult;
import com.developer.utsav.magnetdownloader3.settings.AppSettings;
import com.developer.utsav.magnetdownloader3.settings.AppSettings.ReloadTask;
import com.developer.utsav.magnetdownloader3.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search screen's jobs, from SplashActivity on, against result pages of each layout type
 * served from 127.0.0.1. The pages and website rows are shared with SearchResultParserTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Table layout page with a header row and then two result rows, with size, seeds, leech and
     * date in cells 1 to 4. Only the first row carries magnet and torrent links, in cell 5. The
     * pager holds the current page in b and a link to /p2.
     */
    static final String L0 = "<table><tr><th>Name</th></tr><tr><td><a href='/d/1'>Zeta a</a></td><td>1 GB</td><td>5</td><td>2</td><td>2020</td>"
            + "<td><a href='magnet:?xt=z'>m</a><a href='/z.torrent'>t</a></td></tr><tr><td><a href='/d/2'>Delta b</a></td><td>2 GB</td><td>6</td><td>3</td><td>2021</td></tr>"
            + "</table><div class=p><b>1</b><a href='/p2'>2</a></div>";
    /**
     * A single div.r result, served to website 2 and to website 5, which is switched off.
     */
    static final String L1 = "<div class=r><span>Beta</span><span>700 MB<i>x</i></span><span>9</span><span>1</span><span>2022</span><a href='magnet:?xt=b'>m</a></div>";
    /**
     * List layout for the aggregator website: its only row links to /agg/a rather than carrying a
     * magnet.
     */
    static final String L2 = "<ul><li><a href='/agg/a'>Alpha</a><i>3 GB</i><i>8</i><i>2</i><i>2018</i></li></ul>";
    /**
     * Two-row layout. The first row holds the name, with a longer title attribute, and the magnet
     * link. The second row holds the detail link and the size, seeds, leech and date cells.
     */
    static final String L3 = "<table><tr><td><a title='Gamma full'>Gamma</a></td><td><a href='magnet:?xt=g'>m</a></td></tr>"
            + "<tr><td><a href='/d/g'>d</a></td><td>4 GB</td><td>7</td><td>0</td><td>2019</td></tr></table>";
    /**
     * Website 1's config. Row_start 1 skips the header row, both link columns point at cell 5, and
     * the pager is read through Next_page_selector and Next_page_index.
     */
    static final Object[] S1 = {"Row_start", 1, "Container_selector", "tbody", "Name_selector", "a", "Detail_link_selector", "a", "Torrent_link_column", 5,
            "Torrent_link_selector", "[href$=torrent]", "Magnet_link_column", 5, "Magnet_link_selector", "[href^=magnet]", "Next_page_selector", ".p b", "Next_page_index", 1};
    /**
     * Layout type 1 config, shared by websites 2, 5 and 6.
     */
    static final Object[] S2 = {"Layout_type", 1, "Container_selector", "div.r", "Torrent_link_column", 5, "Magnet_link_column", 5};
    /**
     * Aggregator config. The case expects Link_type 2 and this Extra_link_selector string to be
     * copied verbatim onto the result.
     */
    static final Object[] S3 = {"Layout_type", 2, "Link_type", 2, "Container_selector", "ul", "Extra_link_selector", "a$div.links a"};
    /**
     * Layout type 3 config for website 4. Torrent_link_column 9 lies past every cell of L3.
     */
    static final Object[] S4 = {"Layout_type", 3, "Container_selector", "tbody", "Name_selector", "a", "Title_selector", "a", "Detail_link_selector", "a",
            "Torrent_link_column", 9, "Magnet_link_column", 1, "Magnet_link_selector", "a"};

    /**
     * Cast so the cases can read application fields such as isLoading, searchSessions and
     * currentSearch.
     */
    final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    TestSupport.Pages pages;
    /**
     * Controller of the SearchActivity built by the latest start call; cases use it to drive
     * pause, stop and destroy.
     */
    ActivityController<SearchActivity> screen;

    /** A website's urls row (size, seeds, leech and date in columns 1 to 4 unless kv says otherwise) and its urls_user row. */
    static void site(int id, String link, int status, int order, int time, Object... kv) {
        ContentValues u = new ContentValues(), s = new ContentValues();
        // Defaults go in first and kv second, so a key in kv replaces its default. Every value is
        // stored as a string, so Size_column 1 becomes "1".
        Object[] all = new Object[]{"_id", id, "Website_name", "w" + id, "Search_link", link, "Size_column", 1, "Seeds_column", 2, "Leech_column", 3, "Date_column", 4};
        for (Object[] pairs : new Object[][]{all, kv}) {
            for (int i = 0; i < pairs.length; i += 2) u.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        // The urls_user row holds per-user state: the on/off Status, the Search_order and the
        // seeded Response_time.
        s.put("_id", id);
        s.put("Website_name", "w" + id);
        s.put("Status", status);
        s.put("Search_order", order);
        s.put("Response_time", time);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ProviderUris.UrlsTable.urlsUri, u);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ProviderUris.UrlsUserTable.urlsUserUri, s);
    }

    @Before
    public void setUp() throws Exception {
        // Each website's page sits at /sN/ubuntu, so the %s in its link is where the query goes.
        // /p2 is the second page linked from L0; it has one row, Eta c, and no pager.
        pages = new TestSupport.Pages().page("/s1/ubuntu", L0).page("/s2/ubuntu", L1).page("/s3/ubuntu", L2).page("/s4/ubuntu", L3).page("/s5/ubuntu", L1)
                .page("/p2", "<table><tr><th>Name</th></tr><tr><td><a href='/d/3'>Eta c</a></td></tr></table>");
        // Configs indexed by website id minus one.
        Object[][] kinds = {S1, S2, S3, S4, S2, S2};
        // Seeded response times. Sorted ascending they give websites 2, 4, 3, 1, 6, 5, the order
        // the magic order case relies on.
        int[] times = {40000, 10000, 30000, 20000, 60000, 50000};
        for (int id = 1; id <= 6; id++) {
            // Website 5 is switched off; website 6's page is missing (404).
            site(id, pages.url("/s" + id + "/%s"), id == 5 ? 0 : 1, id == 5 ? 0 : id, times[id - 1], kinds[id - 1]);
        }
    }

    @After
    public void tearDown() {
        // Stops the local page server.
        pages.close();
        AppDatabaseHelper.release();
        AppSettings.releaseInstance();
        // These statics outlive the activity, so they are set back here before the next case.
        SearchActivity.isNetworkAvailable = true;
        MyApplication.pendingTorrent = null;
    }

    /** Starts the app as the launcher does, with the given preferences (key, Boolean or Integer). */
    SearchActivity start(Object... prefs) {
        // Preferences arrive as pairs: a string resource id naming the key, then a Boolean or an
        // Integer; any other value type fails the cast.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (int i = 0; i < prefs.length; i += 2) {
            String key = app.getString((Integer) prefs[i]);
            if (prefs[i + 1] instanceof Boolean) editor.putBoolean(key, (Boolean) prefs[i + 1]);
            else editor.putInt(key, (Integer) prefs[i + 1]);
        }
        // commit writes synchronously, so the splash screen below already sees these values.
        editor.commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // SearchActivity is built from the intent the splash screen started, so it gets the same
        // extras and flags a real launch would.
        screen = Robolectric.buildActivity(SearchActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        // Runs a settings reload on the test thread before returning, so AppSettings holds the
        // committed preferences when the case searches.
        new ReloadTask(AppSettings.getInstance(), app).run();
        return screen.get();
    }

    List<String> search(SearchActivity activity, String query) throws Exception {
        ((TextView) activity.findViewById(R.id.query_field)).setText(query);
        activity.findViewById(R.id.search_button).performClick();
        // Results arrive asynchronously, so this polls until the application's loading flag is
        // cleared.
        TestSupport.waitFor(() -> !app.isLoading);
        return names(activity);
    }

    /**
     * Result names in adapter order, which is the order the list shows.
     */
    List<String> names(SearchActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.results_list)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(((SearchResult) adapter.getItem(i)).name);
        return names;
    }

    /**
     * Reads one integer column of a website's urls_user row; the query must match exactly that
     * row.
     */
    int userValue(String column, int id) {
        Cursor cursor = app.getContentResolver().query(ProviderUris.UrlsUserTable.urlsUserUri, new String[]{column}, "_id = ?", new String[]{"" + id}, null);
        return Integer.parseInt(MyHelper.cursorToList(cursor).get(0));
    }

    @Test
    public void searchListsRowsOfEveryLayoutFromWebsitesSwitchedOn() throws Exception {
        SearchActivity activity = start();
        // Rows follow website order: website 1 gives two rows and websites 2, 3 and 4 give one
        // each. Website 5 is off and website 6 gets a 404, so neither adds rows.
        assertEquals(Arrays.asList("Zeta a", "Delta b", "Beta", "Alpha", "Gamma"), search(activity, "ubuntu"));
        // Position 3 is Alpha, from the aggregator website 3.
        SearchResult aggregated = (SearchResult) ((ListView) activity.findViewById(R.id.results_list)).getAdapter().getItem(3);
        assertEquals(3, aggregated.websiteId);
        assertEquals(2, aggregated.linkType);
        // The relative /agg/a comes back resolved against the local server's base.
        assertEquals(pages.url("/agg/a"), aggregated.aggregatorLink);
        assertEquals("a$div.links a", aggregated.aggregatorSelectors);
        // Website 5 is never requested because its Status is 0.
        assertNull(pages.hits.get("/s5/ubuntu"));
        // One session per website switched on (1, 2, 3, 4 and 6), including the one whose page
        // fails.
        assertEquals(5, app.searchSessions.size());
        assertSame(app.searchSessions.get(0), app.currentSearch);
    }

    @Test
    public void aSecondTapWhileSearchingAddsNoRows() throws Exception {
        SearchActivity activity = start();
        ((TextView) activity.findViewById(R.id.query_field)).setText("ubuntu");
        // This click starts the search; the click inside search() then lands while it is loading.
        activity.findViewById(R.id.search_button).performClick();
        assertEquals(Arrays.asList("Zeta a", "Delta b", "Beta", "Alpha", "Gamma"), search(activity, "ubuntu"));
        assertEquals("5 results", ((TextView) activity.findViewById(R.id.status_text)).getText().toString());
        // Website 1's page served only once shows the second tap started no new fetch.
        assertEquals(1, (int) pages.hits.get("/s1/ubuntu"));
    }

    @Test
    public void moreResultsFetchesTheNextPageWithTheSameConfig() throws Exception {
        SearchActivity activity = start();
        search(activity, "ubuntu");
        View more = activity.findViewById(R.id.more_button);
        // Visible because website 1's page has a pager.
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        TestSupport.waitFor(() -> !app.isLoading);
        assertEquals(Arrays.asList("Zeta a", "Delta b", "Beta", "Alpha", "Gamma", "Eta c"), names(activity));
        // Only website 1 has a next page, so website 2 is not fetched again. The new row is
        // appended after the first page's results.
        assertEquals(1, (int) pages.hits.get("/s2/ubuntu"));
        // /p2 has no pager, so nothing further can be loaded.
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void searchStoresResponseTimesWorkingColorsAndHistory() throws Exception {
        search(start(), "ubuntu");
        // Response times are written after the results. The case polls until websites 1 and 6,
        // seeded at 40000 and 50000, hold times measured against the local server.
        TestSupport.waitFor(() -> userValue("Response_time", 1) < 10000 && userValue("Response_time", 6) < 10000);
        // Website 5 was not searched, so its seeded time stays.
        assertEquals(60000, userValue("Response_time", 5));
        // A page that loaded and a page that returned 404 leave different Working_color values.
        assertEquals(0xFF388E3C, userValue("Working_color", 1));
        assertEquals(0xFFD32F2F, userValue("Working_color", 6));
        assertEquals(Arrays.asList("ubuntu"), MyHelper.cursorToList(app.getContentResolver().query(ProviderUris.HistoryUserTable.historyUserUri, new String[]{"Query"}, null, null, null)));
    }

    @Test
    public void sortTorrentsPerCardAndNotificationShapeTheSearch() throws Exception {
        SearchActivity activity = start(R.string.pref_sort, true, R.string.pref_torrents_per_card, 1, R.string.pref_search_notification, true);
        // Rows are sorted by name. With one torrent per card, website 1 contributes only Zeta a,
        // which leaves four rows.
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma", "Zeta a"), search(activity, "ubuntu"));
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The notification text counts the rows shown, 4, and names the query.
        assertEquals("4 results for ubuntu", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void magicOrderSearchesFastestWebsitesFirst() throws Exception {
        // Magic order follows seeded Response_time ascending: website 2 (10000), 4 (20000), 3
        // (30000), 1 (40000), then 6 (50000), which adds no rows.
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha", "Zeta a", "Delta b"), search(start(R.string.pref_magic_order, true), "ubuntu"));
    }

    @Test
    public void offlineSearchShowsToastAndFetchesNothing() throws Exception {
        // With no active network the search stops before any request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(search(start(), "ubuntu").isEmpty());
        assertEquals(app.getString(R.string.error_no_network_available), ShadowToast.getTextOfLatestToast());
        // No path of the page server was requested at all.
        assertTrue(pages.hits.isEmpty());
    }

    @Test
    public void tappingALinkType0RowOpensTheDownloadDialog() throws Exception {
        SearchActivity activity = start();
        search(activity, "ubuntu");
        ((ListView) activity.findViewById(R.id.results_list)).performItemClick(null, 0, 0);
        // Row 0 is Zeta a from website 1, whose config sets no Link_type. Its dialog opens
        // asynchronously, so the case waits for it.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Zeta a", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
    }

    @Test
    public void resourcesAreReleasedOnlyWhenTheScreenFinishesForGood() {
        start();
        // With restarting set, destroying the finished screen leaves searchSessions in place, and
        // the flag reads false afterwards.
        app.restarting = true;
        screen.get().finish();
        screen.pause().stop().destroy();
        assertNotNull(app.searchSessions);
        assertFalse(app.restarting);
        // A plain finish and destroy releases searchSessions and torrentNames.
        start().finish();
        screen.pause().stop().destroy();
        assertNull(app.searchSessions);
        assertNull(app.torrentNames);
    }

    @Test
    public void aSecondLaunchAfterBackOpensSettingsWithItsAd() {
        // Backing out and destroying the first screen, then starting again, is the second launch
        // this case is about.
        start().onBackPressed();
        screen.pause().stop().destroy();
        start().findViewById(R.id.settings_button).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(screen.get()).getNextStartedActivity()).setup().get();
        // The settings screen's ad container holds, at index 2, the same ad view instance as the
        // application's secondaryController.
        assertSame(app.secondaryController.adView, ((ViewGroup) settings.findViewById(R.id.my_ad_container)).getChildAt(2));
    }

    @Test
    public void queryFieldSuggestsCustomSearchesThenHistoryAndSettingsOpens() throws Exception {
        ContentValues custom = new ContentValues();
        custom.put("Name", "debian");
        // Inserted before start, so the custom search is already stored when the screen opens.
        app.getContentResolver().insert(ProviderUris.CustomSearchUserTable.customSearchUserUri, custom);
        SearchActivity activity = start();
        search(activity, "ubuntu");
        // Suggestions are read after a pause and resume; by then they list the custom search first
        // and the history query second.
        screen.pause().resume();
        ListAdapter suggestions = ((AutoCompleteTextView) activity.findViewById(R.id.query_field)).getAdapter();
        assertEquals(Arrays.asList("debian", "ubuntu"), Arrays.asList(suggestions.getItem(0), suggestions.getItem(1)));
        activity.findViewById(R.id.settings_button).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
