/*
 * Reads one website's search settings from a joined urls/urls_user cursor row into the fields that
 * fetchAll and the parser use. Most fields are final. currentLink, nextPageLink and nextPageIndex
 * change as pages are fetched, and loadMore reuses the same object for the next page. Every column
 * is looked up by name, so the cursor's projection must contain each column read here.
 */
package com.developer.utsav.magnetdownloader3.search;

import android.database.Cursor;

/**
 * How one website lays out its results page, read from its urls row. The parser keeps its paging
 * state here too (currentLink, nextPageLink, nextPageIndex), so one config serves all the pages of
 * one search.
 */
public final class SearchConfig {
    /**
     * Key into urls_user for response times, and into SearchActivity.websiteNames for the row
     * details.
     */
    public final int websiteId;
    /**
     * Copied onto each row by fetchAll, where it decides how a tap reaches the links.
     */
    public final int linkType;
    // The website's own proxy setting (urls_user), for fetchPage.
    public final int requireProxy;
    /**
     * Either "host:port:type" or null/empty; fetchPage treats null and empty the same way and
     * falls back to the universal proxy.
     */
    public final String proxy;
    public final String name;
    /**
     * The page the next fetch reads. loadMore sets it to nextPageLink before fetching.
     */
    public String currentLink;
    /**
     * Null means the website has no further page. fetchAll also sets it to null after a failed
     * fetch.
     */
    public String nextPageLink;
    public int nextPageIndex;
    public final int layoutType;
    public final int configIndex;
    public final int torrentSiteType;
    public final int rowStart;
    public final int rowEndSkip;
    public final String nextPageSelector;
    public final String containerSelector;
    public final String nameSelector;
    public final String titleSelector;
    public final String sizeSelector;
    public final String seedsSelector;
    public final String leechSelector;
    public final String dateSelector;
    public final String detailLinkSelector;
    public final String torrentLinkSelector;
    public final String magnetLinkSelector;
    public final String extraLinkSelector;
    public final int nameColumn;
    public final int titleColumn;
    public final int sizeColumn;
    public final int seedsColumn;
    public final int leechColumn;
    public final int dateColumn;
    public final int detailLinkColumn;
    public final int torrentLinkColumn;
    public final int magnetLinkColumn;
    public final int extraLinkColumn;

    /**
     * From the cursor's current urls row; currentLink is its Search_link with the query put in
     * place of %s.
     */
    public SearchConfig(Cursor row, String encodedQuery) {
        websiteId = integer(row, "_id");
        linkType = integer(row, "Link_type");
        requireProxy = integer(row, "Require_proxy");
        // Read directly rather than through text(), so a missing proxy stays null.
        proxy = row.getString(row.getColumnIndexOrThrow("Proxy"));
        name = text(row, "Website_name");
        // String.replace substitutes every %s. For example, "q=%s" with "big buck" (encoded as
        // "big%20buck") becomes "q=big%20buck".
        currentLink = text(row, "Search_link").replace("%s", encodedQuery);
        // Starts from the stored value each time a search builds a new config.
        nextPageIndex = integer(row, "Next_page_index");
        layoutType = integer(row, "Layout_type");
        configIndex = integer(row, "Config_index");
        torrentSiteType = integer(row, "Torrent_site_type");
        rowStart = integer(row, "Row_start");
        rowEndSkip = integer(row, "Row_end_skip");
        nextPageSelector = text(row, "Next_page_selector");
        containerSelector = text(row, "Container_selector");
        nameSelector = text(row, "Name_selector");
        titleSelector = text(row, "Title_selector");
        sizeSelector = text(row, "Size_selector");
        seedsSelector = text(row, "Seeds_selector");
        leechSelector = text(row, "Leech_selector");
        dateSelector = text(row, "Date_selector");
        detailLinkSelector = text(row, "Detail_link_selector");
        torrentLinkSelector = text(row, "Torrent_link_selector");
        magnetLinkSelector = text(row, "Magnet_link_selector");
        extraLinkSelector = text(row, "Extra_link_selector");
        nameColumn = integer(row, "Name_column");
        titleColumn = integer(row, "Title_column");
        sizeColumn = integer(row, "Size_column");
        seedsColumn = integer(row, "Seeds_column");
        leechColumn = integer(row, "Leech_column");
        dateColumn = integer(row, "Date_column");
        detailLinkColumn = integer(row, "Detail_link_column");
        torrentLinkColumn = integer(row, "Torrent_link_column");
        magnetLinkColumn = integer(row, "Magnet_link_column");
        extraLinkColumn = integer(row, "Extra_link_column");
    }

    // The parser reads the selectors without null checks, so a missing one is empty.
    private static String text(Cursor row, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is not in the
        // cursor's projection.
        String value = row.getString(row.getColumnIndexOrThrow(column));
        return value == null ? "" : value;
    }

    private static int integer(Cursor row, String column) {
        // No null default here, unlike text().
        return row.getInt(row.getColumnIndexOrThrow(column));
    }

    @Override
    public String toString() {
        // Used in error log messages, and includes the paging state so a logged failure shows
        // which page was being read.
        return "SearchConfig{name=" + name + ", websiteId=" + websiteId + ", layoutType=" + layoutType
                + ", configIndex=" + configIndex + ", currentLink=" + currentLink + ", nextPageLink=" + nextPageLink
                + ", nextPageIndex=" + nextPageIndex + "}";
    }
}
