/*
 * Registers two backup helpers with the Android backup framework, one for a shared preferences
 * file and one for the database file, and points the file helper at the database folder by
 * overriding getFilesDir. The framework calls the backup and restore hooks, which hand the work to
 * BackupAgentHelper and log any exception instead of letting it escape. A failed backup also calls
 * requestBackup, which marks the data changed so the framework schedules another pass. The two
 * static methods let other code ask the BackupManager for a backup or a restore.
 */
package com.developer.utsav.magnetdownloader3.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.FullBackupDataOutput;
import android.app.backup.RestoreObserver;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Keep;

import com.developer.utsav.magnetdownloader3.helper.Logger;
import com.developer.utsav.magnetdownloader3.helper.MyHelper;

import java.io.File;

/**
 * Automatically backups and restores user data (sharedpref+db)
 **/
@Keep
public class MyBackupAgent extends BackupAgentHelper
{
    /**
     * Splitting "database.db" on the dot gives ["database", "db"], so this field holds "database",
     * the name passed to both getDatabasePath and FileBackupHelper.
     */
    private final String fileDatabase = "database.db".split("\\.")[0];

    @Override
    public void onCreate()
    {
        Logger.log(Logger.LogLevel.DEBUG, "called: Setting up user data backup(sharedpref+db)");
        // The helper reads and writes the named preferences file; the key passed to addHelper
        // keeps its entries apart from the file helper's entries in the backup set.
        SharedPreferencesBackupHelper sharedPreferencesBackupHelper =new SharedPreferencesBackupHelper(this, "com.developer.sampledev.magnetdownloader3_preferences");
        addHelper("sharedpref.key", sharedPreferencesBackupHelper);
        // FileBackupHelper resolves the name against getFilesDir, which is overridden below, so
        // "database" is looked up in the database folder rather than the usual files folder.
        FileBackupHelper fileBackupHelper = new FileBackupHelper(this, fileDatabase);
        addHelper("file.key", fileBackupHelper);
    }

    /**
     * files are backed up from the database folder
     **/
    @Override
    public File getFilesDir()
    {
        // The parent of the database path is the folder that holds the database; it is created if
        // absent so the helper has a folder to read from and restore into, and the result of
        // mkdirs is not checked.
        File path = getDatabasePath(fileDatabase).getParentFile();
        if(!path.exists())
        {
            path.mkdirs();
        }
        return path;
    }

    @Override
    public void onDestroy() {
        Logger.log(Logger.LogLevel.DEBUG,"called: refwatching");
        super.onDestroy();
    }

    /**
     * called by manager-no need to initiate this backup manually
     **/
    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
    {
        Logger.log(Logger.LogLevel.DEBUG, "called: Backing-up user data with google");
        try{
            super.onBackup(oldState, data,newState);
        }
        catch (Exception e)
        {
            MyHelper.logException(e,"Error in backing up with google");
            // This does not retry at once; it only calls dataChanged, and the framework decides
            // when onBackup runs again.
            requestBackup(getApplicationContext());// try again
        }
    }

    /**
     * called by manager-no need to initiate this backup manually
     **/
    @Override
    public void onFullBackup(FullBackupDataOutput data)
    {
        Logger.log(Logger.LogLevel.DEBUG, "called: performing FullBackup");
        try{
            super.onFullBackup(data);
        }
        catch (Exception e)
        {
            MyHelper.logException(e,"Error in fullbacking up with google");
            requestBackup(getApplicationContext());// try again
        }
    }

    /**
     * Called when RequestRestore is initiated
     * called by manager-no need to initiate this backup manually
     **/
    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) {
        Logger.log(Logger.LogLevel.DEBUG, "called: Restoring user data from google");
        try{
            // Restore errors are only logged, with no second attempt, so a failed restore leaves
            // whatever local data exists.
            super.onRestore(data, appVersionCode, newState);
        } catch (Exception e)
        {
            MyHelper.logException(e,"Error in restoring up user data with google");
        }
    }

    @Override
    public void onRestoreFinished() {
        Logger.log(Logger.LogLevel.DEBUG,"called: restore finished");
        super.onRestoreFinished();
    }

    /**
     * called by manager-no need to initiate this backup manually
     **/
    @Override
    public void onQuotaExceeded(long backupDataBytes, long recentQuota)
    {
        Logger.log(Logger.LogLevel.ERROR,"called: quota exceeded, should not have been");
        // A null exception is passed so the message is logged without a stack trace.
        MyHelper.logException(null,"AutoBackup quota exceeded");
        super.onQuotaExceeded(backupDataBytes, recentQuota);
    }

    public static void requestBackup(Context context)
    {
        BackupManager backupManager = new BackupManager(context);
        backupManager.dataChanged();
    }

    /**
     * The BackupManager reports restore progress and the end result to the given observer.
     */
    public static void requestRestore(Context context, RestoreObserver observer)
    {
        BackupManager backupManager = new BackupManager(context);
        backupManager.requestRestore(observer);
    }
}
