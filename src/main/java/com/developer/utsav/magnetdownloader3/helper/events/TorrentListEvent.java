/*
 * Holds a single mutable field that stays null until the sender sets it.
 */
package com.developer.utsav.magnetdownloader3.helper.events;

import com.developer.utsav.magnetdownloader3.search.SearchResult;

import java.util.ArrayList;

/**
 * Hands the queued torrents over when MyApplication releases its resources.
 */
public final class TorrentListEvent {
    public ArrayList<SearchResult> torrents;
}
