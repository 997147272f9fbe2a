/*
 * Carries a search result, its screen and its adapter as final fields that are set once in the
 * constructor.
 */
package com.developer.utsav.magnetdownloader3.helper.events;

import android.content.Context;

import com.developer.utsav.magnetdownloader3.MyApplication.TorrentDownloadDialogAdapter;
import com.developer.utsav.magnetdownloader3.search.SearchResult;

import java.lang.ref.WeakReference;

/**
 * Asks MyApplication.prepareDownloadDialog to show the links of searchResult. The screen is held
 * weakly, so a closed screen is not kept alive by a pending event.
 */
public final class DownloadDialogEvent {
    public final SearchResult searchResult;
    public final WeakReference<Context> contextRef;
    public final TorrentDownloadDialogAdapter adapter;

    public DownloadDialogEvent(SearchResult searchResult, Context context, TorrentDownloadDialogAdapter adapter) {
        this.searchResult = searchResult;
        // The receiver must check get() for null, since the screen may already be collected. The
        // result and the adapter are held strongly.
        this.contextRef = new WeakReference<>(context);
        this.adapter = adapter;
    }
}
