/*
 * Drives the app's content provider through ContentResolver using the URIs in ProviderUris. The
 * cases are plain insert, update and delete on six tables; replace-on-same-name and a capped
 * history; the merged join; a proxy update that spans two tables; bulk URIs that each set one
 * column; logging of unknown URIs; recovery from a failed schema upgrade; and registration of the
 * backup agent. Rows are built by values() and read back by read(). tearDown releases
 * AppDatabaseHelper so the next test does not reuse the helper.
 */
package com.developer.utsav.magnetdownloader3;

import android.content.*;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.developer.utsav.magnetdownloader3.backup.MyBackupAgent;
import com.developer.utsav.magnetdownloader3.database.*;
import com.developer.utsav.magnetdownloader3.helper.MyHelper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

import static com.developer.utsav.magnetdownloader3.database.ProviderUris.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    private final Uri urls = UrlsTable.urlsUri, user = UrlsUserTable.urlsUserUri, download = DownloadTable.downloadUri;

    @After
    public void tearDown() {
        AppDatabaseHelper.release();
    }

    /**
     * kv alternates column name and value. Every value goes through String.valueOf, so 1 is stored
     * as "1" and null as "null". An odd-length array throws ArrayIndexOutOfBoundsException on its
     * last key.
     */
    static ContentValues values(Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], String.valueOf(kv[i + 1]));
        return v;
    }

    private Uri insert(Uri uri, Object... kv) {
        return cr.insert(uri, values(kv));
    }

    private String read(Uri uri, String column, String where) {
        // Queries one column or SQL expression, with a where clause that takes no arguments, and
        // joins every row's value with commas; two rows A and C give "A,C", and no rows give "".
        return String.join(",", MyHelper.cursorToList(cr.query(uri, new String[]{column}, where, null, null)));
    }

    @Test
    public void tablesInsertQueryUpdateDelete() {
        Object[][] tables = {{urls, "Website_name"}, {download, "Host"}, {user, "Website_name"},
                {TorrentsUserTable.torrentsUserUri, "Name"}, {CustomSearchUserTable.customSearchUserUri, "Name"}, {HistoryUserTable.historyUserUri, "Query"}};
        for (Object[] t : tables) {
            Uri uri = (Uri) t[0];
            String col = (String) t[1];
            // The first insert into each empty table is expected to return id 1 appended to the
            // table URI. The update then renames a to c and the delete removes b, so only c is
            // left.
            assertEquals(Uri.withAppendedPath(uri, "1"), insert(uri, col, "a"));
            insert(uri, col, "b");
            assertEquals(1, cr.update(uri, values(col, "c"), col + "=?", new String[]{"a"}));
            assertEquals(1, cr.delete(uri, col + "=?", new String[]{"b"}));
            assertEquals("c", read(uri, col, null));
        }
    }

    @Test
    public void sameNameReplacedHistoryKeepsTen() {
        Uri custom = CustomSearchUserTable.customSearchUserUri, history = HistoryUserTable.historyUserUri;
        insert(custom, "Name", "x");
        // The second insert of "x" still returns a new id, 2, but only one "x" row is read back,
        // so the earlier row is replaced rather than kept beside the new one.
        assertEquals(Uri.withAppendedPath(custom, "2"), insert(custom, "Name", "x"));
        assertEquals("x", read(custom, "Name", null));
        // Twelve queries q0 to q11 leave the newest ten, oldest first, so q0 and q1 are dropped.
        for (int i = 0; i < 12; i++) insert(history, "Query", "q" + i);
        assertEquals("q2,q3,q4,q5,q6,q7,q8,q9,q10,q11", read(history, "Query", null));
    }

    @Test
    public void mergeJoinProxyAndBulkTasks() {
        insert(urls, "_id", 1, "Website_name", "A");
        insert(urls, "_id", 2, "Website_name", "B");
        insert(user, "_id", 1, "Website_name", "A");
        insert(user, "_id", 3, "Website_name", "C");
        insert(download, "_id", 1, "Host", "a.example");
        // urls holds ids 1 and 2 and urls_user holds ids 1 and 3; the merge yields only A, the row
        // that is in both.
        assertEquals("A", read(urlsMergeUri, "urls.Website_name", null));
        // ambiguous _id
        assertNull(cr.query(urlsMergeUri, new String[]{"_id"}, null, null, null));

        // Two rows are expected to change: the urls_user row with _id 1 and, as the reads below
        // show, the download row, whose Require_proxy becomes 1.
        assertEquals(2, cr.update(userProxyUri, values("Require_proxy", 1, "Proxy", "h:8080:HTTP"), "_id = ?", new String[]{"1"}));
        assertEquals("h:8080:HTTP/1", read(user, "Proxy||'/'||Require_proxy", "_id=1"));
        assertEquals("1", read(download, "Require_proxy", null));

        // Each bulk URI writes its one column onto urls_user. Search order and working color match
        // by Website_name and response time matches by _id; columns left unset read 0, so A gets
        // 5/0/0 and C (id 3) gets 0/7/99.
        cr.bulkInsert(searchOrderUri, new ContentValues[]{values("Website_name", "A", "Search_order", 5)});
        cr.bulkInsert(workingColorUri, new ContentValues[]{values("Website_name", "C", "Working_color", 7)});
        cr.bulkInsert(responseTimeUri, new ContentValues[]{values("_id", 3, "Response_time", 99)});
        assertEquals("A/5/0/0,C/0/7/99", read(user, "Website_name||'/'||Search_order||'/'||Working_color||'/'||Response_time", null));
    }

    @Test
    public void unknownUriLoggedNullOrZero() {
        Uri bad = Uri.withAppendedPath(urls, "x/y");
        assertNull(cr.query(bad, null, null, null, null));
        assertNull(cr.query(userProxyUri, null, null, null, null));
        assertEquals(Uri.withAppendedPath(urlsMergeUri, "0"), cr.insert(urlsMergeUri, values("a", 1)));
        assertEquals(0, cr.update(bad, values("a", 1), null, null));
        assertEquals(0, cr.delete(bad, null, null));
        // Each of the five calls above that used a bad URI, or a URI not valid for that operation,
        // logs "unknown URI" once. The merge insert still returns id 0 appended rather than null.
        assertEquals(5, ShadowLog.getLogsForTag("MagnetDownloader").stream().filter(l -> l.msg.contains("unknown URI")).count());
        // An insert naming a column that does not exist returns -1 appended to the URI instead of
        // throwing.
        assertEquals(Uri.withAppendedPath(urls, "-1"), insert(urls, "NoSuchColumn", 1));
    }

    @Test
    public void failedUpgradeReinstallsAtStart() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // The key is set to 7 beforehand so the check after the reinstall shows it was written
        // back to 1.
        sp.edit().putInt("int_db_key", 7).commit();
        AppDatabaseHelper.release();
        app.deleteDatabase("database");
        // An older version whose urls is a view: onUpgrade's DROP TABLE fails.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("database"), null);
        old.execSQL("CREATE VIEW urls AS SELECT 1 AS _id");
        // A version below the helper's own makes SQLiteOpenHelper run onUpgrade when the database
        // next opens.
        old.setVersion(-1);
        old.close();
        // Re-registers the provider so that the next database access opens the stale file.
        Robolectric.setupContentProvider(AppContentProvider.class, urls.getAuthority());

        // The expected end state has no failed-upgrade flag, an installed database, both version
        // keys at 1, and a torrents table that accepts and returns rows. In other words, the
        // database is rebuilt rather than left half upgraded.
        assertFalse(AppDatabaseHelper.upgradeFailed);
        assertTrue(AppDatabaseHelper.dbInstalled);
        assertEquals(1, sp.getInt("int_db_key", 0));
        assertEquals(1, sp.getInt("sql_compat_version_key", 0));
        insert(TorrentsUserTable.torrentsUserUri, "Name", "new");
        assertEquals("new", read(TorrentsUserTable.torrentsUserUri, "Name", null));
    }

    @Test
    public void backupAgent() {
        assertEquals(MyBackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
        MyBackupAgent agent = Robolectric.setupBackupAgent(MyBackupAgent.class);
        // BackupAgentHelper keeps its helpers in a private dispatcher map, read here by
        // reflection; exactly two keys are expected.
        Map<String, ?> helpers = ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
        assertEquals(Set.of("sharedpref.key", "file.key"), helpers.keySet());
        // The agent's files directory is expected to be the database directory.
        assertEquals(app.getDatabasePath("database").getParentFile(), agent.getFilesDir());
    }
}
