/*
 * Exposes the app's SQLite tables through content URIs, using a UriMatcher to turn each path into
 * a code and a switch in each operation to pick the table. query, insert, delete and update work
 * on six plain tables, query also serves an inner join of urls with urls_user, update has a task
 * that writes to urls_user and download together, and bulkInsert runs per-row updates on
 * urls_user. Every operation uses the one AppDatabaseHelper obtained in onCreate, and when an
 * earlier upgrade failed and no database is installed, onCreate reinstalls and sets up the
 * database before any query runs. Errors and unknown URIs are logged rather than thrown, so
 * callers get null, 0 or the input URI back.
 */
package com.developer.utsav.magnetdownloader3.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.Keep;

import com.developer.utsav.magnetdownloader3.helper.Logger;
import com.developer.utsav.magnetdownloader3.helper.MyHelper;

@Keep
public class AppContentProvider extends ContentProvider
{
	/**
	 * Match codes 1 to 6 name single tables, 7 the join, and 8 to 11 tasks that update rows
	 * instead of mapping to one table.
	 */
	private static final int MC_TABLE_URLS =1;
	private static final int MC_TABLE_DOWNLOAD =2;
	private static final int MC_TABLE_URLS_USER =3;

	private static final int MC_TABLE_TORRENTS_USER =4;
	private static final int MC_TABLE_CUSTOM_SEARCH_USER =5;

	private static final int MC_TABLE_HISTORY_USER =6;



	private static final int MC_JOINS_URLS_MERGE =7;
	private static final int MC_TASK_REQUIRE_PROXY =8;
	private static final int MC_TASK_SEARCH_ORDER =9;
	private static final int MC_TASK_WORKING_COLOR =10;
	private static final int MC_TASK_RESPONSE_TIME =11;


	/**
	 * Paths that were not registered match NO_MATCH, which falls to the default branch of each
	 * switch.
	 */
	private static final UriMatcher uriMatcher=new UriMatcher(UriMatcher.NO_MATCH);
	static
	{

		// The authority here must equal the one in ProviderUris, or no URI built there will match.
		uriMatcher.addURI("com.developer.sampledev.magnetdownloader3.provider","urls", MC_TABLE_URLS);
		uriMatcher.addURI("com.developer.sampledev.magnetdownloader3.provider","download", MC_TABLE_DOWNLOAD);
		uriMatcher.addURI("com.developer.sampledev.magnetdownloader3.provider","urls_user", MC_TABLE_URLS_USER);

		uriMatcher.addURI("com.developer.sampledev.magnetdownloader3.provider","torrents_user", MC_TABLE_TORRENTS_USER);
		uriMatcher.addURI("com.developer.sampledev.magnetdownloader3.provider","custom_search_user", MC_TABLE_CUSTOM_SEARCH_USER);

		uriMatcher.addURI("com.developer.sampledev.magnetdownloader3.provider","history_user", MC_TABLE_HISTORY_USER);



		uriMatcher.addURI("com.developer.sampledev.magnetdownloader3.provider","urls_merge", MC_JOINS_URLS_MERGE);

		uriMatcher.addURI("com.developer.sampledev.magnetdownloader3.provider","userproxy", MC_TASK_REQUIRE_PROXY);
		uriMatcher.addURI("com.developer.sampledev.magnetdownloader3.provider","searchOrder", MC_TASK_SEARCH_ORDER);
		uriMatcher.addURI("com.developer.sampledev.magnetdownloader3.provider","working_color", MC_TASK_WORKING_COLOR);
		uriMatcher.addURI("com.developer.sampledev.magnetdownloader3.provider","response_time", MC_TASK_RESPONSE_TIME);


	}

    private AppDatabaseHelper appDBHelper;

	@Override
	public boolean onCreate()
    {
	    Logger.log(Logger.LogLevel.DEBUG,"ContentProvider onCreate called");
	    this.appDBHelper =AppDatabaseHelper.getInstance(getContext());

		// an earlier upgrade failed and no database is installed: install a fresh one
		if(appDBHelper.upgradeFailed && !appDBHelper.dbInstalled)
		{
			try {
			    Logger.log(Logger.LogLevel.WARN,"OnUpgrade failed earlier: fresh installing new DB");
				boolean result = false;
				// Locking on the helper keeps other users of the same instance from opening it
				// while it is closed and replaced.
				synchronized (appDBHelper)
				{
					// The database is closed first so the reinstall does not work on a file that
					// is still open.
					appDBHelper.close();
					try {
						result = AppDatabaseHelper.reinstall(false);
					}catch (Exception e)
					{
						MyHelper.logException(e,"Error: onUprade did failed so was fresh installing db-which is now failed");
					}
				}
				if(result)
				{
                    Logger.log(Logger.LogLevel.WARN,"OnUpgrade failed earlier: was fresh installing new DB+installed successful+setting it up now");
					// setup runs only when reinstall reported success; a failed reinstall is
					// logged and the provider still starts.
					AppDatabaseHelper.setup(getContext());
				}
			} finally
			{
				// release runs in the finally block, so it happens whether reinstall succeeded,
				// failed or threw.
				AppDatabaseHelper.release();
			}
		}
		// Returns true in every case, so a failed reinstall does not stop the provider from
		// loading.
		return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
		Cursor c=null;
		// An unknown URI or any query exception leaves c null, so callers must check for a null
		// cursor.
		switch (uriMatcher.match(uri))
		{
			case MC_TABLE_URLS:
			{
                try
                {
                    // The two nulls are GROUP BY and HAVING, so callers can only filter, project
                    // and sort.
                    c=appDBHelper.getReadableDatabase().query("urls", projection, selection, selectionArgs,null,null, sortOrder);
                }catch (Exception e)
                {
                    MyHelper.logException(e,"Error: ContentProvider query operation # URI # "+uri);
                }
				break;
			}

			case MC_TABLE_DOWNLOAD:
			{
                try
                {
                    c=appDBHelper.getReadableDatabase().query("download", projection, selection, selectionArgs,null,null, sortOrder);
                }catch (Exception e)
                {
                    MyHelper.logException(e,"Error: ContentProvider query operation # URI # "+uri);
                }
				break;
			}

			case MC_TABLE_URLS_USER:
			{
                try
                {
                    c=appDBHelper.getReadableDatabase().query("urls_user", projection, selection, selectionArgs,null,null, sortOrder);
                }catch (Exception e)
                {
                    MyHelper.logException(e,"Error: ContentProvider query operation # URI # "+uri);
                }
				break;
			}
			case MC_TABLE_TORRENTS_USER:
			{
                try
                {
                    c=appDBHelper.getReadableDatabase().query("torrents_user", projection, selection, selectionArgs,null,null, sortOrder);
                }catch (Exception e)
                {
                    MyHelper.logException(e,"Error: ContentProvider query operation # URI # "+uri);
                }
				break;
			}

			case MC_TABLE_CUSTOM_SEARCH_USER:
			{
                try
                {
					c=appDBHelper.getReadableDatabase().query("custom_search_user", projection, selection, selectionArgs,null,null, sortOrder);
                }catch (Exception e)
                {
                    MyHelper.logException(e,"Error: ContentProvider query operation # URI # "+uri);
                }
				break;
			}

			case MC_TABLE_HISTORY_USER:
			{
                try
                {
					c=appDBHelper.getReadableDatabase().query("history_user", projection, selection, selectionArgs,null,null, sortOrder);
                }catch (Exception e)
                {
                    MyHelper.logException(e,"Error: ContentProvider query operation # URI # "+uri);
                }
				break;
			}

			case MC_JOINS_URLS_MERGE:
			{
                try
                {
                    // Both tables have an _id column, so a projection, selection or sort that uses
                    // _id must name the table, as in urls._id, or SQLite rejects it as ambiguous.
                    c=appDBHelper.getReadableDatabase().query("urls INNER JOIN urls_user ON urls._id=urls_user._id", projection, selection, selectionArgs,null,null, sortOrder);
                }catch (Exception e)
                {
                    MyHelper.logException(e,"Error: ContentProvider query operation # URI # "+uri);
                }
				break;
			}

			default:
				MyHelper.logException(null,"IllegalArgumentException Cannot query unknown URI #URI#"+uri);
		}
		return c;
    }

    @Override
    public String getType(Uri uri)
    {
        // Returns null for every URI, so no MIME type is reported.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
		// SQLiteDatabase.insert returns -1 when the row is not written; an unknown URI leaves id
		// at 0.
		long id=0;
        try {
            switch (uriMatcher.match(uri)) {

                case MC_TABLE_URLS: {
                    id = appDBHelper.getWritableDatabase().insert("urls", null, values);
                    break;
                }

                case MC_TABLE_DOWNLOAD: {
                    id = appDBHelper.getWritableDatabase().insert("download", null, values);
                    break;
                }

                case MC_TABLE_URLS_USER: {
                    id = appDBHelper.getWritableDatabase().insert("urls_user", null, values);
                    break;
                }
                case MC_TABLE_TORRENTS_USER: {
                    id = appDBHelper.getWritableDatabase().insert("torrents_user", null, values);
                    break;
                }

                case MC_TABLE_CUSTOM_SEARCH_USER: {
                    // CONFLICT_REPLACE deletes any row that breaks a unique or primary key
                    // constraint and inserts the new one, so a repeated key overwrites rather than
                    // fails.
                    id = appDBHelper.getWritableDatabase().insertWithOnConflict("custom_search_user", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    break;
                }

                case MC_TABLE_HISTORY_USER: {
                    id = appDBHelper.getWritableDatabase().insert("history_user", null, values);
                    break;
                }

                default:
				{
					MyHelper.logException(null,"IllegalArgumentException Cannot insert with unknown URI #URI#"+uri);
				}
            }
            // The row id is appended to the given URI; an insert into urls that returns 5 yields
            // .../urls/5, a failed insert ends in /-1 and an unknown URI ends in /0.
            uri = Uri.withAppendedPath(uri, String.valueOf(id));
        }catch (Exception e)
		{
			// If the insert throws, the URI is returned without an id appended.
			MyHelper.logException(e,"Error: ContentProvider insert operation # URI # "+uri);
		}
		return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
		int count=0;
        try {
            switch (uriMatcher.match(uri)) {

                case MC_TABLE_URLS: {
                    // A null selection deletes every row of the table; the count of deleted rows
                    // is returned, or 0 for an unknown URI or an exception.
                    count = appDBHelper.getWritableDatabase().delete("urls", selection, selectionArgs);
                    break;
                }

                case MC_TABLE_DOWNLOAD: {
                    count = appDBHelper.getWritableDatabase().delete("download", selection, selectionArgs);
                    break;
                }

                case MC_TABLE_URLS_USER: {
                    count = appDBHelper.getWritableDatabase().delete("urls_user", selection, selectionArgs);
                    break;
                }
                case MC_TABLE_TORRENTS_USER: {
                    count = appDBHelper.getWritableDatabase().delete("torrents_user", selection, selectionArgs);
                    break;
                }

                case MC_TABLE_CUSTOM_SEARCH_USER: {
					count = appDBHelper.getWritableDatabase().delete("custom_search_user", selection, selectionArgs);
                    break;
                }

                case MC_TABLE_HISTORY_USER: {
					count = appDBHelper.getWritableDatabase().delete("history_user", selection, selectionArgs);
                    break;
                }

                default:
				{
					MyHelper.logException(null,"IllegalArgumentException: Cannot delete with unknown URI#URI#"+uri);
				}
            }
        }catch (Exception e)
		{
			MyHelper.logException(e,"Error: ContentProvider delete operation # URI # "+uri);
		}
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
		int count=0;
        try {

            switch (uriMatcher.match(uri)) {
                case MC_TABLE_URLS: {
                    // Returns the number of updated rows; an unknown URI or an exception gives 0.
                    count = appDBHelper.getWritableDatabase().update("urls", values, selection, selectionArgs);
                    break;
                }

                case MC_TABLE_DOWNLOAD: {
                    count = appDBHelper.getWritableDatabase().update("download", values, selection, selectionArgs);
                    break;
                }

                case MC_TABLE_URLS_USER: {
                    count = appDBHelper.getWritableDatabase().update("urls_user", values, selection, selectionArgs);
                    break;
                }

                case MC_TABLE_TORRENTS_USER: {
                    count = appDBHelper.getWritableDatabase().update("torrents_user", values, selection, selectionArgs);
                    break;
                }

                case MC_TABLE_CUSTOM_SEARCH_USER: {
					count = appDBHelper.getWritableDatabase().update("custom_search_user", values, selection, selectionArgs);
                    break;
                }

                case MC_TABLE_HISTORY_USER: {
					count = appDBHelper.getWritableDatabase().update("history_user", values, selection, selectionArgs);
                    break;
                }

                case MC_TASK_REQUIRE_PROXY: {
                    // updates urls_user with all values, then download without the Proxy value
                    SQLiteDatabase db=appDBHelper.getWritableDatabase();
                    // The same selection is applied to both tables, so every column it names must
                    // exist in urls_user and in download.
                    int count1=db.update("urls_user", values, selection, selectionArgs);
                    if(values !=null)
					values.remove("Proxy");
                    int count2=db.update("download", values, selection, selectionArgs);
                    // The result is the sum of the two updates; 1 row in urls_user and 2 in
                    // download give 3.
                    count=count1+count2;
                    break;
                }

                default:
				{
					MyHelper.logException(null,"IllegalArgumentException: Cannot update with unknown URI#URI#"+uri);
				}
            }
        }catch (Exception e)
		{
			MyHelper.logException(e,"Error: ContentProvider update operation # URI # "+uri);
		}
		return count;
    }


	@Override
	public int bulkInsert(Uri uri, ContentValues[] values)
	{
        try {
            switch (uriMatcher.match(uri))
            {
                case MC_TASK_SEARCH_ORDER: {
                    SQLiteDatabase sqLiteDatabase = appDBHelper.getWritableDatabase();
                    // Each entry names its row by Website_name; that key is removed before the
                    // update so the remaining columns are written to the matching row of urls_user
                    // and the name itself is not rewritten.
                    for (int i = 0; i < values.length; i++) {
                        String city_name=values[i].getAsString("Website_name");
                        values[i].remove("Website_name");
                        // The updates run without a shared transaction, so an exception part way
                        // through leaves the earlier rows updated and skips the rest.
                        sqLiteDatabase.update("urls_user", values[i], "Website_name"+" = ?", new String[]{city_name});
                    }
                    break;
                }
                case MC_TASK_WORKING_COLOR: {
                    SQLiteDatabase sqLiteDatabase = appDBHelper.getWritableDatabase();
                    for (int i = 0; i < values.length; i++) {
                        String website_name=values[i].getAsString("Website_name");
                        values[i].remove("Website_name");
                        sqLiteDatabase.update("urls_user", values[i], "Website_name"+" = ?", new String[]{website_name});
                    }
                    break;
                }

                case MC_TASK_RESPONSE_TIME: {
                    SQLiteDatabase sqLiteDatabase = appDBHelper.getWritableDatabase();
                    for (int i = 0; i < values.length; i++) {
                        // Here the row is chosen by _id instead of Website_name, which is removed
                        // for the same reason before the update.
                        String _id=values[i].getAsString("_id");
                        values[i].remove("_id");
                        sqLiteDatabase.update("urls_user", values[i], "_id"+" = ?", new String[]{_id});
                    }
                    break;
                }

                default:
				{
					MyHelper.logException(null,"IllegalArgumentException: Cannot bulk insert with unknown URI#URI#"+uri);
				}

            }
        }catch (Exception e)
		{
			MyHelper.logException(e,"Error: ContentProvider bulkInsert operation # URI # "+uri);
		}
		// Always returns 0, whatever the number of rows updated, including for unknown URIs and
		// exceptions.
		return 0;
	}

}
