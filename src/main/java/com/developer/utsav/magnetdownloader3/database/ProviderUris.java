/*
 * Builds the content URIs that clients pass to AppContentProvider, all under one base URI whose
 * authority matches the provider's UriMatcher. The nested classes each hold one table URI and
 * inherit the _ID and _COUNT column names from BaseColumns; the URIs at the end target the join
 * and the update tasks.
 */
package com.developer.utsav.magnetdownloader3.database;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ProviderUris
{
    /**
     * The authority must stay equal to the one registered in AppContentProvider's matcher, or no
     * URI below will match there.
     */
    private static final Uri baseUri = Uri.parse("content://com.developer.sampledev.magnetdownloader3.provider");

    public static final class UrlsTable implements BaseColumns
    {
        public static final Uri urlsUri = Uri.withAppendedPath(baseUri, "urls");
    }

    public static final class DownloadTable implements BaseColumns
    {
        public static final Uri downloadUri = Uri.withAppendedPath(baseUri, "download");
    }

    public static final class UrlsUserTable implements BaseColumns
    {
        public static final Uri urlsUserUri = Uri.withAppendedPath(baseUri, "urls_user");
    }

    public static final class TorrentsUserTable implements BaseColumns
    {
        public static final Uri torrentsUserUri = Uri.withAppendedPath(baseUri, "torrents_user");
    }

    public static final class CustomSearchUserTable implements BaseColumns
    {
        public static final Uri customSearchUserUri = Uri.withAppendedPath(baseUri, "custom_search_user");
    }

    public static final class HistoryUserTable implements BaseColumns
    {
        public static final Uri historyUserUri = Uri.withAppendedPath(baseUri, "history_user");
    }

    /**
     * The provider handles this join only in query; insert, update and delete log it as an unknown
     * URI.
     */
    public static final Uri urlsMergeUri = Uri.withAppendedPath(baseUri, "urls_merge");

    //service tasks
    public static final Uri userProxyUri = Uri.withAppendedPath(baseUri, "userproxy");
    /**
     * The provider handles searchOrder, working_color and response_time only in bulkInsert, where
     * each updates urls_user rows, while userproxy is handled only in update.
     */
    public static final Uri searchOrderUri = Uri.withAppendedPath(baseUri, "searchOrder");
    public static final Uri workingColorUri = Uri.withAppendedPath(baseUri, "working_color");
    public static final Uri responseTimeUri = Uri.withAppendedPath(baseUri, "response_time");
}
