/*
 * Acts as the app-wide hub: it sets the locale and crash handling, installs the default EventBus
 * and registers itself so its subscriber methods handle events posted from anywhere in the app. A
 * download starts in startDownload, which records the chosen result in the static pendingTorrent
 * and posts either a DownloadDialogEvent, when links are already known, or a FetchLinkEvent.
 * fetchTorrentDetails handles the fetch event on a background thread: it scrapes the detail or
 * aggregator page, retrying once through a proxy, then posts a DownloadDialogEvent or falls back
 * to opening the page in a browser. prepareDownloadDialog shows a dialog on the main thread only
 * for the result still held in pendingTorrent, either the download menu of
 * TorrentDownloadDialogAdapter or a list of aggregator links that can loop back into another
 * fetch. The class also holds shared lists, billing controllers and the billing manager that
 * releaseResources tears down, plus background loaders of name lists.
 */
package com.developer.utsav.magnetdownloader3;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.developer.utsav.magnetdownloader3.billing.BillingManager;
import com.developer.utsav.magnetdownloader3.billing.BillingManager.BillingUpdateListener;
import com.developer.utsav.magnetdownloader3.billing.BillingManager.ConsumeFinishedListener;
import com.developer.utsav.magnetdownloader3.billing.BillingManager.ConsumeRequest;
import com.developer.utsav.magnetdownloader3.database.AppDatabaseHelper;
import com.developer.utsav.magnetdownloader3.database.ProviderUris;
import com.developer.utsav.magnetdownloader3.helper.LocaleHelper;
import com.developer.utsav.magnetdownloader3.helper.Logger;
import com.developer.utsav.magnetdownloader3.helper.Logger.LogLevel;
import com.developer.utsav.magnetdownloader3.helper.MyHelper;
import com.developer.utsav.magnetdownloader3.helper.controllers.BillingCallback;
import com.developer.utsav.magnetdownloader3.helper.controllers.BillingHelper;
import com.developer.utsav.magnetdownloader3.helper.controllers.PurchaseHelper;
import com.developer.utsav.magnetdownloader3.helper.events.DownloadDialogEvent;
import com.developer.utsav.magnetdownloader3.helper.events.FetchLinkEvent;
import com.developer.utsav.magnetdownloader3.helper.events.ProxyUpdateEvent;
import com.developer.utsav.magnetdownloader3.helper.events.ResponseTimeEvent;
import com.developer.utsav.magnetdownloader3.helper.events.TorrentListEvent;
import com.developer.utsav.magnetdownloader3.others.TorrentInfo;
import com.developer.utsav.magnetdownloader3.search.SearchActivity;
import com.developer.utsav.magnetdownloader3.search.SearchConfig;
import com.developer.utsav.magnetdownloader3.search.SearchResult;
import com.developer.utsav.magnetdownloader3.settings.AppSettings;
import com.developer.utsav.magnetdownloader3.settings.AppSettings.ReloadTask;
import com.mikepenz.iconics.Iconics;
import com.squareup.leakcanary.RefWatcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.acra.ACRA;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusBuilder;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Connection;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MyApplication extends Application implements BillingUpdateListener {

    /**
     * Filled in attachBaseContext from the shared preference before any activity exists; static so
     * it can be read without a reference to the application.
     */
    public static boolean useDefaultLanguage = false;
    // default theme style resource
    public static int themeResId = R.style.AppTheme;
    /**
     * Set first thing in releaseResources; the name-loading tasks check it in onPostExecute and
     * drop their results instead of appending to lists that are being torn down.
     */
    public static boolean isShuttingDown = false;
    public static String firstRunKey = "isFirstRun";
    /**
     * The one search result whose download is in progress; startDownload sets it,
     * prepareDownloadDialog only acts when an event carries this same instance (reference
     * comparison), and failures or a shown dialog reset it to null, so a newer tap makes events
     * for an older result be ignored.
     */
    public static SearchResult pendingTorrent;
    public AppDatabaseHelper databaseHelper;
    /**
     * On shutdown these are either handed to listeners through torrentListEvent (when
     * replayPending is set) or cleared.
     */
    public ArrayList<SearchResult> queuedTorrents;
    public TorrentListEvent torrentListEvent;
    public boolean pendingFlag;
    public SearchConfig currentSearch;
    public boolean replayPending = false;
    public ArrayList<SearchConfig> searchSessions;
    public final int stateIdle = 0;
    public final int stateActive = 1;
    public final int stateDone = 2;
    public ArrayList<String> torrentNames;
    public ArrayList<String> websiteNames;
    public ArrayList<ListItem> themeItems;
    public List<NamedValue> menuItems;
    public boolean isLoading = false;
    public int counterC;
    public int counterB;
    public boolean flagD;
    public boolean wasChecked = false;
    /**
     * The four controllers are all notified in onGlobalNotification and released in
     * releaseResources, so all must be non-null before either runs.
     */
    public BillingCallback secondaryController;
    public BillingHelper primaryController;
    public PurchaseHelper quaternaryController;
    /**
     * Its scheduledTokens set is shared with onPurchasesUpdated to keep a purchase token from
     * being consumed twice.
     */
    public BillingManager billingManager;
    public PurchaseHelper tertiaryController;
    /**
     * Set to RefWatcher.DISABLED in onCreate, the no-op watcher, so watch calls made through it do
     * nothing.
     */
    public RefWatcher leakWatcher;
    // The theme's primary colour, set by BaseActivity.loadCurrentColor.
    public int currentColor;
    // Set before the theme change restarts the app, so the search screen keeps the resources.
    public boolean restarting = false;

    /**
     * Returns false at once for null or blank input (e.g. "   " trims to length 0); otherwise
     * returns true only when some activity can handle the VIEW intent and it was started.
     */
    public static boolean openUrl(String url, Context context) {
        boolean isSuccess = false;
        if (url == null || url.trim().length() <= 0) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The new-task flag is needed because callers may pass a non-activity context, such as the
        // application, which cannot start an activity in an existing task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checking for a handler first avoids ActivityNotFoundException when no installed app can
        // view the URI.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
            isSuccess = true;
        }
        return isSuccess;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The preference is read from the raw base context because the application context is not
        // attached until super.attachBaseContext runs; the wrapped context returned by
        // LocaleHelper.wrap becomes the application's base.
        useDefaultLanguage = PreferenceManager.getDefaultSharedPreferences(base).getBoolean(base.getString(R.string.pref_use_default_language), false);
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // ACRA sends reports from a separate process that also runs onCreate; skipping setup there
        // keeps the crash handler and EventBus out of that process.
        if (!ACRA.isACRASenderServiceProcess()) {
            Logger.log(LogLevel.DEBUG, "Application Created: leakcanary install & init. Default Eventbus & Asyncexecutor");

            leakWatcher = RefWatcher.DISABLED;

            // The previous handler is captured before replacing it so every uncaught exception is
            // still passed on to it after the notification step.
            final Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public final void uncaughtException(Thread t, Throwable e) {

                    // Only crashes on the main looper's thread raise the notification;
                    // background-thread crashes go straight to the previous handler.
                    boolean isMainThread = (t == getMainLooper().getThread());

                    if (isMainThread) {
                        Context context = getApplicationContext();
                        MyHelper.showNotification(context, getString(R.string.main_thread_crash_notification_title), getString(R.string.main_thread_crash_notification_text));
                    }

                    //Hand the exception on to the previously installed handler
                    defaultExceptionHandler.uncaughtException(t, e);
                }
            });


            //Configure and install the default EventBus
            EventBusBuilder builder = EventBus.builder();

            // With these settings EventBus logs and posts NoSubscriberEvent and
            // SubscriberExceptionEvent instead of throwing, which is why the two handlers below
            // exist; throwSubscriberException(false) keeps a failing subscriber from raising in
            // the poster.
            builder.logNoSubscriberMessages(true);
            builder.sendNoSubscriberEvent(true);
            builder.logSubscriberExceptions(true);
            builder.sendSubscriberExceptionEvent(true);
            builder.throwSubscriberException(false);

            // Must run before the first EventBus.getDefault() call, since EventBus throws if a
            // default instance is already in place.
            builder.installDefaultEventBus();
            // From here on this instance receives the MAIN and ASYNC events declared by its
            // @Subscribe methods.
            EventBus.getDefault().register(this);
        }
    }


    /**
     * event.throwable must be non-null, since getLocalizedMessage is called on it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)

    public void eventBusSubscriberExceptionHandler(SubscriberExceptionEvent event) {

        // Message, causing event and subscriber are joined with " $ " in the order the log text
        // names them.
        MyHelper.logException(event.throwable, "Default EventBus Subscriber UncaughtExceptionHandler: Exception caught  # ExceptionMessage $ CausingEvent $ Subscriber # " + event.throwable.getLocalizedMessage() + " $ " + event.causingEvent + " $ " + event.causingSubscriber);

    }

    /**
     * Reached because sendNoSubscriberEvent(true) turns every unhandled post into a
     * NoSubscriberEvent; it is logged with a null throwable.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventBusNoSubscriberEventHandler(NoSubscriberEvent event) {
        // event.originalEvent must be non-null, since toString is called on it.
        MyHelper.logException(null, " Default EventBus NoSubscriber EventHandler: Event caught  # Event(toString) #" + event.originalEvent.toString());
    }

    /**
     * ASYNC keeps the content provider write off the main thread; fetchTorrentDetails posts this
     * event when a fetch only succeeded after switching to the proxy.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)

    public void updateRequireProxy(ProxyUpdateEvent proxyUpdateEvent) {

        Logger.log(LogLevel.DEBUG, "Updating require proxy of website host-" + proxyUpdateEvent);

        ContentValues contentValue = new ContentValues();
        // Marks the website as needing a proxy and stores the proxy currently configured;
        // fetchTorrentDetails reads exactly these two columns by _id on its next run for that
        // website.
        contentValue.put("Require_proxy", 1);
        contentValue.put("Proxy", AppSettings.getInstance().getProxy());
        // The row is matched by _id equal to the event's websiteId.
        getContentResolver().update(ProviderUris.userProxyUri, contentValue, "_id = ?", new String[]{String.valueOf(proxyUpdateEvent.websiteId)});

    }

    //Fetch Link for particular search result

    public static void startDownload(SearchResult key, Context context, TorrentDownloadDialogAdapter dialogAdapter) {
        // The cast requires callers to pass a BaseActivity; the switch on linkType decides whether
        // links can be shown now or must be fetched first.
        BaseActivity activityContext = (BaseActivity) context;


        // 0 means links are already known; 1 means a detail page that must be scraped unless a
        // magnet or torrent link is already present; 2 means an aggregator page whose link list is
        // reused once filled; any other type does nothing. pendingTorrent is set before each post
        // because prepareDownloadDialog compares against it.
        switch (key.linkType) {

            case 0:
                pendingTorrent = key;
                EventBus.getDefault().post(new DownloadDialogEvent(pendingTorrent, context, dialogAdapter));
                break;

            case 1:

                // A result fetched earlier keeps its links, so tapping it again shows the dialog
                // without network access.
                if (key.magnetLink != null || key.torrentLink != null) {
                    pendingTorrent = key;
                    EventBus.getDefault().post(new DownloadDialogEvent(pendingTorrent, context, dialogAdapter));
                } else if (!SearchActivity.isNetworkAvailable) {
                    MyHelper.showToast(activityContext, R.string.error_no_network_available);
                } else {
                    // The FetchLinkEvent runs in fetchTorrentDetails on a background thread, which
                    // dismisses the progress dialog passed with it on every exit.
                    pendingTorrent = key;
                    MaterialDialog progress = SearchActivity.createProgressDialog(context);
                    EventBus.getDefault().post(new FetchLinkEvent(progress, pendingTorrent, context, dialogAdapter));
                    // The dialog is registered with the activity and shown only while the activity
                    // is not finishing.
                    if (!activityContext.isFinishing()) {
                        activityContext.registerDialog(progress);
                        progress.show();
                    }
                }
                break;


            case 2:
                // A non-empty aggregatorLinks map from an earlier fetch is reused, showing the
                // link list without fetching again.
                if (key.aggregatorLinks != null && key.aggregatorLinks.size() > 0) {
                    pendingTorrent = key;
                    EventBus.getDefault().post(new DownloadDialogEvent(pendingTorrent, context, dialogAdapter));
                    break;
                }

                if (!SearchActivity.isNetworkAvailable) {
                    MyHelper.showToast(activityContext, R.string.error_no_network_available);
                    break;
                } else {
                    pendingTorrent = key;
                    MaterialDialog progress2 = SearchActivity.createProgressDialog(context);
                    EventBus.getDefault().post(new FetchLinkEvent(progress2, pendingTorrent, context, dialogAdapter));
                    if (!activityContext.isFinishing()) {
                        activityContext.registerDialog(progress2);
                        progress2.show();
                    }
                    break;
                }

            default:
                break;


        }

    }

    /**
     * Runs on an EventBus background thread: it reads the website's proxy settings, picks the page
     * to fetch, downloads it with at most one proxy retry, then either builds the aggregator link
     * map or extracts magnet and torrent links by host selectors, and finally posts a
     * DownloadDialogEvent or falls back to opening the page.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)

    public void fetchTorrentDetails(final FetchLinkEvent event) {
        final SearchResult searchResult = event.searchResult;
        Logger.log(LogLevel.DEBUG, "Fetching torrent download links-" + searchResult.toString());
        // Captured once before the loop; a detail link means a page scraped with host selectors,
        // otherwise the aggregator link is parsed with aggregatorSelectors. Later code may null
        // detailLink, but this flag keeps the first value.
        final boolean isTransformNeeded = searchResult.detailLink != null;
        final TorrentDownloadDialogAdapter dialogAdapter = event.adapter;

        // The context is held weakly; if the activity is gone the progress dialog is dismissed and
        // pendingTorrent cleared so no dialog appears later.
        Context currentContext = event.contextRef.get();
        if (currentContext == null) {
            event.progressDialog.dismiss();
            pendingTorrent = null;
            Logger.log(LogLevel.ERROR, "Error: context lost");
            return;
        }
        final BaseActivity activityContext = (BaseActivity) currentContext;
        String websiteProxyRequired = null;
        int flagRequireProxy = 0;
        Cursor cursor = null;
        try {
            // Any failure, including a null cursor or no row for this websiteId, leaves the fetch
            // without a proxy (flag 0, proxy null).
            cursor = getContentResolver().query(ProviderUris.UrlsUserTable.urlsUserUri, new String[]{"Require_proxy", "Proxy"}, "_id = ?"
                    , new String[]{String.valueOf(searchResult.websiteId)}, null);
            cursor.moveToFirst();
            flagRequireProxy = cursor.getInt(0);
            websiteProxyRequired = cursor.getString(1);

        } catch (Exception ex) {

            flagRequireProxy = 0;
            websiteProxyRequired = null;

        } finally {
            if (cursor != null) cursor.close();
        }
        // The variable is reused for the download-selector cursor; that second cursor stays open
        // through the loop because columns 1 and 2 are read after parsing, and every exit path
        // closes it.
        cursor = null;
        String fetchLink = null;
        String host = null;
        String topLevelDownloadSelector = null;
        //With a detail link, the download selectors are looked up by the link's host
        if (isTransformNeeded) {
            try {
                fetchLink = searchResult.detailLink;

                host = Uri.parse(fetchLink).getHost();
                cursor = getContentResolver().query(ProviderUris.DownloadTable.downloadUri, new String[]{"Require_proxy", "Magnet", "Torrent"}, "Host LIKE ?"
                        , new String[]{new StringBuilder("%").append(host).append("%").toString()}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // For aggregator results the detail link points to another site than
                    // websiteId, so the proxy flag comes from that host's download row and the
                    // proxy string from the user row with exactly that Host; other link types keep
                    // the website's settings.
                    if (searchResult.linkType == 2) {
                        //Require proxy setting of the host the link points to
                        flagRequireProxy = cursor.getInt(0);
                        if (flagRequireProxy == 1) {
                            try {
                                Cursor cursorProxy = getContentResolver().query(ProviderUris.UrlsUserTable.urlsUserUri, new String[]{"Proxy"}, "Host = ?"
                                        , new String[]{host}, null);
                                if (cursorProxy != null) {
                                    if (cursorProxy.moveToFirst())
                                        websiteProxyRequired = cursorProxy.getString(0);
                                    cursorProxy.close();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                } else {
                    // No selector row for the host means the page cannot be scraped, so the user
                    // gets an error toast and the page in a browser instead.
                    event.progressDialog.dismiss();
                    MyHelper.showToast(activityContext, R.string.general_error);
                    openUrl(fetchLink, activityContext);
                    if (cursor != null) cursor.close();
                    pendingTorrent = null;
                    Logger.log(LogLevel.ERROR, "Error: getting download selector");
                    return;
                }

            } catch (Exception ex) {
                // Any failure while looking up selectors ends the same way: toast, open the page,
                // clear pendingTorrent.
                ex.printStackTrace();
                Logger.log(LogLevel.WARN, "Ignored Exception message:-" + ex.getLocalizedMessage());
                event.progressDialog.dismiss();
                MyHelper.showToast(activityContext, R.string.general_error);
                openUrl(fetchLink, activityContext);
                if (cursor != null) cursor.close();
                pendingTorrent = null;
                return;
            }

        } else {
            // Without a detail link the aggregator page is fetched and parsed in the aggregator
            // branch below.
            fetchLink = searchResult.aggregatorLink;
        }


        // The host is recomputed from the link actually fetched, for the selector log messages.
        host = Uri.parse(fetchLink).getHost();
        // False on the first attempt; set true once to retry through the proxy, and passed to
        // fetchPage so that attempt uses it.
        boolean isAlreadyTriedWithProxy = false;


        // Each pass makes one fetch; it ends by return on success or when the activity finishes,
        // by break on failure, and continues only once for the proxy retry.
        while (true) {
            // Checked on every pass so a retry stops silently once the user leaves the screen.
            if (activityContext.isFinishing()) {
                if (cursor != null) cursor.close();
                Logger.log(LogLevel.INFO, "Closing fetch: activity finishing");
                return;
            }


            Connection.Response document = null;
            try {
                document = SearchActivity.fetchPage(searchResult.websiteId, flagRequireProxy, fetchLink, websiteProxyRequired, isAlreadyTriedWithProxy);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.log(LogLevel.ERROR, "Error fetching torrent download link(connecting)Torrentholder: " + event.toString() + " & Require proxy-" + flagRequireProxy + " & Fetch link-" + fetchLink);
                event.progressDialog.dismiss();
                //Avoid multiple dialog box, by disabling subsequent indirect flow
                if (searchResult.aggregatorLink != null) {
                    searchResult.detailLink = null;
                }
                if (cursor != null) cursor.close();

                //Show the no-network error only when offline
                if (!SearchActivity.isNetworkAvailable) {
                    MyHelper.showToast(activityContext, R.string.error_no_network_available);
                } else {
                    break;
                }
                return;

            }


            // Only 200 and 201 count as success; any other status or a null response goes to the
            // else branch, which may retry through the proxy.
            if (document != null && (document.statusCode() == 200 || document.statusCode() == 201)) {


                if (activityContext.isFinishing()) {
                    if (cursor != null) cursor.close();
                    return;
                }

                Document doc = null;
                try {
                    // A body that cannot be parsed also gets one proxy retry, when proxy fallback
                    // is enabled and the proxy is not set to always on.
                    doc = document.parse();
                } catch (Exception e) {
                    if (!isAlreadyTriedWithProxy && AppSettings.getInstance().isProxyFallbackEnabled() && !AppSettings.getInstance().isProxyAlwaysOn()) {
                        isAlreadyTriedWithProxy = true;
                        continue;
                    }

                    e.printStackTrace();
                    Logger.log(LogLevel.ERROR, "Error fetching torrent download link(connected+response ok)Torrentholder: " + event.toString() + " & Require proxy-" + flagRequireProxy + " & Fetch link-" + fetchLink);

                    event.progressDialog.dismiss();
                    //Avoid multiple dialog box, by disabling subsequent indirect flow
                    if (searchResult.aggregatorLink != null) {
                        searchResult.detailLink = null;
                    }
                    if (cursor != null) cursor.close();
                    break;

                }

                // Aggregator branch: the page lists download rows that become title-to-link
                // entries shown as a list by prepareDownloadDialog.
                if (!isTransformNeeded) {
                    // The map is created or emptied so entries from an earlier fetch of this
                    // result do not remain.
                    if (searchResult.aggregatorLinks == null) {
                        searchResult.aggregatorLinks = new HashMap<>();
                    } else {
                        searchResult.aggregatorLinks.clear();
                    }

                    try {
                        //Selectors separated by '$': [1] download rows, [2] title, [3] link
                        String[] aggregatorComponents = searchResult.aggregatorSelectors.split("\\$");
                        // For example "x$tr$td.name$a" gives rows "tr", title "td.name" and link
                        // "a"; part 0 is not used here, and fewer than four parts throw into the
                        // outer catch.
                        topLevelDownloadSelector = aggregatorComponents[1];
                        String aggregatorDownlinkTitleSelector = aggregatorComponents[2];
                        String aggregatorDownlinkHrefSelector = aggregatorComponents[3];

                        String directSuffix = getString(R.string.aggregator_suffix_direct);
                        String linkSuffix = getString(R.string.aggregator_suffix_link);

                        int indexToStartLooking = 0;
                        // For website 45 the first matched row is skipped and reading starts at
                        // index 1.
                        switch (searchResult.websiteId) {
                            case 45:
                                indexToStartLooking = 1;
                                break;
                        }

                        // A row without a title or link element counts as an error and is skipped;
                        // the third such row stops the loop, keeping entries already collected,
                        // e.g. rows 1, 2 and 3 failing after row 0 succeeded leaves one entry.
                        int errorCounter = 0;
                        Elements downloads = doc.select(topLevelDownloadSelector);

                        for (int i = indexToStartLooking; i < downloads.size(); i++) {
                            try {
                                Element downLink = downloads.get(i);
                                String downLinkTitle = downLink.select(aggregatorDownlinkTitleSelector).get(0).text();
                                String downLinkHref = downLink.select(aggregatorDownlinkHrefSelector).get(0).attr("href");
                                int count = 0;
                                // Counts download-table rows whose Host contains the link's host;
                                // a nonzero count means selectors exist for that site.
                                Cursor cursor2 = getContentResolver().query(ProviderUris.DownloadTable.downloadUri, new String[]{"count(*)"}, "Host LIKE ?"
                                        , new String[]{"%" + Uri.parse(downLinkHref).getHost() + "%"}, null);
                                if (cursor2 != null && cursor2.moveToFirst()) {
                                    count = cursor2.getInt(0);
                                    cursor2.close();
                                }
                                //Links to known hosts can be parsed further
                                String mappedKey = count != 0 ? new StringBuilder(downLinkTitle).append("-").append(directSuffix).toString() : new StringBuilder(downLinkTitle).append("-").append(linkSuffix).toString();
                                // For a title "Mirror" on a known host the key is "Mirror-" plus
                                // the direct suffix, which prepareDownloadDialog recognizes to
                                // fetch that page again; other links get the link suffix and open
                                // directly. Keys that repeat keep the last link.
                                searchResult.aggregatorLinks.put(mappedKey, downLinkHref);
                            } catch (Exception e) {
                                errorCounter++;
                                if (errorCounter == 3) {
                                    break;
                                }
                                continue;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.log(LogLevel.ERROR, "Error fetching torrent(aggregator) download link(connected+responseok+parsed)Torrentholder: " + event.toString() + " & Require proxy-" + flagRequireProxy + " & Fetch link-" + fetchLink);

                        // The map is non-null here since it was set before the try; if some
                        // entries were collected they are still shown, and only an empty map leads
                        // to the fallback.
                        if (searchResult.aggregatorLinks.size() <= 0) {
                            event.progressDialog.dismiss();
                            break;
                        }
                    }

                    event.progressDialog.dismiss();
                    // detailLink is null and aggregatorLink set on this path, so
                    // prepareDownloadDialog takes its list branch.
                    EventBus.getDefault().post(new DownloadDialogEvent(searchResult, currentContext, dialogAdapter));

                    // Success only after the proxy retry marks the website as needing a proxy
                    // through updateRequireProxy.
                    if (isAlreadyTriedWithProxy)
                        EventBus.getDefault().post(new ProxyUpdateEvent(searchResult.websiteId));
                    return;
                }

                String magnetLink = null;
                String magnetSelector = null;
                String torrentLink = null;
                String torrentSelector = null;


                try {
                    // Column 1 holds the magnet selector; the raw href is taken. Failure is logged
                    // and ignored so a missing magnet does not block the torrent link.
                    magnetSelector = cursor.getString(1);
                    if (magnetSelector != null && magnetSelector.length() > 0) {
                        magnetLink = doc.select(magnetSelector).get(0).attr("href");
                    }

                } catch (Exception e) {
                    //ignore and download
                    MyHelper.logException(e, "Error fetching Indirect download links(magnet) #Host & Selector #Host-" + host + " & Selector-" + magnetSelector);

                }

                try {
                    torrentSelector = cursor.getString(2);
                    if (torrentSelector != null && torrentSelector.length() > 0) {
                        // absUrl resolves a relative href against the page's URL, giving a full
                        // torrent file address.
                        torrentLink = doc.select(torrentSelector).get(0).absUrl("href");
                    }

                } catch (Exception e) {
                    //ignore and download
                    MyHelper.logException(e, "Error fetching Indirect download links(torrent) #Host & Selector #Host-" + host + " & Selector-" + torrentSelector);
                }

                // The selector cursor is closed here; every later exit from this branch returns or
                // breaks without touching it.
                cursor.close();

                // With neither link found the result falls through to the toast-and-open fallback.
                if (torrentLink == null && magnetLink == null) {
                    event.progressDialog.dismiss();
                    //Avoid multiple dialog box, by disabling subsequent indirect flow
                    if (searchResult.aggregatorLink != null) {
                        searchResult.detailLink = null;
                    }
                    break;
                } else {

                    // Blank values are not stored, so links already on the result stay, e.g. a
                    // torrent href of "  " is skipped.
                    if (torrentLink != null && torrentLink.trim().length() > 0) {
                        searchResult.torrentLink = torrentLink;
                    }

                    if (magnetLink != null && magnetLink.trim().length() > 0) {
                        searchResult.magnetLink = magnetLink;
                    }

                    Logger.log(LogLevel.INFO, "Fetched torrent download links-" + searchResult.toString());
                    event.progressDialog.dismiss();
                    // detailLink is still set, so prepareDownloadDialog shows the download menu
                    // and, for aggregator results, clears detailLink there.
                    EventBus.getDefault().post(new DownloadDialogEvent(searchResult, currentContext, dialogAdapter));
                    if (isAlreadyTriedWithProxy)
                        EventBus.getDefault().post(new ProxyUpdateEvent(searchResult.websiteId));
                    return;
                }
            } else {
                // Reached for a null response or a status other than 200 or 201; the proxy retry
                // follows the same rule as for parse failures.
                if (!isAlreadyTriedWithProxy && AppSettings.getInstance().isProxyFallbackEnabled() && !AppSettings.getInstance().isProxyAlwaysOn()) {
                    isAlreadyTriedWithProxy = true;
                    continue;
                }
                Logger.log(LogLevel.ERROR, new StringBuilder().append("Error fetching torrent download links(connected but Response-").append(document != null ? new StringBuilder().append(document.statusCode()).append(" : ").append(document.statusMessage()).toString() : "=null").toString());
                event.progressDialog.dismiss();
                //Avoid multiple dialog box, by disabling subsequent indirect flow
                if (searchResult.aggregatorLink != null) {
                    searchResult.detailLink = null;
                }
                if (cursor != null) cursor.close();

                break;
            }

        }


        //all efforts failed even with proxy


        if (!activityContext.isFinishing()) {
            // Reached only through a break: the user gets an error toast and the fetched page in a
            // browser, and pendingTorrent is cleared so no dialog follows for this result.
            MyHelper.showToast(activityContext, R.string.general_error);
            openUrl(fetchLink, activityContext);
        }
        pendingTorrent = null;

    }

    /**
     * ASYNC keeps the bulk insert off the main thread; the list is copied into an array of exactly
     * its size for bulkInsert.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)

    //Insert entries for response time of a website as a separate thread
    public void saveResponseTime(ResponseTimeEvent event) {

        getContentResolver().bulkInsert(ProviderUris.responseTimeUri, event.values.toArray(new ContentValues[event.values.size()]));
    }

    /**
     * Receives any Integer posted on the default bus; 0 and 1 both tell all four controllers to
     * notify their listeners, and other values are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGlobalNotification(Integer type) {
        switch (type) {
            case 0:
                primaryController.notifyChanged();
                secondaryController.notifyChanged();
                quaternaryController.notifyChanged();
                tertiaryController.notifyChanged();
                break;
            case 1:
                primaryController.notifyChanged();
                secondaryController.notifyChanged();
                quaternaryController.notifyChanged();
                tertiaryController.notifyChanged();
                break;


        }
    }

    /**
     * keepOpenOnItemClick leaves closing to the adapter's click handler; the adapter's item,
     * torrent flag and dialog are set before show because getItemCount and convert read them.
     */
    public static void showTorrentDialog(final BaseActivity activityContext, TorrentInfo item, final TorrentDownloadDialogAdapter adapter) {

        final MaterialDialog dialog = new MaterialDialog.Builder(activityContext)
                .keepOpenOnItemClick()
                .title(item.name)
                .adapter(adapter, new LinearLayoutManager(activityContext, LinearLayoutManager.VERTICAL, false))
                .build();
        // Long names are cut to two lines ending in an ellipsis.
        dialog.getTitleView().setMaxLines(2);
        dialog.getTitleView().setEllipsize(TextUtils.TruncateAt.END);

        // If the activity is finishing, the adapter is left untouched and nothing is shown.
        if (!activityContext.isFinishing()) {
            adapter.item = item;
            // With a torrent link, row 1 shows the first segment of its text and opens that link;
            // otherwise it shows the second segment and copies the magnet link.
            adapter.useFirstSegment = item.torrentLink != null;


            adapter.dialog = dialog;
            // On dismiss the adapter drops its dialog and item, removing this listener first, so
            // getItemCount returns 0 and the adapter holds no closed dialog.
            adapter.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public final void onDismiss(DialogInterface dialog) {

                    try {
                        if (adapter.dialog != null) {
                            adapter.dialog.setOnDismissListener(null);
                            adapter.dialog = null;
                        }
                        adapter.item = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });


            // Registering lets the activity keep track of the dialog it shows.
            activityContext.registerDialog(dialog);
            dialog.show();


        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)

    public void prepareDownloadDialog(final DownloadDialogEvent event) {


        // Runs on the main thread; the event's result is compared by reference with pendingTorrent
        // to decide whether to show anything.
        final SearchResult locked = event.searchResult;
        Logger.log(LogLevel.DEBUG, "Showing dialog-" + locked.toString());

        Context currentContext = event.contextRef.get();
        // A collected activity means there is nowhere to show the dialog, so the event is dropped.
        if (currentContext == null) {
            return;
        }

        final BaseActivity activityContext = (BaseActivity) currentContext;
        final TorrentDownloadDialogAdapter adapter = event.adapter;


        // Events for results other than the one currently pending are only logged.
        if (pendingTorrent == locked) {
            // Taken for results without an aggregator and for aggregator results whose chosen link
            // was just scraped (detailLink set again from the list).
            if (locked.detailLink != null || locked.aggregatorLink == null) {

                //1. Show the download options when a magnet or torrent link is known

                if ((locked.torrentLink != null && locked.torrentLink.trim().length() > 0) || (locked.magnetLink != null && locked.magnetLink.trim().length() > 0)) {

                    // Clearing detailLink sends a later tap on this aggregator result back to the
                    // link list, since startDownload reuses its filled map.
                    if (locked.aggregatorLink != null) {
                        locked.detailLink = null;
                    }

                    showTorrentDialog(activityContext, locked, adapter);
                    // Cleared only after the menu is shown; the error branch below leaves it set.
                    pendingTorrent = null;
                } else {

                    // With no usable link the user gets an error toast and the detail page, or the
                    // aggregator page when there is none, opens in a browser.
                    MyHelper.showToast(activityContext, R.string.general_error);
                    openUrl(locked.detailLink != null ? locked.detailLink : locked.aggregatorLink, activityContext);

                }
                return;
            } else {

                //2.Open links fetched from aggregator layer


                MaterialDialog dialog = new MaterialDialog.Builder(activityContext)
                        .title(locked.name)
                        .items(locked.aggregatorLinks.keySet())
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public final void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                // pendingTorrent still refers to this result, since the list
                                // branch does not clear it, so a new fetch for the chosen link
                                // later passes the identity check and ends in the branch above.
                                dialog.dismiss();
                                String downLinkHref = locked.aggregatorLinks.get(text);
                                // working with links downloaded from Aggregator
                                String key = String.valueOf(text);
                                // Matched by substring: any key containing the direct suffix text
                                // stores its link as detailLink and is scraped through another
                                // FetchLinkEvent.
                                if (key.contains(getString(R.string.aggregator_suffix_direct))) {
                                    //third level parse
                                    locked.detailLink = downLinkHref;
                                    MaterialDialog progressDialog = SearchActivity.createProgressDialog(activityContext);
                                    EventBus.getDefault().post(new FetchLinkEvent(progressDialog, locked, activityContext, event.adapter));
                                    if (!activityContext.isFinishing()) {
                                        activityContext.registerDialog(progressDialog);
                                        progressDialog.show();
                                    }
                                } else {
                                    // Other keys open in any app that can view the link; with
                                    // none, nothing opens and the list is already dismissed.
                                    Intent readIntent = new Intent(Intent.ACTION_VIEW);
                                    readIntent.setData(Uri.parse(downLinkHref));
                                    if (readIntent.resolveActivity(getPackageManager()) != null) {
                                        itemView.getContext().startActivity(readIntent);
                                    }

                                }
                            }
                        })
                        .build();

                dialog.getTitleView().setMaxLines(2);
                dialog.getTitleView().setEllipsize(TextUtils.TruncateAt.END);

                // The list is registered and shown only while the activity is not finishing.
                if (!activityContext.isFinishing()) {
                    activityContext.registerDialog(dialog);
                    dialog.show();
                }


            }

        } else {
            Logger.log(LogLevel.DEBUG, "Cannot show download dialog not queued-" + locked.name);
        }
    }


    /**
     * Everything runs inside one try, so an exception at any step, such as a field that is already
     * null, skips the remaining steps and is only logged.
     */
    public final void releaseResources() {

        try {
            // Set first so name-loading tasks still running discard their results instead of
            // filling the lists cleared below.
            isShuttingDown = true;
            //String related
            torrentNames.clear();
            torrentNames = null;
            websiteNames.clear();
            websiteNames = null;
            menuItems.clear();
            menuItems = null;
            themeItems.clear();
            themeItems = null;
            //Preferences related
            AppSettings.releaseInstance();
            //DbHelper related
            databaseHelper = null;

            //Search related
            searchSessions.clear();
            searchSessions = null;
            currentSearch = null;

            //Hand queued torrents over to the observer when a replay is pending
            if (replayPending && queuedTorrents != null && queuedTorrents.size() > 0) {
                replayPending = false;
                torrentListEvent.torrents = queuedTorrents;
                EventBus.getDefault().post(torrentListEvent);
                queuedTorrents = null;
            } else {
                replayPending = false;
                if (queuedTorrents != null) {
                    queuedTorrents.clear();
                    queuedTorrents = null;
                }
            }

            torrentListEvent = null;
            isLoading = false;
            pendingTorrent = null;
            secondaryController.release();
            primaryController.release();
            quaternaryController.release();
            tertiaryController.release();
            secondaryController = null;
            primaryController = null;
            quaternaryController = null;
            tertiaryController = null;
            // The billing client is dropped only when present and its own check passes; the
            // purchase list is emptied whether or not that happens.
            BillingManager manager = billingManager;
            Log.d("BillingManager", "Destroying the manager.");
            if (manager.client != null && manager.client.a()) {
                manager.client.b();
                manager.client = null;
            }
            manager.purchaseList.clear();
            billingManager = null;
        } catch (Exception ex) {
            MyHelper.logException(ex, "Error in clearing global variables in MyApplication");
        }

    }

    public static void loadThemeItems(ArrayList<ListItem> list, Context mContext) {

        // Names and descriptions are paired by index, so theme_descriptions needs at least as many
        // entries as theme_names; index i is stored with each item.
        String[] themeNames = mContext.getResources().getStringArray(R.array.theme_names);
        String[] themeDescriptions = mContext.getResources().getStringArray(R.array.theme_descriptions);

        for (int i = 0; i < themeNames.length; i++) {
            list.add(new ListItem(i, themeNames[i], themeDescriptions[i]));
        }

    }

    public static void loadMenuItems(List<NamedValue> menuItems, Context mContext) {


        // Labels and values are paired by index, so the values array needs at least as many
        // entries; the entry at index 1 needs " # " in its label and "#" in its value because the
        // adapter splits them.
        List<String> labels = Arrays.asList(mContext.getResources().getStringArray(R.array.download_menu_labels));
        List<String> defaultSelections = Arrays.asList(mContext.getResources().getStringArray(R.array.download_menu_values));
        for (int j = 0; j < labels.size(); j++) {


            menuItems.add(new NamedValue(labels.get(j), defaultSelections.get(j)));
        }

        //Cache strings used by the download dialog adapter
        TorrentDownloadDialogAdapter.magnetLabel = mContext.getString(R.string.download_dialog_magnetic_link);
        TorrentDownloadDialogAdapter.copiedMessage = mContext.getString(R.string.download_dialog_link_copied);
        TorrentDownloadDialogAdapter.downloadLabel = mContext.getString(R.string.general_download);
        TorrentDownloadDialogAdapter.shareLabel = mContext.getString(R.string.general_share_with);

    }

    public final void updatePreferences() {
        Logger.log(LogLevel.DEBUG, "Updating user preferences");
        final AppSettings settings = AppSettings.getInstance();
        // ReloadTask runs on a new plain thread; each call starts another one.
        new Thread(new ReloadTask(settings, this)).start();
    }

    public final void loadTheme() {
        try {
            TypedArray themes = getResources().obtainTypedArray(R.array.theme_styles);
            // Position 8 is used when no theme was saved; getResourceId falls back to AppTheme
            // when that slot holds no resource, and any exception also falls back to AppTheme.
            int current = PreferenceManager.getDefaultSharedPreferences(MyApplication.this).getInt
                    (getString(R.string.sp_selected_theme_position_key), 8);
            themeResId = themes.getResourceId(current, R.style.AppTheme);
            // A TypedArray must be recycled after use so it can be reused.
            themes.recycle();
        } catch (Exception e) {
            themeResId = R.style.AppTheme;
        }
    }

    @Override
    public final void onConsumeFinished(String token, int responseCode) {
        // Gives "token-code", e.g. "abc-0", or just the code when the token is null.
        String inappStats = token != null ? new StringBuilder().append(token).append("-").append
                (responseCode).toString() : String.valueOf(responseCode);
        Logger.log(LogLevel.INFO, "onConsumeFinished -> " + inappStats);
    }

    @Override
    public final void onPurchasesUpdated(final List<com.android.billingclient.api.g> purchases) {
        Logger.log(LogLevel.INFO, "onPurchasesUpdated");
        // Null or empty lists only log the call.
        if (purchases != null && purchases.size() > 0) {

            Logger.log(LogLevel.INFO, "onPurchasesUpdated -> " + purchases.toString());

            for (com.android.billingclient.api.g oneTimePurchase : purchases) {
                String token = oneTimePurchase.a();


                // Skip tokens that are already scheduled to be consumed, so the same
                // token is not consumed twice.
                if (billingManager.scheduledTokens == null) {
                    billingManager.scheduledTokens = new HashSet<>();
                } else if (billingManager.scheduledTokens.contains(token)) {
                    Log.i("BillingManager", "Token was already scheduled to be consumed - skipping...");
                    continue;
                }

                billingManager.scheduledTokens.add(token);

                ConsumeFinishedListener listener = new ConsumeFinishedListener(billingManager);

                // The consume request goes through billingManager, and its listener reports back
                // through onConsumeFinished.
                billingManager.executeRequest(new ConsumeRequest(billingManager, token, listener));
            }

        }
    }


    /**
     * Loads website names ordered by _id off the main thread and appends them to the caller's list
     * on the main thread; the context is held weakly, and an empty list is returned once it is
     * gone.
     */
    public static final class LoadWebsiteNamesTask extends AsyncTask<Void, Void, ArrayList<String>> {
        final ArrayList<String> names;
        final WeakReference<Context> contextRef;

        public LoadWebsiteNamesTask(ArrayList<String> names, Context mContext) {
            this.names = names;
            this.contextRef = new WeakReference<>(mContext);
        }

        @Override
        protected final ArrayList<String> doInBackground(Void... params) {


            ArrayList<String> websiteNames = new ArrayList<>();


            Context context = contextRef.get();
            if (context == null) {
                return websiteNames;
            }

            //get all entries in user table
            Cursor cursor = context.getContentResolver().query(ProviderUris.UrlsTable.urlsUri, new String[]{"Website_name"}
                    , null, null, "_id ASC");

            websiteNames.addAll(MyHelper.cursorToList(cursor));
            return websiteNames;
        }

        @Override
        protected final void onPostExecute(ArrayList<String> result) {

            // During shutdown the result is dropped so nothing is appended after releaseResources
            // cleared the shared lists.
            if (isShuttingDown) {
                result.clear();
                return;
            }
            super.onPostExecute(result);
            names.addAll(result);
            // The result is a fresh list from doInBackground, so it can be emptied once copied.
            result.clear();
        }
    }

    /**
     * Same pattern as LoadWebsiteNamesTask, reading custom search names sorted case-insensitively
     * by name.
     */
    public static final class LoadTorrentNamesTask extends AsyncTask<Void, Void, ArrayList<String>> {
        final ArrayList<String> names;
        final WeakReference<Context> contextRef;

        public LoadTorrentNamesTask(ArrayList<String> names, Context mContext) {
            this.names = names;
            this.contextRef = new WeakReference<>(mContext);
        }

        @Override
        protected final ArrayList<String> doInBackground(final Void... params) {

            ArrayList<String> nameCollection = new ArrayList<>();

            Context applicationContext = contextRef.get();
            if (applicationContext == null) {
                return nameCollection;
            }


            //get all entries in user table
            Cursor cursor = applicationContext.getContentResolver().query(ProviderUris.CustomSearchUserTable.customSearchUserUri, new String[]{"Name"}
                    , null, null, "Name COLLATE NOCASE ASC");


            return MyHelper.cursorToList(cursor);
        }

        @Override
        protected final void onPostExecute(ArrayList<String> result) {
            if (isShuttingDown) {
                result.clear();
                return;
            }
            super.onPostExecute(result);
            names.addAll(result);
            result.clear();
        }

    }

    /**
     * Immutable row of the theme list; index is the position of the theme in theme_names.
     */
    public static final class ListItem {
        public final int index;
        public final String title;
        public final String subtitle;

        public ListItem(int index, String title, String subtitle) {
            this.index = index;
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    /**
     * One download menu row; the row at position 1 packs two variants, split by " # " in the label
     * and "#" in the value.
     */
    public static final class NamedValue {
        final String label;
        final String value;

        public NamedValue(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    /**
     * Drives the download menu: row 0 opens the link in a torrent app, 1 copies the magnet or
     * opens the torrent link, 2 opens the source page, 3 shares and 4 saves the torrent; it relies
     * on item and dialog set by showTorrentDialog.
     */
    public static class TorrentDownloadDialogAdapter extends BaseQuickAdapter {
        /**
         * Set by loadMenuItems and null until it has run.
         */
        static String magnetLabel;
        static String copiedMessage;
        static String downloadLabel;
        static String shareLabel;
        private final String separator = " # ";
        private final String hashSeparator = "#";
        /**
         * Compact mode shows four rows, leaving out the save row at position 4.
         */
        final boolean compactMode;
        TorrentInfo item;
        MaterialDialog dialog;
        boolean useFirstSegment;

        public TorrentDownloadDialogAdapter(List<NamedValue> list, boolean pCompactMode) {
            // menu list item layout
            super(R.layout.download_menu_item, list);
            compactMode = pCompactMode;

            // Positions are tied to the row order of the menu list passed in.
            setOnItemClickListener(new OnItemClickListener() {
                @Override
                public final void onItemClick(BaseQuickAdapter adapter, View view, int position) {


                    Context context = view.getContext();
                    switch (position) {
                        case 0:

                            try {
                                Intent intent = new Intent();

                                // The magnet link wins over the torrent link; a torrent link is
                                // sent with the BitTorrent MIME type so torrent clients match it.
                                if (item.magnetLink != null) {

                                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                                            .setData(Uri.parse(item.magnetLink));
                                } else if (item.torrentLink != null) {

                                    intent.setDataAndType(Uri.parse(item.torrentLink), "application/x-bittorrent");
                                }


                                try {

                                    // The menu is dismissed either way; with no handler the store
                                    // is searched for a torrent client.
                                    boolean isAppFound = false;
                                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                        isAppFound = true;
                                    }

                                    dialog.dismiss();
                                    if (isAppFound) {
                                        return;
                                    }

                                    //No app handles the link: search the store for a torrent client
                                    intent = new Intent(Intent.ACTION_VIEW)
                                            .setData(Uri.parse("market://search?q=Torrent downloader"));
                                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    }

                                    dialog.dismiss();
                                    return;
                                } catch (Exception ex) {
                                    // If starting an activity fails, a torrent link is opened in
                                    // any viewer when present, otherwise the detail page.
                                    ex.printStackTrace();
                                    //Fallback for non-torrent apps support
                                    if (useFirstSegment) {
                                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.torrentLink));
                                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(intent);
                                        }
                                        dialog.dismiss();
                                        return;
                                    } else if (item.detailLink != null) {
                                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.detailLink));
                                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(intent);
                                        }

                                        dialog.dismiss();
                                    }
                                    return;

                                }

                            } catch (Exception ex) {
                                // Failures before the start attempt show an error toast and open
                                // the detail page when there is one.
                                ex.printStackTrace();
                                Toast.makeText(context, R.string.general_error, Toast.LENGTH_SHORT).show();
                                //Fallback for non-torrent apps support
                                if (item.detailLink != null) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.detailLink));
                                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    }
                                    dialog.dismiss();
                                }
                                return;
                            }

                        case 1:
                            try {

                                // With no torrent link the magnet link is copied using magnetLabel
                                // as the clip label and a confirmation toast is shown.
                                if (useFirstSegment) {
                                    //As torrent files can't be copied to clipboard
                                    Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(item.torrentLink));
                                    if (intent1.resolveActivity(context.getPackageManager()) != null) {
                                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent1);
                                    }

                                    dialog.dismiss();
                                    return;
                                }

                                ClipboardManager clipboard = (ClipboardManager) context
                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText(magnetLabel,
                                        item.magnetLink);
                                clipboard.setPrimaryClip(clip);
                                try {
                                    Toast.makeText(context, copiedMessage,
                                            Toast.LENGTH_SHORT).show();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                dialog.dismiss();
                                return;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Toast.makeText(context, R.string.general_error, Toast.LENGTH_SHORT).show();
                                //Fallback for non-torrent apps support
                                if (item.detailLink != null) {
                                    Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(item.detailLink));
                                    if (intent1.resolveActivity(context.getPackageManager()) != null) {
                                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent1);
                                    }
                                    dialog.dismiss();
                                }
                                return;
                            }


                        case 2: {
                            Intent viewIntent;
                            String input;
                            try {
                                viewIntent = new Intent(Intent.ACTION_VIEW);
                                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Opens the detail page, or for SearchResult items without one the
                                // aggregator page; with neither, or an item of another type, it
                                // returns and the dialog stays open.
                                input = item.detailLink;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Toast.makeText(context, R.string.general_error, Toast.LENGTH_SHORT).show();

                                //Fallback for non-torrent apps support
                                if (item.detailLink != null) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.detailLink));
                                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    }
                                    dialog.dismiss();
                                }
                                return;
                            }
                            if (input == null) {
                                try {
                                    input = ((SearchResult) item).aggregatorLink;
                                    if (input == null) {
                                        return;
                                    }
                                } catch (Exception ex) {
                                    return;
                                }
                            }
                            try {
                                viewIntent.setData(Uri.parse(input));

                                if (viewIntent.resolveActivity(context.getPackageManager()) != null) {
                                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(viewIntent);
                                }

                                dialog.dismiss();
                                return;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Toast.makeText(context, R.string.general_error, Toast.LENGTH_SHORT).show();

                                //Fallback for non-torrent apps support
                                if (item.detailLink != null) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.detailLink));
                                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    }
                                    dialog.dismiss();
                                }
                                return;
                            }
                        }

                        case 3:
                            try {

                                Intent shareIntent = new Intent();
                                // The share text fills share_torrent_subject with name, detail
                                // link, magnet link and torrent link in that order.
                                shareIntent.setType("text/plain")
                                        .putExtra(Intent.EXTRA_SUBJECT, downloadLabel + "-" + item.name)
                                        .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_torrent_subject, item.name, item.detailLink, item.magnetLink, item.torrentLink));
                                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // A chooser asks the user which app to share with each time.
                                context.startActivity(Intent.createChooser(shareIntent, shareLabel));
                                dialog.dismiss();
                                return;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Toast.makeText(context, R.string.general_error, Toast.LENGTH_SHORT).show();
                                //Fallback for non-torrent apps support
                                if (item.detailLink != null) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.detailLink));
                                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    }

                                    dialog.dismiss();
                                }
                                return;
                            }
                        case 4:
                            try {
                                // The toast appears before the insert; Link holds the aggregator
                                // page for type-2 results and the detail page otherwise, and the
                                // cast requires a SearchResult.
                                MyHelper.showToast(context, R.string.torrent_saved);
                                SearchResult searchResult = (SearchResult) item;
                                //Save the torrent for later
                                ContentValues values = new ContentValues();
                                values.put("Name", searchResult.name);
                                values.put("Size", searchResult.size);

                                values.put("Magnet", searchResult.magnetLink);
                                values.put("Torrent", searchResult.torrentLink);
                                values.put("Link", searchResult.linkType == 2 ? searchResult.aggregatorLink : searchResult.detailLink);
                                context.getContentResolver().insert(ProviderUris.TorrentsUserTable.torrentsUserUri, values);
                                dialog.dismiss();
                                return;

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Toast.makeText(context, R.string.general_error, Toast.LENGTH_SHORT).show();
                                //Fallback for non-torrent apps support
                                if (item.detailLink != null) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.detailLink));
                                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    }
                                    dialog.dismiss();
                                }
                                return;
                            }


                    }

                }
            });
        }

        /**
         * Detaches the click listener and the dialog's dismiss listener and drops item and dialog
         * so the adapter keeps no reference to them.
         */
        public final void release() {

            try {
                setOnItemClickListener(null);
                if (dialog != null) {
                    dialog.setOnDismissListener(null);
                    dialog = null;
                }
                item = null;
            } catch (Exception exception) {
                exception.printStackTrace();
            }

        }

        @Override
        protected void convert(BaseViewHolder helper, final Object itemRef) {
            final TorrentDownloadDialogAdapter.MyViewHolder baseHolder = (TorrentDownloadDialogAdapter.MyViewHolder) helper;

            final NamedValue namedValue = (NamedValue) itemRef;
            final int layoutPosition = baseHolder.getLayoutPosition();

            Context context = baseHolder.itemView.getContext();

            // Row 1 splits its texts, e.g. a label "A # B" shows "A" when a torrent link exists
            // and "B" otherwise; other rows show label and value as given.
            if (layoutPosition == 1) {
                if (useFirstSegment) {
                    baseHolder.titleView.setText(namedValue.label.split(" # ")[0]);
                    baseHolder.subtitleView.setText(namedValue.value.split("#")[0]);
                    Iconics.IconicsBuilder iconicsBuilder = new Iconics.IconicsBuilder();
                    iconicsBuilder.ctx(context);
                    // Iconics processes the subtitle view's text so icon markup in the value is
                    // drawn as icons.
                    iconicsBuilder.on(baseHolder.subtitleView).build();
                } else {
                    baseHolder.titleView.setText(namedValue.label.split(" # ")[1]);
                    baseHolder.subtitleView.setText(namedValue.value.split("#")[1]);
                    Iconics.IconicsBuilder iconicsBuilder = new Iconics.IconicsBuilder();
                    iconicsBuilder.ctx(context);
                    iconicsBuilder.on(baseHolder.subtitleView).build();
                }

            } else {
                baseHolder.titleView.setText(namedValue.label);
                baseHolder.subtitleView.setText(namedValue.value);
                Iconics.IconicsBuilder iconicsBuilder = new Iconics.IconicsBuilder();
                iconicsBuilder.ctx(context);
                iconicsBuilder.on(baseHolder.subtitleView).build();
            }


        }

        @Override
        public int getItemCount() {
            // No rows until an item with a magnet or torrent link is set, so the menu list needs
            // at least four entries in compact mode and five otherwise.
            if (item != null && (item.torrentLink != null || item.magnetLink != null)) {
                return compactMode ? 4 : 5;
            }
            return 0;
        }

        /**
         * Looks up the title and value text views once per row view for reuse by convert.
         */
        public static class MyViewHolder extends BaseViewHolder {
            final TextView subtitleView;
            final TextView titleView;

            public MyViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.menuTitleTextView);
                subtitleView = view.findViewById(R.id.menuValueTextView);

            }

        }
    }


}
