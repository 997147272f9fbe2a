/*
 * Runs a background thread that polls a remote text manifest and applies database updates to the
 * app's SQLite database through AppDatabaseHelper. Each pass reads integers from the manifest in a
 * fixed order and stores a minimum version code and a crash-report flag in default
 * SharedPreferences. It may then download a whole replacement database, back up the current one
 * and copy the new tables in, and after that run two lists of SQL statements ("compat" and
 * "latest") whose progress is saved in preferences. stop, wakeUp and resume steer the thread
 * through the volatile cancelled flag and interrupts, and every exit on cancellation calls
 * stopService.
 */
package com.developer.utsav.magnetdownloader3.database;

import android.app.Service;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.developer.utsav.magnetdownloader3.R;
import com.developer.utsav.magnetdownloader3.helper.MyHelper;
import com.developer.utsav.magnetdownloader3.helper.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Scanner;

public final class AppDatabaseUpdater {

    /**
     * Set true after the thread starts and never reset here, so a second start on the same
     * instance does nothing, even after the thread has ended.
     */
    public boolean running = false;
    public static String updateDirectory;
    final Service service;
    /**
     * Volatile because stop writes it on the caller's thread while the worker reads it between
     * steps. Once true it is never cleared.
     */
    volatile boolean cancelled = false;

    public AppDatabaseUpdater(Service service) {
        this.service = service;
    }

    /**
     * Cleared by the worker on exit, by stop and by stopService, so a null value tells wakeUp,
     * resume and stop that no worker is running.
     */
    Thread updateThread;

    /**
     * Synchronized with stop, wakeUp and resume, so the running check and the thread creation
     * cannot interleave with them.
     */
    public final synchronized void start() {
        if (running) return; // already running

        Logger.log(Logger.LogLevel.DEBUG, "Starting AppDBUpdater");

        updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Maps title to body for the notifications shown at the end of a pass. Insertion
                // order is kept, and a repeated title replaces the earlier body.
                LinkedHashMap<String, String> notifications = new LinkedHashMap<>();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(service);
                // Read once per thread, so changing the preference takes effect only on the next
                // start.
                final boolean showNotification = sp.getBoolean(service.getString(R.string.pref_update_notification), true);
                // Compared with a counter in the manifest so that each shipped notification is
                // queued at most once.
                int shippedNotificationCounter = sp.getInt("shipped_notification_counter", 0);

                Logger.log(Logger.LogLevel.DEBUG, "Checking for internal update: WholeDB");
                // stays true unless downloading or installing the latest whole database failed
                boolean was_working = true;
                AppDatabaseHelper helper = null;
                // All three local versions default to 1, so the manifest must offer at least 2 to
                // trigger that update. They are read once, before the loop.
                int local_updated_db_version = sp.getInt("int_db_key", 1);
                int localSqlVersionCompat = sp.getInt("sql_compat_version_key", 1);
                int localSqlVersionLatest = sp.getInt("sql_latest_version_key", 1);
                // Each iteration is one pass. Only a plain IOException reaches the hourly sleep
                // and a new pass, an InterruptedIOException retries at once, and every other path
                // breaks.
                while (true) {

                    boolean update_successful = false;
                    Scanner scanner = null;

                    try {

                        if (cancelled) {
                            Logger.log(Logger.LogLevel.INFO, "Internal update checkAndPerform cancelled");
                            stopService();
                            break;
                        }

                        URL url = new URL("https://updates.example/db_updater.txt");
                        // The delimiter is a single whitespace character, so two whitespace
                        // characters in a row give an empty token. nextInt then throws, and the
                        // generic catch below ends the thread.
                        scanner = new Scanner(url.openStream()).useDelimiter("\\s");
                        int latest_app_version_code = scanner.nextInt();

                        // Compared against the literal 2. Each pass with a larger value shows an
                        // app-update notification when notifications are enabled.
                        if (latest_app_version_code > 2) {
                            if (showNotification) {
                                MyHelper.showUpdateNotification(service, service.getString(R.string.app_name), "App update available for download");
                            }
                        }

                        int new_lowest_app_version_code = scanner.nextInt();
                        // Saved on every pass that gets this far, whether or not database updates
                        // are live.
                        PreferenceManager.getDefaultSharedPreferences(service).edit().putInt(service.getString(R.string.sp_versioncode_disable), new_lowest_app_version_code).apply();
                        int acra = scanner.nextInt();
                        // Only exactly 1 enables it; any other integer stores false.
                        boolean acraEnabled = acra == 1;
                        PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("acra.enable", acraEnabled).apply();
                        int is_whole_db_update_live = scanner.nextInt(); //db update live or not
                        // A 0 ends the thread without sleeping, without notifications and without
                        // stopService, so the Service keeps running.
                        if (is_whole_db_update_live == 0) {
                            Logger.log(Logger.LogLevel.INFO, "Internal updates are not live");
                            break;
                        }
                        // The same variable now takes the whole-database flag; the value read
                        // above served only as the global gate.
                        is_whole_db_update_live = scanner.nextInt(); //wholedb update live or not
                        int db_version_for_maindb_update = scanner.nextInt(); //wholedb internal versionname (not application versionname)
                        int sql_compat_live = scanner.nextInt();
                        int sqlUpdateVersionCompat = scanner.nextInt();
                        int sql_latest_live = scanner.nextInt();
                        int sqlUpdateVersionLatest = scanner.nextInt();
                        String notification = service.getString(R.string.database_updation_notification_default);

                        // The first nextLine consumes the rest of the integer line. The next line
                        // is the "title$body" notification, and an optional line after it starts
                        // with a counter followed by another "title$body".
                        if (scanner.hasNextLine()) {
                            scanner.nextLine();
                            if (scanner.hasNextLine())
                                notification = scanner.nextLine();

                            if (scanner.hasNextLine()) {
                                try {
                                    int temp = scanner.nextInt();
                                    // Example: stored 3 and manifest 4 queues the notification and
                                    // stores 4, so a later pass that also reads 4 skips it. If the
                                    // text has no '$', shipped[1] throws before the counter is
                                    // saved.
                                    if (shippedNotificationCounter < (temp)) {
                                        String[] shipped = scanner.nextLine().trim().split("\\$");
                                        // Queued even when showNotification is false, unlike the
                                        // database notification below.
                                        notifications.put(shipped[0], shipped[1]);
                                        sp.edit().putInt("shipped_notification_counter", temp).apply();
                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                        // The finally block closes it again, which has no further effect on a
                        // closed Scanner.
                        scanner.close();


                        // Example: local 1 and remote 2 installs the update, while equal versions
                        // skip it. The flag must be exactly 1.
                        if (!(is_whole_db_update_live == 1 && db_version_for_maindb_update > local_updated_db_version)) {
                            Logger.log(Logger.LogLevel.INFO, "No WholeDB update available/not live for current app main db version");
                        } else { //WholeDB UPDATE


                            Logger.log(Logger.LogLevel.INFO, "WholeDB update available-force updating");
                            // Kept in the outer variable so the SQL steps below reuse it. When
                            // this branch is skipped it stays null and runSqlUpdate fetches its
                            // own.
                            helper = AppDatabaseHelper.getInstance(service);
                            //download database
                            boolean download_successful = false;
                            if (cancelled) {
                                Logger.log(Logger.LogLevel.INFO, "Internal update checkAndPerform cancelled");
                                stopService();
                                break;
                            }
                            try {
                                String download_url = "https://updates.example/db_update_latest.db";
                                // Blocks, retrying hourly while the connection cannot be opened.
                                // It returns false on cancellation or when copying the stream
                                // fails.
                                download_successful = downloadDatabase(download_url, getDownloadDir(service), "update.db");
                            } catch (Exception e) {
                                MyHelper.logException(e, "Some error in downloading copying update database");
                            }

                            if (!download_successful) {
                                if (cancelled) {
                                    Logger.log(Logger.LogLevel.INFO, "Internal update checkAndPerform cancelled");
                                    stopService();
                                    break;
                                }
                                // Blocks only the "latest" SQL list below. The "compat" list still
                                // runs.
                                was_working = false;
                            } else {
                                // Replaces the tables from the downloaded file and restores the
                                // backup itself if that fails.
                                update_successful = performWholeDbUpdate(service, db_version_for_maindb_update, helper);

                                if (update_successful && showNotification) {
                                    try {
                                        String[] parts = notification.split("\\$");
                                        // Without a '$', parts[1] throws; the error is logged and
                                        // the pass goes on.
                                        notifications.put(parts[0], parts[1]);
                                    } catch (Exception e) {
                                        MyHelper.logException(e, "Update Notification building error(db)");
                                    }
                                }
                                // A failed install also blocks the "latest" SQL list.
                                was_working = update_successful;
                            }

                            //delete database
                            File f = new File(getDownloadDir(service) + "update.db");
                            // Removed whether or not the install worked, so a later pass downloads
                            // a fresh copy. The delete result is ignored.
                            f.delete();

                        } //WHOLEDB UPDATE END

                        //SQL UPDATE

                        if (cancelled) {
                            Logger.log(Logger.LogLevel.INFO, "Internal update checkAndPerform cancelled");
                            stopService();
                            break;
                        }

                        Logger.log(Logger.LogLevel.DEBUG, "Checking for internal update: SQL Update");
                        // Runs whatever the whole-database step did. Example: manifest version 3
                        // and local 1 runs the list.
                        if ((sql_compat_live == 1) && (sqlUpdateVersionCompat > localSqlVersionCompat)) {
                            if (runSqlUpdate(service, true, sp, helper, "https://updates.example/db_update_sql_compat.txt", R.string.compat_sql_executed_flag,
                                    notifications, showNotification)) {
                                // The version is saved only when runSqlUpdate reports success.
                                // Statements already processed are skipped on the next run through
                                // the saved statement counter.
                                sp.edit().putInt("sql_compat_version_key", sqlUpdateVersionCompat).apply();
                            }
                        } else {
                            Logger.log(Logger.LogLevel.INFO, "SQL Compat: Skipping sql update (not live or already updated).");
                        }

                        if (cancelled) {
                            Logger.log(Logger.LogLevel.INFO, "Internal update checkAndPerform cancelled");
                            stopService();
                            break;
                        }

                        // SQL_LATEST only applies while the latest whole database is installed
                        if (was_working && (sql_latest_live == 1) && (sqlUpdateVersionLatest > localSqlVersionLatest)) {
                            // Same procedure as the compat list, with its own URL and its own
                            // counter key.
                            if (runSqlUpdate(service, false, sp, helper, "https://updates.example/db_update_sql_latest.txt", R.string.latest_sql_executed_flag,
                                    notifications, showNotification)) {
                                sp.edit().putInt("sql_latest_version_key", sqlUpdateVersionLatest).apply();
                            }
                        } else {
                            Logger.log(Logger.LogLevel.INFO, "SQL Latest(Non-compat): Skipping SQL update (latest DB not installed or not live or already updated).");
                        }

                        if (cancelled) {
                            Logger.log(Logger.LogLevel.INFO, "Internal update checkAndPerform cancelled");
                            stopService();
                            break;
                        }

                        //SHOW NOTIFICATIONS and then break

                        for (String key : notifications.keySet()) {
                            // Shown only when a pass gets this far; a cancellation above discards
                            // everything queued.
                            MyHelper.showNotification(service, key, notifications.get(key));
                        }

                        // A completed pass ends the thread but does not stop the Service.
                        break;


                    } catch (InterruptedIOException e) {
                        // InterruptedIOException extends IOException, so it has to be caught
                        // first. Unless cancelled, it retries at once without the hourly sleep.
                        if (cancelled) {
                            Logger.log(Logger.LogLevel.INFO, "Internal update checkAndPerform cancelled");
                            stopService();
                            break;
                        }
                        Logger.log(Logger.LogLevel.INFO, "Continuing checking internal updates after was working+was not already interrupted+interrupted that internet available");
                        continue;
                    } catch (IOException e) {
                        // Falls through to the hourly sleep and then a new pass.
                        MyHelper.logException(e, "WholeDB IOException in checking update");
                    } catch (Exception e) {
                        // Covers manifest parse errors such as a missing or non-integer token, and
                        // ends the thread without stopService.
                        MyHelper.logException(e, "Some Exception in AppDatabaseUpdater");
                        break;
                    } finally {
                        if (scanner != null) scanner.close();
                    }

                    try {
                        Logger.log(Logger.LogLevel.INFO, "Internal update checkAndPerform thread going to sleep");
                        // 3,600,000 ms. wakeUp and resume interrupt it, and the loop then starts a
                        // new pass at once.
                        Thread.sleep(1 * 60 * 60 * 1000); //1hour
                    } catch (InterruptedException e) {
                        if (cancelled) {
                            Logger.log(Logger.LogLevel.INFO, "Internal update checkAndPerform cancelled");
                            stopService();
                            break;
                        }
                        Logger.log(Logger.LogLevel.INFO, "Continuing checking internal updates after sleep");
                    }
                }

                // Lets wakeUp, resume and stop see that no worker is alive, although running stays
                // true.
                updateThread = null;
            }
        });
        updateThread.start();
        running = true;
    }

    /**
     * Fetches a statement list with one "sql$title$body" entry per line, skips the count already
     * stored under sql_executed_flag, runs the rest and stores the new total. A failing statement
     * is logged but does not make the result false. Only cancellation or a failure to open the
     * database does.
     */
    final boolean runSqlUpdate(Service service, boolean compat, final SharedPreferences sp, AppDatabaseHelper helper, String update_url, int sql_executed_flag, LinkedHashMap<String, String> notifications, boolean showNotifications) {
        boolean out = true;
        SQLiteDatabase database = null;

        while (true) {

            Scanner scanner;
            try {

                URL url = new URL(update_url);
                // Tokens are whole lines because the delimiter is the platform line separator.
                scanner = new Scanner(url.openStream()).useDelimiter(System.getProperty("line.separator"));

            } catch (InterruptedIOException e) {
                if (cancelled) {
                    Logger.log(Logger.LogLevel.INFO, "Internal update checkAndPerform cancelled");
                    return false;
                }
                Logger.log(Logger.LogLevel.INFO, "Continuing checking internal updates after was working+was not already interrupted+interrupted that internet available");
                continue;
            } catch (IOException e) {
                MyHelper.logException(e, "SQL Update: Error fetching sqlite statmenents for update. Compat=" + compat);
                try {
                    Logger.log(Logger.LogLevel.INFO, "Internal update checkAndPerform thread going to sleep");
                    // A fetch failure waits an hour and fetches again; it never returns false
                    // unless cancelled.
                    Thread.sleep(1 * 60 * 60 * 1000); //1hour
                } catch (InterruptedException ignored) {
                    if (cancelled) {
                        Logger.log(Logger.LogLevel.INFO, "Internal update checkAndPerform cancelled");
                        return false;
                    }
                    Logger.log(Logger.LogLevel.INFO, "Continuing checking internal updates after sleep");
                }
                continue;
            }

            int skip = sp.getInt(service.getString(sql_executed_flag), 0);

            //skip statements
            skipStatements(scanner, skip);

            // When nothing is left after skipping, it returns true without opening the database.
            if (scanner.hasNext()) {

                Logger.log(Logger.LogLevel.INFO, "SQL update available-force updating. Compat=" + compat);

                // Only the parameter copy is set; the caller's helper stays unchanged.
                if (helper == null)
                    helper = AppDatabaseHelper.getInstance(service);

                int statements = 0;
                StringBuilder errors = null;

                try {
                    database = helper.getWritableDatabase();

                    while (true) {

                        if (!scanner.hasNext())
                            break;

                        // next[0] is the SQL, so a statement cannot contain '$'. Missing title or
                        // body parts throw only when the notification is queued.
                        String[] next = scanner.next().split("\\$");

                        boolean executed = true;
                        try {
                            // One failing statement does not stop the rest. Its message and SQL go
                            // into a single log entry after the loop.
                            database.execSQL(next[0]);
                        } catch (Exception e) {
                            if (errors == null) {
                                errors = new StringBuilder();
                            }
                            errors.append("Exception Message: ").append(e.getLocalizedMessage()).append(" & SQL Statement: ").append(next[0]).append("\n");
                            executed = false;
                        }

                        if (executed) { //successfuly run
                            //showNotification if opted
                            if (showNotifications) {
                                try {
                                    notifications.put(next[1], next[2]);
                                } catch (Exception e) {
                                    MyHelper.logException(e, "Update Notification building error(sql)");
                                }
                            }

                        }

                        // failed statements count as processed too
                        statements++;
                    }

                    if (errors != null)
                        MyHelper.logException(null, "SQL Update: Error in executing SQL Statement. Compat=" + compat + " # SQL Details # " + errors.toString());
                } catch (Exception e) {
                    // Reached when getWritableDatabase or reading the list fails. The finally
                    // block still saves the count of statements processed so far.
                    MyHelper.logException(e, "SQL Update: Error in getWritableDatabase for SQL_UPDATE after attempt DB_Update. Compat=" + compat);
                    out = false;
                } finally {
                    // Always saves the processed total, so the next run does not repeat those
                    // statements, including ones that failed.
                    sp.edit().putInt(service.getString(sql_executed_flag), statements + skip).apply();
                }

                Logger.log(Logger.LogLevel.INFO, "SQL Update: SQL DB update-executed executable statements. Compat=" + compat);

            } else {
                Logger.log(Logger.LogLevel.INFO, "No SQL update available skipping. Compat=" + compat);
                out = true;
            }
            scanner.close();
            return out;
        }
    }

    /**
     * Stops early if the list has fewer lines than skip, leaving nothing to run.
     */
    private static void skipStatements(Scanner scanner, int skip) {
        for (int i = 0; i < skip && scanner.hasNext(); i++) {
            scanner.next();
        }
    }

    /**
     * Closes the helper and takes a backup while holding the helper's monitor, attaches the
     * downloaded file, copies its tables and records the new version. On any exception it calls
     * backup(false) to restore and returns false. releaseBackup runs on every path, including the
     * early return.
     */
    static boolean performWholeDbUpdate(Service service, int db_version_for_maindb_update, AppDatabaseHelper helper) {
        boolean outcome = true;
        try {
            synchronized (helper) {
                helper.close();

                boolean done = AppDatabaseHelper.backup(true);
                if (!done) {
                    MyHelper.logException(null, "local backup of database failed");
                    // Returns before touching the tables; the finally block still calls
                    // releaseBackup.
                    return false;
                }
            }

            // Reopens the database that was closed for the backup.
            SQLiteDatabase database = helper.getWritableDatabase();
            // The result of attachDatabase is passed on to copyTables.
            int i = AppDatabaseHelper.attachDatabase(database, AppDatabaseUpdater.getDownloadDir(service) + "update.db");
            AppDatabaseHelper.copyTables(database, i);

            // Recorded only after the copy succeeds, so a failure leaves the old version and a
            // later pass tries again.
            AppDatabaseHelper.setVersion(service, db_version_for_maindb_update, false);
            Logger.log(Logger.LogLevel.INFO, "WholeDB update: upgradation successful- AppWide Version(as shipped might have been updated)-" + '1' + " & INTERNAL_VERSION-" + db_version_for_maindb_update);


        } catch (Exception e) {

            //restore backup
            try {
                synchronized (helper) {
                    try {
                        // A failed close is only logged, so the restore below still runs.
                        helper.close();
                    } catch (Exception e2) {
                        Logger.log(Logger.LogLevel.WARN, "Ignored Exception message:-" + e2.getLocalizedMessage());
                        e2.printStackTrace();
                    }
                    AppDatabaseHelper.backup(false);
                }
            } catch (Exception ex) {
                MyHelper.logException(ex, "Error: Restoring backup database");
            }

            MyHelper.logException(e, "WholeDB update: Error upgrading(non-user:attach+drop+copy or user:adding new rows) although download+copy was successfull");
            outcome = false;
        } finally {
            AppDatabaseHelper.releaseBackup();
        }
        return outcome;
    }

    /**
     * Opens the URL, retrying at once after an interrupted open and hourly after other open
     * errors. It then writes the stream to filePath + fileName. A copy failure is not retried and
     * returns false.
     */
    final boolean downloadDatabase(String databaseFileUrl, String filePath, String fileName) {

        boolean outcome = false;

        Logger.log(Logger.LogLevel.DEBUG, "WholeDB update: Downloading & copying database (update)");
        while (true) {
            InputStream in;
            OutputStream out = null;
            try {
                //prepare streams
                URL updatedDbUrl = new URL(databaseFileUrl);
                URLConnection urlConnection = updatedDbUrl.openConnection();
                in = urlConnection.getInputStream();
            } catch (InterruptedIOException e) {
                if (cancelled) {
                    Logger.log(Logger.LogLevel.INFO, "Internal update checkAndPerform cancelled");
                    return outcome;
                }
                Logger.log(Logger.LogLevel.INFO, "Continuing checking internal updates after was working+was not already interrupted+interrupted that internet available");
                continue;
            } catch (IOException e) {
                Logger.log(Logger.LogLevel.ERROR, "WholeDB update: Error download database:" + e.getLocalizedMessage());
                e.printStackTrace();
                try {
                    Logger.log(Logger.LogLevel.INFO, "Internal update checkAndPerform thread going to sleep");
                    Thread.sleep(1 * 60 * 60 * 1000); //1hour
                } catch (InterruptedException e2) {
                    if (cancelled) {
                        Logger.log(Logger.LogLevel.INFO, "Internal update checkAndPerform cancelled");
                        return outcome;
                    }
                    Logger.log(Logger.LogLevel.INFO, "Continuing checking internal updates after sleep");
                }
                continue;
            }

            try {
                // filePath must end in a separator; getDownloadDir adds one.
                String prepared_path = filePath + fileName;
                int read = 0;

                File downloadDir = new File(filePath);
                File downloadedFile = new File(prepared_path);

                if (!downloadDir.exists()) downloadDir.mkdirs();
                if (!downloadedFile.exists()) downloadedFile.createNewFile();

                // false truncates any earlier download instead of appending to it.
                out = new FileOutputStream(prepared_path, false);
                byte[] buffer = new byte[1024];

                //begin downloading
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }

                //successful
                outcome = true;
            } catch (IOException e) {
                MyHelper.logException(e, "WholeDB update: Error copying downloaded update database:" + e.getLocalizedMessage());
            } finally {
                try {
                    // The input is closed before out is used, so it is still closed when the
                    // output never opened and out.flush throws.
                    in.close();
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (outcome) {
                Logger.log(Logger.LogLevel.INFO, "Update successfully downloaded & copied, now will install");
            }
            return outcome;
        }//endwhile
    }

    /**
     * Interrupts only while the worker is in TIMED_WAITING, such as the hourly sleep, so active
     * network or database work is left alone.
     */
    public final synchronized void wakeUp() {
        Logger.log(Logger.LogLevel.DEBUG, "checking ifSleeping than wakeup");
        if (updateThread != null && updateThread.isAlive()) {
            if (updateThread.getState() == Thread.State.TIMED_WAITING) {
                updateThread.interrupt();
            }
        }
    }

    /**
     * Interrupts whenever the worker is alive. If it is busy, the interrupt flag stays set and the
     * next Thread.sleep throws at once, so the loop starts a new pass without waiting.
     */
    public final synchronized void resume() {
        Logger.log(Logger.LogLevel.DEBUG, "continuing AppDBUpdater update");
        if (updateThread != null && updateThread.isAlive()) {
            updateThread.interrupt();
        }
    }

    public final synchronized void stop() {
        Logger.log(Logger.LogLevel.DEBUG, "stopping AppDBUpdater update");
        // Set before the interrupt, so the worker treats the interrupt as a cancellation and not
        // as a wake-up.
        cancelled = true;
        if (updateThread != null && updateThread.isAlive()) {
            updateThread.interrupt();
            updateThread = null;
        } else { //not running
            // With no live worker nobody else would stop the Service, so it is stopped here.
            stopService();
        }
    }

    /**
     * Called from the worker after a cancellation and from stop when no worker is alive.
     */
    final void stopService() {
        updateThread = null;
        service.stopSelf();
    }

    static String getDownloadDir(Service service) {
        // The trailing "/" lets callers append a file name directly.
        return (service.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/");
    }
}
