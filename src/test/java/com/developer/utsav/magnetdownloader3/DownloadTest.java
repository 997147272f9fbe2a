package com.developer.utsav.magnetdownloader3;

import android.app.Dialog;
import android.content.*;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.developer.utsav.magnetdownloader3.database.AppDatabaseHelper;
import com.developer.utsav.magnetdownloader3.database.ProviderUris;
import com.developer.utsav.magnetdownloader3.helper.MyHelper;
import com.developer.utsav.magnetdownloader3.helper.events.DownloadDialogEvent;
import com.developer.utsav.magnetdownloader3.search.SearchActivity;
import com.developer.utsav.magnetdownloader3.search.SearchResult;
import com.developer.utsav.magnetdownloader3.settings.AppSettings;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The download flow, from MyApplication.startDownload on the search screen and from the bus. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    static final String MAG = "magnet:?xt=urn:btih:abc";
    /**
     * The torrent href is relative; the assertions expect it to come back resolved against the
     * page, as pages.url("/f.torrent").
     */
    static final String DETAIL = "<a id=m href='" + MAG + "'>m</a><a id=t href='/f.torrent'>t</a>";
    MyApplication app;
    SearchActivity act;
    MyApplication.TorrentDownloadDialogAdapter ad;
    TestSupport.Pages pages, proxy;

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // A fresh list is loaded each time because the adapter built below is backed by it.
        app.menuItems = new ArrayList<>();
        MyApplication.loadMenuItems(app.menuItems, app);
        act = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ad = new MyApplication.TorrentDownloadDialogAdapter(app.menuItems, false);
        insert(ProviderUris.UrlsUserTable.urlsUserUri, "_id", 1, "Website_name", "W", "Host", "127.0.0.1");
        insert(ProviderUris.DownloadTable.downloadUri, "Host", "127.0.0.1", "Magnet", "#m", "Torrent", "#t");
        // Makes http and market VIEW intents resolvable; magnet stays unresolvable until
        // dialogRows registers a handler for it.
        browser("http", "market");
        pages = new TestSupport.Pages().page("/d", DETAIL);
    }

    @After
    public void tearDown() {
        pages.close();
        if (proxy != null) proxy.close();
        AppDatabaseHelper.release();
        AppSettings.releaseInstance();
        MyApplication.pendingTorrent = null;
        SearchActivity.isNetworkAvailable = true;
    }

    void insert(Uri uri, Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], String.valueOf(kv[i + 1]));
        app.getContentResolver().insert(uri, v);
    }

    String col(Uri uri, String expr) {
        List<String> l = MyHelper.cursorToList(app.getContentResolver().query(uri, new String[]{expr}, null, null, null));
        return l.isEmpty() ? null : l.get(0);
    }

    void browser(String... schemes) throws Exception {
        // The package is taken from the first scheme, so each call registers a separate activity.
        ComponentName cn = new ComponentName("b." + schemes[0], "b.B");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String s : schemes) filter.addDataScheme(s);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
    }

    SearchResult result(int type) {
        // The tests use linkType 1 with a detail page or torrent link, 2 with an aggregator list,
        // and 0 with links already set.
        SearchResult s = new SearchResult("N", "T", "1 GB", "1", "2", "d");
        s.linkType = type;
        s.websiteId = 1;
        return s;
    }

    // The newest shown dialog that lists rows, once it is another than prev.
    MaterialDialog dialog(Dialog prev) throws Exception {
        // The dialog must differ from prev, be showing, and have a list view. Without these checks
        // the wait could return the dialog from an earlier open or one that has no rows.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != prev && ShadowDialog.getLatestDialog().isShowing()
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    MaterialDialog open(SearchResult s) throws Exception {
        // prev is read before the call so the wait cannot settle on a dialog that is already on
        // screen.
        Dialog prev = ShadowDialog.getLatestDialog();
        MyApplication.startDownload(s, act, ad);
        return dialog(prev);
    }

    void row(MaterialDialog d, int i) {
        ListView lv = d.getListView();
        // The row view comes from the adapter and is clicked the way ListView would click it.
        // Idling the main looper then runs any work the click posted before the caller asserts.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void pick(MaterialDialog d, String key) {
        // Clicks every row whose item's string equals key; if nothing matches, nothing is clicked.
        for (int i = 0; i < d.getListView().getCount(); i++)
            if (key.equals(String.valueOf(d.getListView().getAdapter().getItem(i)))) row(d, i);
    }

    String label(MaterialDialog d, int i) {
        return ((TextView) ad.getView(i, null, d.getListView()).findViewById(R.id.menuTitleTextView)).getText().toString();
    }

    // Waits, since the fetch thread may start it after its toast.
    Intent next() throws Exception {
        Intent[] i = {null};
        // getNextStartedActivity removes the intent from the queue, so the one-slot array keeps
        // what the lambda popped.
        TestSupport.waitFor(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
        return i[0];
    }

    void toast(int res) throws Exception {
        // String.valueOf turns a missing toast into "null", so the wait keeps polling until the
        // expected text appears.
        TestSupport.waitFor(() -> app.getString(res).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    // The universal proxy on 127.0.0.1 with the fallback on; the direct request for /d fails.
    void useProxy(boolean serves) throws Exception {
        // A second server acts as the proxy. With serves false it has no /d page, so both routes
        // fail.
        proxy = new TestSupport.Pages();
        if (serves) proxy.page("/d", DETAIL);
        pages.status("/d", 500);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.sp_universal_proxy_key), "127.0.0.1:" + Uri.parse(proxy.url("/")).getPort() + ":HTTP")
                .putBoolean(app.getString(R.string.pref_use_proxy), true).commit();
        app.updatePreferences();
        // The wait covers the case where updatePreferences applies the setting after it returns.
        TestSupport.waitFor(() -> AppSettings.getInstance().isProxyFallbackEnabled());
    }

    @Test
    public void routesKnownLinksAndOffline() throws Exception {
        SearchResult s = result(1);
        s.torrentLink = "http://x.example/t.torrent";
        MaterialDialog d = open(s);
        // While the dialog is open, the adapter holds this exact result as its item.
        assertSame(s, ad.item);
        assertEquals("Open torrent file", label(d, 1));
        // While offline, type 1 and type 2 both give the no-network toast and open no new dialog.
        // The toast is reset in between so the second wait sees a new toast.
        SearchActivity.isNetworkAvailable = false;
        MyApplication.startDownload(result(1), act, ad);
        toast(R.string.error_no_network_available);
        ShadowToast.reset();
        MyApplication.startDownload(result(2), act, ad);
        toast(R.string.error_no_network_available);
        assertSame(d, ShadowDialog.getLatestDialog());
    }

    @Test
    public void detailPageGivesLinksOnDialog() throws Exception {
        SearchResult s = result(1);
        s.detailLink = pages.url("/d");
        MaterialDialog d = open(s);
        assertEquals("N", d.getTitleView().getText().toString());
        // Fetching the detail page fills in the magnet and an absolute torrent link and shows five
        // rows. pendingTorrent is null again once the dialog is up.
        assertEquals(MAG, s.magnetLink);
        assertEquals(pages.url("/f.torrent"), s.torrentLink);
        assertEquals(5, d.getListView().getCount());
        assertNull(MyApplication.pendingTorrent);
    }

    @Test
    public void aggregatorListFetchesDirectKeysAndOpensLinks() throws Exception {
        // A's link points to the host that has the download row and B's to another host; the
        // expected keys are "A-direct" and "B-link".
        pages.page("/a", "<div class=r><b>A</b><a href='" + pages.url("/d") + "'>x</a></div>"
                + "<div class=r><b>B</b><a href='http://other.example/f'>x</a></div>");
        SearchResult s = result(2);
        s.aggregatorLink = pages.url("/a");
        s.aggregatorSelectors = "x$div.r$b$a";
        MaterialDialog list = open(s);
        assertEquals(new HashSet<>(Arrays.asList("A-direct", "B-link")), s.aggregatorLinks.keySet());
        pick(list, "A-direct");
        // Picking A opens the download dialog on the shared adapter with the magnet read from /d,
        // and detailLink left null.
        MaterialDialog d = dialog(list);
        assertSame(ad, d.getListView().getAdapter());
        assertEquals(MAG, s.magnetLink);
        assertNull(s.detailLink);
        // Reopening the same result shows the list again without another fetch, so /a is hit only
        // once in total.
        pick(open(s), "B-link");
        assertEquals("http://other.example/f", next().getDataString());
        assertEquals(1, (int) pages.hits.get("/a"));
    }

    @Test
    public void failedPageRetriedThroughProxyStoresIt() throws Exception {
        useProxy(true);
        SearchResult s = result(1);
        s.detailLink = pages.url("/d");
        open(s);
        assertEquals(MAG, s.magnetLink);
        // The proxy details are stored on the urls_user row after the magnet is found, so the test
        // waits for them.
        TestSupport.waitFor(() -> "1".equals(col(ProviderUris.UrlsUserTable.urlsUserUri, "Require_proxy")));
        assertEquals(AppSettings.getInstance().getProxy(), col(ProviderUris.UrlsUserTable.urlsUserUri, "Proxy"));
    }

    @Test
    public void failureAfterOneRetryShowsErrorAndOpensPage() throws Exception {
        useProxy(false);
        SearchResult s = result(1);
        s.detailLink = pages.url("/d");
        MyApplication.startDownload(s, act, ad);
        toast(R.string.general_error);
        // After the error toast the detail page is opened in the browser. Each server is hit
        // exactly once, so there is only one retry, and Require_proxy stays 0.
        assertEquals(s.detailLink, next().getDataString());
        assertEquals(1, (int) proxy.hits.get("/d"));
        assertEquals(1, (int) pages.hits.get("/d"));
        TestSupport.waitFor(() -> MyApplication.pendingTorrent == null);
        assertEquals("0", col(ProviderUris.UrlsUserTable.urlsUserUri, "Require_proxy"));
    }

    @Test
    public void dialogRows() throws Exception {
        SearchResult s = result(0);
        s.magnetLink = MAG;
        s.detailLink = "http://x.example/p";
        MaterialDialog d = open(s);
        assertEquals("Copy magnet link", label(d, 1));
        // With no magnet handler installed, row 0 sends the user to a market search. The dialog
        // closes and the adapter is cleared, leaving no item and no rows.
        row(d, 0);
        assertEquals("market://search?q=Torrent downloader", next().getDataString());
        assertFalse(d.isShowing());
        assertNull(ad.item);
        assertEquals(0, ad.getCount());
        // Once magnet intents resolve, row 0 opens the magnet itself.
        browser("magnet");
        row(open(s), 0);
        assertEquals(MAG, next().getDataString());
        row(open(s), 1);
        toast(R.string.download_dialog_link_copied);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(MAG, cm.getPrimaryClip().getItemAt(0).getText().toString());
        row(open(s), 2);
        assertEquals(s.detailLink, next().getDataString());
        row(open(s), 3);
        // The share row starts a chooser, and the shared text in its EXTRA_INTENT contains the
        // magnet.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(MAG));
        row(open(s), 4);
        toast(R.string.torrent_saved);
        // The save row writes the name, magnet and detail link into one torrents_user row.
        assertEquals("N " + MAG + " " + s.detailLink, col(ProviderUris.TorrentsUserTable.torrentsUserUri, "Name||' '||Magnet||' '||Link"));
        s.torrentLink = "http://x.example/t.torrent";
        // With a torrent link also set, row 1 opens that link instead of copying the magnet.
        row(open(s), 1);
        assertEquals(s.torrentLink, next().getDataString());
        // Without a magnet, row 0 hands the torrent link, typed, to an app that takes torrents.
        s.magnetLink = null;
        IntentFilter torrent = new IntentFilter(Intent.ACTION_VIEW);
        torrent.addCategory(Intent.CATEGORY_DEFAULT);
        torrent.addDataScheme("http");
        torrent.addDataType("application/x-bittorrent");
        ComponentName client = new ComponentName("t.app", "t.T");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(client);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(client, torrent);
        row(open(s), 0);
        assertEquals("application/x-bittorrent", next().getType());
    }

    @Test
    public void busHandlersLogFailuresAndUnhandledEvents() throws Exception {
        // A null result makes the handler throw NullPointerException, which the bus's exception
        // handler logs. A Double has no subscriber and is logged as such. Idling the main looper
        // lets main-thread subscribers run first.
        EventBus.getDefault().post(new DownloadDialogEvent(null, act, ad));
        EventBus.getDefault().post(1.5);
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder logs = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MagnetDownloader")) logs.append(item.msg).append(item.throwable);
        assertTrue(logs.toString(), logs.toString().contains("Subscriber UncaughtExceptionHandler: Exception caught")
                && logs.toString().contains("NullPointerException"));
        assertTrue(logs.toString(), logs.toString().contains("NoSubscriber EventHandler: Event caught  # Event(toString) #1.5"));
    }
}
