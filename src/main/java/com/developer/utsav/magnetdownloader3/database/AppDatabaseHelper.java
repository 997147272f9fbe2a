/*
 * Keeps one SQLiteOpenHelper for the whole process, reached through getInstance. getInstance also
 * opens the file once, so onCreate or onUpgrade runs and sets the static flags upgradeFailed and
 * dbInstalled. reinstall, release, backup and releaseBackup work on that shared instance and on
 * the application context stored by the first getInstance, so getInstance must run before them.
 * attachDatabase must run before copyTables, which reads the attached alias and always detaches
 * it. setVersion keeps version numbers in the default shared preferences.
 */
package com.developer.utsav.magnetdownloader3.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.developer.utsav.magnetdownloader3.R;
import com.developer.utsav.magnetdownloader3.helper.Logger;
import com.developer.utsav.magnetdownloader3.helper.MyHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's one database, the file "database" (MyBackupAgent backs it up). urls and download hold
 * the websites' layouts and are replaced whole by an update; the _user tables hold the user's own
 * data and survive updates.
 */
public final class AppDatabaseHelper extends SQLiteOpenHelper {

    static final String DATABASE_NAME = "database";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an existing file the next time it is
     * opened.
     */
    private static final int DATABASE_VERSION = 1;
    // The version of the website data shipped with a fresh install.
    private static final int SHIPPED_DB_VERSION = 1;
    /**
     * attachDatabase gives the update file this schema name, and copyTables reads and detaches it
     * under the same name.
     */
    private static final String UPDATE_ALIAS = "updatedb";

    private static AppDatabaseHelper instance;
    /**
     * Set only by the first getInstance. reinstall, backup, backupFile and releaseBackup
     * dereference it, so they need a getInstance call before them.
     */
    private static Context appContext;

    // Set when onUpgrade failed: no usable database is installed until a reinstall.
    public static boolean upgradeFailed = false;
    /**
     * Starts true and turns false only when onUpgrade fails. onCreate sets it back, so reinstall
     * returns true once the new file has its schema.
     */
    public static boolean dbInstalled = true;

    /**
     * Order matters: onUpgrade re-runs SCHEMA[0] and SCHEMA[1] as the urls and download tables, so
     * moving entries would rebuild the wrong tables. The trigger must follow its table. With the
     * limit of 10, the eleventh insert makes the count 11, so the row with the smallest _id is
     * deleted.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE urls (_id INTEGER PRIMARY KEY, Website_name TEXT, Search_link TEXT, Link_type INTEGER DEFAULT 0,"
                    + " Layout_type INTEGER DEFAULT 0, Config_index INTEGER DEFAULT 0, Torrent_site_type INTEGER DEFAULT 0,"
                    + " Row_start INTEGER DEFAULT 0, Row_end_skip INTEGER DEFAULT 0, Next_page_selector TEXT, Next_page_index INTEGER DEFAULT 0,"
                    + " Container_selector TEXT, Name_selector TEXT, Title_selector TEXT, Size_selector TEXT, Seeds_selector TEXT,"
                    + " Leech_selector TEXT, Date_selector TEXT, Detail_link_selector TEXT, Torrent_link_selector TEXT,"
                    + " Magnet_link_selector TEXT, Extra_link_selector TEXT, Name_column INTEGER DEFAULT 0, Title_column INTEGER DEFAULT 0,"
                    + " Size_column INTEGER DEFAULT 0, Seeds_column INTEGER DEFAULT 0, Leech_column INTEGER DEFAULT 0,"
                    + " Date_column INTEGER DEFAULT 0, Detail_link_column INTEGER DEFAULT 0, Torrent_link_column INTEGER DEFAULT 0,"
                    + " Magnet_link_column INTEGER DEFAULT 0, Extra_link_column INTEGER DEFAULT 0)",
            "CREATE TABLE download (_id INTEGER PRIMARY KEY, Host TEXT, Require_proxy INTEGER DEFAULT 0, Magnet TEXT, Torrent TEXT)",
            "CREATE TABLE urls_user (_id INTEGER PRIMARY KEY, Website_name TEXT, Host TEXT, Require_proxy INTEGER DEFAULT 0,"
                    + " Proxy TEXT, Response_time INTEGER DEFAULT 0, Search_order INTEGER DEFAULT 0, Working_color INTEGER DEFAULT 0,"
                    + " Status INTEGER DEFAULT 1)",
            "CREATE TABLE torrents_user (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, Size TEXT, Magnet TEXT, Torrent TEXT, Link TEXT)",
            "CREATE TABLE custom_search_user (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT UNIQUE)",
            "CREATE TABLE history_user (_id INTEGER PRIMARY KEY AUTOINCREMENT, Query TEXT)",
            // Keeps the newest 10 searches; SettingsFragment replaces it when the limit changes.
            "CREATE TRIGGER history_user AFTER INSERT ON history_user BEGIN delete from history_user where _id =(select min(_id) from history_user ) and (select count(*) from history_user )>10; END;"
    };

    private AppDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized AppDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            appContext = context.getApplicationContext();
            instance = new AppDatabaseHelper(appContext);
            // Opened once here, so a failed upgrade has marked its flags before the content
            // provider's start reads them and reinstalls.
            try {
                instance.getWritableDatabase();
            } catch (RuntimeException e) {
                // The failure is only logged, and the instance is still returned. The flags stay
                // as onUpgrade left them, for later callers to read.
                MyHelper.logException(e, "Opening the database failed");
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
        dbInstalled = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The website tables are replaced whole anyway; the user tables keep their rows. A failure
        // leaves no usable database, which the content provider's start repairs with a reinstall.
        try {
            db.execSQL("DROP TABLE IF EXISTS urls");
            db.execSQL("DROP TABLE IF EXISTS download");
            // Rebuilt from the same statements as a fresh install, so urls and download come back
            // empty until the next website-data update fills them.
            db.execSQL(SCHEMA[0]);
            db.execSQL(SCHEMA[1]);
        } catch (RuntimeException e) {
            upgradeFailed = true;
            dbInstalled = false;
            // Rethrown so the open itself fails and getInstance's catch receives it, with both
            // flags already set.
            throw e;
        }
    }

    /**
     * Deletes the database file and creates it afresh; with backupFirst the old file is copied
     * aside first (backup(true)).
     */
    public static synchronized boolean reinstall(boolean backupFirst) {
        // With backupFirst, a failed copy returns false before anything is closed or deleted.
        if (backupFirst && !backup(true)) {
            return false;
        }
        if (instance != null) {
            instance.close();
        }
        appContext.deleteDatabase(DATABASE_NAME);
        instance = new AppDatabaseHelper(appContext);
        instance.getWritableDatabase();
        // Cleared only after the new file has opened. If getWritableDatabase throws, the exception
        // propagates and the flag stays set.
        upgradeFailed = false;
        return dbInstalled;
    }

    /**
     * Records a fresh install: the shipped website data's version, and no SQL update run yet.
     */
    public static void setup(Context context) {
        setVersion(context, SHIPPED_DB_VERSION, true);
    }

    /**
     * Lets the next getInstance open the database file anew.
     */
    public static synchronized void release() {
        if (instance != null) {
            instance.close();
        }
        // Dropping the reference makes the next getInstance build a new helper and open the file
        // again, running onCreate or onUpgrade as needed.
        instance = null;
    }

    /**
     * Stores the whole-database version under "int_db_key", where AppDatabaseUpdater reads it.
     * resetSqlUpdates also marks the SQL updates as never run, as a fresh install needs.
     */
    public static void setVersion(Context context, int version, boolean resetSqlUpdates) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("int_db_key", version);
        if (resetSqlUpdates) {
            editor.putInt("sql_compat_version_key", 1)
                    .putInt("sql_latest_version_key", 1)
                    .putInt(context.getString(R.string.compat_sql_executed_flag), 0)
                    .putInt(context.getString(R.string.latest_sql_executed_flag), 0);
        }
        // One apply writes int_db_key and any reset keys together. Readers in this process see
        // them at once, and the disk write follows asynchronously.
        editor.apply();
    }

    private static File backupFile() {
        // Only backup and releaseBackup use this file. A later backup(true) overwrites it, because
        // copy opens its target without append.
        return appContext.getDatabasePath(DATABASE_NAME + ".bak");
    }

    /**
     * true copies the closed database file aside, false copies that copy back over it.
     */
    public static boolean backup(boolean save) {
        File database = appContext.getDatabasePath(DATABASE_NAME);
        try {
            if (save) {
                copy(database, backupFile());
            } else {
                copy(backupFile(), database);
            }
            // Any exception, such as a missing source when no backup exists yet, is logged and
            // reported as false rather than thrown.
            return true;
        } catch (Exception e) {
            MyHelper.logException(e, "Database backup failed, save=" + save);
            return false;
        }
    }

    public static void releaseBackup() {
        backupFile().delete();
    }

    private static void copy(File from, File to) throws Exception {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to, false)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the file, which ends the loop. For example, a
            // 20000-byte file is copied in chunks of 8192, 8192 and 3616 bytes.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Attaches the downloaded update database; returns how many websites it holds.
     */
    public static int attachDatabase(SQLiteDatabase database, String path) {
        // The path is passed as a bound argument, while the alias is a fixed constant in the SQL
        // text. The attachment stays after this method returns, and copyTables removes it.
        database.execSQL("ATTACH DATABASE ? AS " + UPDATE_ALIAS, new Object[]{path});
        try (Cursor cursor = database.rawQuery("SELECT count(*) FROM " + UPDATE_ALIAS + ".urls", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * Replaces the website tables with the attached update's rows, gives urls_user each website's
     * new name and host, and adds urls_user rows for new websites; the user tables keep their
     * rows. An update without websites is refused (throws), so the caller restores its backup.
     */
    public static void copyTables(SQLiteDatabase database, int websiteCount) {
        try {
            if (websiteCount <= 0) {
                throw new IllegalStateException("Update database holds no websites");
            }
            // Everything runs in one transaction. If any statement below throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back, leaving urls,
            // download and urls_user as they were.
            database.beginTransaction();
            try {
                database.execSQL("DELETE FROM urls");
                // SELECT * copies by column position, so the update file's urls and download
                // tables must match SCHEMA in the order and number of their columns.
                database.execSQL("INSERT INTO urls SELECT * FROM " + UPDATE_ALIAS + ".urls");
                database.execSQL("DELETE FROM download");
                database.execSQL("INSERT INTO download SELECT * FROM " + UPDATE_ALIAS + ".download");
                try (Cursor cursor = database.rawQuery("SELECT _id, Website_name, Search_link FROM urls", null)) {
                    while (cursor.moveToNext()) {
                        ContentValues values = new ContentValues();
                        values.put("Website_name", cursor.getString(1));
                        // Host is the host part of Search_link, or null when Search_link is null.
                        values.put("Host", cursor.getString(2) == null ? null : Uri.parse(cursor.getString(2)).getHost());
                        // The search stores working colours by name, so a renamed website's row takes the new one.
                        if (database.update("urls_user", values, "_id = ?", new String[]{cursor.getString(0)}) == 0) {
                            values.put("_id", cursor.getInt(0));
                            values.put("Search_order", cursor.getInt(0));
                            database.insertOrThrow("urls_user", null, values);
                        }
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } finally {
            // This also runs when websiteCount is 0 or a statement threw, so the alias never stays
            // attached after copyTables.
            database.execSQL("DETACH DATABASE " + UPDATE_ALIAS);
        }
    }
}
