/*
 * Robolectric tests of the database updater. Each run writes the files the update server serves
 * from a temporary folder, starts DatabaseUpdaterService the way the app does, and waits for the
 * updater's worker thread to end before checking preferences, tables and posted notifications. The
 * served update database is built from the app's own table definitions, so its schema matches. The
 * worker thread is read out of private fields by reflection, which ties these tests to the field
 * names updater and updateThread. tearDown destroys the service, waits for the thread and stops
 * the server in that order, then releases the database and settings singletons so the next test
 * starts empty.
 */
package com.developer.utsav.magnetdownloader3;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.developer.utsav.magnetdownloader3.database.AppDatabaseHelper;
import com.developer.utsav.magnetdownloader3.database.DatabaseUpdaterService;
import com.developer.utsav.magnetdownloader3.helper.MyHelper;
import com.developer.utsav.magnetdownloader3.others.SplashActivity;
import com.developer.utsav.magnetdownloader3.search.SearchActivity;
import com.developer.utsav.magnetdownloader3.settings.AppSettings;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import example.updates.UpdateServer;

import static com.developer.utsav.magnetdownloader3.TestSupport.waitFor;
import static com.developer.utsav.magnetdownloader3.database.ProviderUris.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The database updater, run from its service's start against the update-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Started on the first run and reused by later runs in the same test.
     */
    UpdateServer server;
    ServiceController<DatabaseUpdaterService> service;
    Thread thread;

    @After
    public void tearDown() throws Exception {
        if (service != null) service.destroy();
        finish();
        if (server != null) server.stop();
        AppDatabaseHelper.release();
        AppSettings.releaseInstance();
    }

    void put(String name, String text) throws Exception {
        // Writes a file that the update server will serve under that name.
        Files.writeString(new File(dir.getRoot(), name).toPath(), text);
    }

    // Starts the service as the app does; the updater's thread is kept to wait for it.
    void start() throws Exception {
        if (server == null) server = UpdateServer.start(dir.getRoot());
        // Uses flags 0 and start id 1; in startAgainWakesSleepingCheck, a later startCommand with
        // a new id is what wakes a sleeping check.
        service = Robolectric.buildService(DatabaseUpdaterService.class).create().startCommand(0, 1);
        // Both fields are private and read by reflection, so renaming updater or updateThread
        // breaks every test here.
        thread = (Thread) field(field(service.get(), "updater"), "updateThread");
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    void finish() throws Exception {
        // Polls until the worker ends and idles the main looper meanwhile, so work it posts back
        // still runs; a thread that never ends fails after waitFor's timeout.
        if (thread != null) waitFor(() -> !thread.isAlive());
    }

    /**
     * Each run builds a new service, so preferences written by an earlier run in the same test
     * carry over, while the service's own state does not.
     */
    void run(String check) throws Exception {
        put("db_updater.txt", check);
        start();
        finish();
    }

    // The served update database: the app's own urls and download schema, with these rows.
    void updateDb(String... inserts) {
        // Opens or creates the served file, then copies the CREATE statements of the app's urls
        // and download tables. With no inserts, the result has the tables but no websites.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir.getRoot(), "db_update_latest.db"), null);
        try (Cursor c = AppDatabaseHelper.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT sql FROM sqlite_master WHERE name IN ('urls','download')", null)) {
            while (c.moveToNext()) db.execSQL(c.getString(0));
        }
        for (String sql : inserts) db.execSQL(sql);
        db.close();
    }

    void insert(Uri uri, Object... pairs) {
        ContentValues v = new ContentValues();
        // The pairs alternate column name and value, and every value is stored as its
        // String.valueOf text, so _id 1 goes in as "1".
        for (int i = 0; i < pairs.length; i += 2) v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        app.getContentResolver().insert(uri, v);
    }

    List<String> col(Uri uri, String column) {
        // Returns one column's values in _id order, so assertions can compare whole lists.
        return MyHelper.cursorToList(app.getContentResolver().query(uri, new String[]{column}, null, null, "_id"));
    }

    List<String> notes() {
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            out.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + "$" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        return out;
    }

    @Test
    public void checkFileStoresFlagsNotifiesAppUpdateAndStopsWhenNotLive() throws Exception {
        // not live: the whole-database update (absent on the server) is not tried
        run("3 2 1 0 1 5 1 2 1 2\nT$X\n");
        String appUpdate = app.getString(R.string.app_name) + "$App update available for download";
        assertEquals(List.of(appUpdate), notes());
        assertEquals(2, sp.getInt("sp_versioncode_disable", 0));
        assertTrue(sp.getBoolean("acra.enable", false));
        run("2 1 0 0\n");
        assertFalse(sp.getBoolean("acra.enable", true));
        sp.edit().putBoolean("pref_update_notification", false).apply();
        run("3 1 1 0\n");
        assertEquals(List.of(appUpdate), notes());
    }

    @Test
    public void wholeDatabaseUpdateReplacesWebsitesKeepsUserRows() throws Exception {
        // Website 1 is renamed and moves to the update server, whose missing page fails its search.
        updateDb("INSERT INTO urls (_id, Website_name, Search_link) VALUES (1, 'A2', 'https://updates.example/a?q=%s'), (2, 'B', 'https://b.example/?q=%s')",
                "INSERT INTO download (_id, Host) VALUES (1, 'b.example')");
        // The app starts with website A under _id 1 and a user row for it whose Search_order of 9
        // must survive the update. A torrent row is added as well, and it must stay untouched.
        insert(UrlsTable.urlsUri, "_id", 1, "Website_name", "A");
        insert(UrlsUserTable.urlsUserUri, "_id", 1, "Website_name", "A", "Host", "a.example", "Search_order", 9);
        insert(TorrentsUserTable.torrentsUserUri, "Name", "T");
        run("2 1 1 1 1 5 0 1 0 1\nNew sites$Two websites\n");
        // After the run, urls and download equal the served tables. In the user rows, row 1 is
        // renamed A2, takes its host from its new link and keeps Search_order 9, and B is added
        // with Search_order 2. int_db_key holds 5, one notice is posted and the downloaded
        // update.db is gone.
        assertEquals(List.of("A2", "B"), col(UrlsTable.urlsUri, "Website_name"));
        assertEquals(List.of("b.example"), col(DownloadTable.downloadUri, "Host"));
        assertEquals(List.of("A2", "B"), col(UrlsUserTable.urlsUserUri, "Website_name"));
        assertEquals(List.of("updates.example", "b.example"), col(UrlsUserTable.urlsUserUri, "Host"));
        assertEquals(List.of("9", "2"), col(UrlsUserTable.urlsUserUri, "Search_order"));
        assertEquals(List.of("T"), col(TorrentsUserTable.torrentsUserUri, "Name"));
        assertEquals(5, sp.getInt("int_db_key", 0));
        assertEquals(List.of("New sites$Two websites"), notes());
        assertFalse(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.db").exists());

        // A search from the app's start stores the renamed website's working colour.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Search is built from the intent the splash started, so it runs with the lists the splash
        // loaded.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        ((TextView) search.findViewById(R.id.query_field)).setText("q");
        search.findViewById(R.id.search_button).performClick();
        waitFor(() -> !((MyApplication) app).isLoading);
        // "" + 0xFFD32F2F turns the colour int into its signed decimal text, "-2937041", which is
        // the text the column is compared against.
        assertEquals("" + 0xFFD32F2F, col(UrlsUserTable.urlsUserUri, "Working_color").get(0));
    }

    @Test
    public void failingInstallRestoresBackupAndSkipsLatestSql() throws Exception {
        updateDb(); // no websites: refused
        insert(UrlsTable.urlsUri, "_id", 1, "Website_name", "A");
        put("db_update_sql_compat.txt", "INSERT INTO history_user (Query) VALUES ('c')$C$c\n");
        put("db_update_sql_latest.txt", "INSERT INTO history_user (Query) VALUES ('l')$L$l\n");
        run("2 1 1 1 1 5 1 2 1 2\nNew$x\n");
        // The refused install leaves website A in place and does not set int_db_key to 5. Only the
        // compat SQL runs: the latest file's line never runs, its version key stays unset, and
        // only the C$c notice appears. The backup file no longer exists afterwards.
        assertEquals(List.of("A"), col(UrlsTable.urlsUri, "Website_name"));
        assertEquals(List.of("c"), col(HistoryUserTable.historyUserUri, "Query"));
        assertEquals(1, sp.getInt("int_db_key", 1));
        assertEquals(2, sp.getInt("sql_compat_version_key", 1));
        assertEquals(1, sp.getInt("sql_latest_version_key", 1));
        assertEquals(List.of("C$c"), notes());
        assertFalse(app.getDatabasePath("database.bak").exists());
    }

    @Test
    public void sqlUpdatesRunEachLineOnce() throws Exception {
        // Each SQL line is "statement$title$text", and the second line's statement is not valid
        // SQL.
        String c1 = "INSERT INTO history_user (Query) VALUES ('c1')$C1$one\nBAD SQL$Bad$x\n";
        put("db_update_sql_compat.txt", c1);
        put("db_update_sql_latest.txt", "INSERT INTO history_user (Query) VALUES ('l1')$L1$one\n");
        run("2 1 1 1 0 1 1 2 1 2\n");
        assertEquals(List.of("c1", "l1"), col(HistoryUserTable.historyUserUri, "Query"));
        assertEquals(List.of("C1$one", "L1$one"), notes());
        // The bad line is logged under MagnetDownloader with its statement, and the run goes on.
        // It still counts, so compat_sql_executed_flag is 2 after two lines, while the latest
        // file's single line gives 1.
        assertTrue(ShadowLog.getLogsForTag("MagnetDownloader").stream().anyMatch(l -> l.msg.contains("SQL Statement: BAD SQL")));
        assertEquals(2, sp.getInt("compat_sql_executed_flag", 0));
        assertEquals(1, sp.getInt("latest_sql_executed_flag", 0));
        assertEquals(2, sp.getInt("sql_latest_version_key", 0));
        // After c2 is appended and a changed check is run, only the new third line runs: c1 and l1
        // are not inserted again, and the flag moves to 3.
        put("db_update_sql_compat.txt", c1 + "INSERT INTO history_user (Query) VALUES ('c2')$C2$two\n");
        run("2 1 1 1 0 1 1 3 1 2\n");
        assertEquals(List.of("c1", "l1", "c2"), col(HistoryUserTable.historyUserUri, "Query"));
        assertEquals(3, sp.getInt("compat_sql_executed_flag", 0));
        assertEquals(3, sp.getInt("sql_compat_version_key", 0));
    }

    @Test
    public void shippedNotificationShowsOnce() throws Exception {
        // The same check runs twice. The shipped message is posted once, its number 4 is stored in
        // shipped_notification_counter, and the second run adds no notice.
        run("2 1 1 1 0 1 0 1 0 1\nT$X\n4 Shipped$Hello\n");
        run("2 1 1 1 0 1 0 1 0 1\nT$X\n4 Shipped$Hello\n");
        assertEquals(List.of("Shipped$Hello"), notes());
        assertEquals(4, sp.getInt("shipped_notification_counter", 0));
    }

    void sleeping() throws Exception {
        // TIMED_WAITING alone could be any timed wait, so the stack must also show Thread.sleep,
        // the wait these tests expect.
        waitFor(() -> thread.getState() == Thread.State.TIMED_WAITING && Arrays.toString(thread.getStackTrace()).contains("Thread.sleep"));
    }

    @Test
    public void startAgainWakesSleepingCheck() throws Exception {
        put("db_updater.txt", "2 1 1 1 1 5 0 1 0 1\n");
        start();
        sleeping(); // the update database is missing (404)
        // Once the database is served, the second start command has to wake the sleeping thread,
        // since the test only waits for it to end; the finished install stores 5 under int_db_key.
        updateDb("INSERT INTO urls (_id, Website_name) VALUES (1, 'A')");
        service.startCommand(0, 2);
        finish();
        assertEquals(5, sp.getInt("int_db_key", 0));
    }

    @Test
    public void stopCancelsSleepingCheckAndStopsService() throws Exception {
        start();
        sleeping(); // the check file is missing (404)
        // Destroying the service while its check sleeps must end the thread and make the service
        // stop itself. service is then cleared so tearDown does not destroy it a second time.
        service.destroy();
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf() && !thread.isAlive());
        service = null;
    }
}
