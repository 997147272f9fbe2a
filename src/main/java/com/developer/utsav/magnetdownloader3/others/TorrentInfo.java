/*
 * Plain holder for a torrent's display name, size and three links, which SearchResult extends with
 * the other fields of a row.
 */
package com.developer.utsav.magnetdownloader3.others;

/**
 * A torrent's name, size and links, as the download dialog shows them.
 */
public class TorrentInfo {
    public String name;
    public String size;
    public String magnetLink;
    public String torrentLink;
    public String detailLink;
}
