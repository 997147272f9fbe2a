/*
 * Holds one parsed row plus the routing fields that fetchAll fills from the website's config. The
 * parser builds the row with its display text. fetchAll then sets websiteId and linkType, and for
 * layout 2 copies fingerPrint and userComment into aggregatorLink and aggregatorSelectors.
 */
package com.developer.utsav.magnetdownloader3.search;

import com.developer.utsav.magnetdownloader3.others.TorrentInfo;

import java.util.HashMap;

/**
 * One row of a results page. linkType routes a tap (MyApplication.startDownload): 0 the links are
 * on the row, 1 they are on detailLink's page, 2 on the aggregator page aggregatorLink, whose rows
 * aggregatorSelectors picks out into aggregatorLinks (shown key to link).
 */
public class SearchResult extends TorrentInfo {
    public final String title;
    public final String seeds;
    public final String leech;
    public final String date;
    public String aggregatorLink;
    public HashMap<String, String> aggregatorLinks;
    public String aggregatorSelectors;
    public int linkType;
    public int websiteId;
    public int configIndex;
    public int torrentSiteType;
    // Layout 2 keeps the aggregator link here and its selectors in userComment.
    public String fingerPrint;
    public String userComment;

    /**
     * Leaves the links and routing fields null or 0 for the parser and fetchAll to fill.
     */
    public SearchResult(String name, String title, String size, String seeds, String leech, String date) {
        this.name = name;
        this.title = title;
        this.size = size;
        this.seeds = seeds;
        this.leech = leech;
        this.date = date;
    }

    @Override
    public String toString() {
        return "SearchResult{name=" + name + ", size=" + size + ", seeds=" + seeds + ", leech=" + leech + ", date=" + date
                + ", websiteId=" + websiteId + ", linkType=" + linkType + ", detailLink=" + detailLink
                + ", magnetLink=" + magnetLink + ", torrentLink=" + torrentLink + ", aggregatorLink=" + aggregatorLink + "}";
    }
}
