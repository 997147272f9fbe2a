/*
 * Carries what a link fetch needs: the progress dialog, the search result, a weakly held screen
 * and the adapter, all final.
 */
package com.developer.utsav.magnetdownloader3.helper.events;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.developer.utsav.magnetdownloader3.MyApplication.TorrentDownloadDialogAdapter;
import com.developer.utsav.magnetdownloader3.search.SearchResult;

import java.lang.ref.WeakReference;

/**
 * Asks MyApplication.fetchTorrentDetails to fetch the page of searchResult; the progress dialog
 * travels along so the fetch can dismiss it.
 */
public final class FetchLinkEvent {
    /**
     * Held strongly, unlike the screen, so the dialog can still be reached and dismissed after
     * contextRef has cleared.
     */
    public final MaterialDialog progressDialog;
    public final SearchResult searchResult;
    public final WeakReference<Context> contextRef;
    public final TorrentDownloadDialogAdapter adapter;

    public FetchLinkEvent(MaterialDialog progressDialog, SearchResult searchResult, Context context, TorrentDownloadDialogAdapter adapter) {
        this.progressDialog = progressDialog;
        this.searchResult = searchResult;
        this.contextRef = new WeakReference<>(context);
        this.adapter = adapter;
    }

    @Override
    public String toString() {
        // Only the search result appears in log output, through SearchResult's own toString.
        return "FetchLinkEvent{" + searchResult + "}";
    }
}
