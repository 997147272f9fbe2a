/*
 * Checks SearchResultParser.parse against SearchConfig objects built from real database rows.
 * config() inserts a site through SearchTest.site under a new id, reads it back through the merged
 * URI with urls columns plus the proxy fields, and wraps the cursor. parse() flattens each result
 * into one pipe-separated line so a whole page compares as a single string. The cases cover column
 * layouts, row selection, next-page discovery, and fallbacks for missing fields.
 */
package com.developer.utsav.magnetdownloader3;

import android.database.Cursor;

import com.developer.utsav.magnetdownloader3.database.AppDatabaseHelper;
import com.developer.utsav.magnetdownloader3.database.ProviderUris;
import com.developer.utsav.magnetdownloader3.search.SearchConfig;
import com.developer.utsav.magnetdownloader3.search.SearchResult;
import com.developer.utsav.magnetdownloader3.search.SearchResultParser;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.*;

/**
 * SearchResultParser's rules, on configs read from urls rows as the search screen reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchResultParserTest {
    // Rows r0..r4, then the next-page markup the paging configs look for.
    static final String PAGE = "<table><tr><td>r0</td></tr><tr><td>r1</td></tr><tr><td>r2</td></tr><tr><td>r3</td></tr><tr><td>r4</td></tr></table>"
            + "<b class=cur>1</b><span><a href='/n0'>2</a></span><a class=n href='/a'></a><a class=n href='/b'></a><a class=n href='/c'></a><b class=last>2</b>";

    final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    /**
     * Each config() call increments this, so rows get ids 1, 2, 3 and never collide within a test.
     */
    int ids;

    @After
    public void tearDown() {
        AppDatabaseHelper.release();
    }

    SearchConfig config(Object... kv) {
        SearchTest.site(++ids, "http://h.test/s?p=1&page=1", 1, 0, 0, kv);
        try (Cursor cursor = app.getContentResolver().query(ProviderUris.urlsMergeUri, new String[]{"urls.*", "urls_user.Require_proxy", "urls_user.Proxy"},
                "urls._id = ?", new String[]{"" + ids}, null)) {
            cursor.moveToFirst();
            return new SearchConfig(cursor, "q");
        }
    }

    /** One line per row: name|title|size|seeds|leech|date|detail|torrent|magnet|fingerPrint|userComment. */
    String parse(String html, SearchConfig config) throws Exception {
        ArrayList<SearchResult> rows = new ArrayList<>();
        SearchResultParser.parse(false, app, Jsoup.parse(html, "http://h.test/s"), config, rows, new StringBuilder());
        StringBuilder out = new StringBuilder();
        for (SearchResult r : rows) {
            // String.join prints a null field as "null", so absent links show up literally in the
            // expected strings.
            out.append(String.join("|", r.name, r.title, r.size, r.seeds, r.leech, r.date, r.detailLink, r.torrentLink, r.magnetLink, r.fingerPrint, r.userComment)).append('\n');
        }
        return out.toString();
    }

    String names(String html, Object... kv) throws Exception {
        // The regex deletes everything from the first pipe to the end of each line, leaving one
        // name per line.
        return parse(html, config(kv)).replaceAll("\\|.*", "");
    }

    String next(SearchConfig config) throws Exception {
        // The config keeps its state between parses, so calling this twice on the same config
        // continues paging from where it stopped.
        parse(PAGE, config);
        return config.nextPageLink;
    }

    @Test
    public void eachLayoutReadsItsColumns() throws Exception {
        SearchConfig table = config(SearchTest.S1);
        assertEquals("Zeta a|Zeta a|1 GB|5|2|2020|/d/1|http://h.test/z.torrent|magnet:?xt=z|null|null\n"
                + "Delta b|Delta b|2 GB|6|3|2021|/d/2|null|null|null|null\n", parse(SearchTest.L0, table));
        assertEquals("http://h.test/p2", table.nextPageLink);
        // Layout 1 reads only the magnet link; config 0 takes the size column's own text.
        assertEquals("Beta|Beta|700 MB|9|1|2022|null|null|magnet:?xt=b|null|null\n", parse(SearchTest.L1, config(SearchTest.S2)));
        assertEquals("Alpha|Alpha|3 GB|8|2|2018|null|null|null|http://h.test/agg/a|a$div.links a\n", parse(SearchTest.L2, config(SearchTest.S3)));
        // Layout 3: name, title attribute and magnet from the first row, the rest from the second.
        assertEquals("Gamma|Gamma full|4 GB|7|0|2019|/d/g|null|magnet:?xt=g|null|null\n", parse(SearchTest.L3, config(SearchTest.S4)));
    }

    @Test
    public void config31TakesEachPairsOwnSizeAndDate() throws Exception {
        String pair = "<tr><td>%s</td></tr><tr><td></td><td>%s</td><td>1</td><td>2</td><td>%s</td></tr>";
        // Each result spans two rows. A's "Size: 1.5GB |" is expected to become "1.5GB" and "Date:
        // 2020-01-02 10:00 |" to become "2020-01-02"; B's size becomes "-" and its date the
        // unknown string.
        String page = "<table>" + String.format(pair, "A", "Size: 1.5GB |", "Date: 2020-01-02 10:00 |")
                + String.format(pair, "B", "Size: 700MB", "Date: yesterday") + "</table>";
        String[] rows = parse(page, config("Layout_type", 3, "Config_index", 31, "Container_selector", "tr")).split("\n");
        assertTrue(rows[0], rows[0].startsWith("A||1.5GB|1|2|2020-01-02|"));
        assertTrue(rows[1], rows[1].startsWith("B||-|1|2|" + app.getString(R.string.general_unknown) + "|"));
    }

    @Test
    public void rowStartRowEndSkipAndStepPickTheRows() throws Exception {
        // Row_start 1 skips r0 and Row_end_skip 1 drops r4, leaving r1 to r3.
        assertEquals("r1\nr2\nr3\n", names(PAGE, "Container_selector", "tbody", "Row_start", 1, "Row_end_skip", 1));
        // Config 13 takes every match, config 20 the container's children; both read every other row.
        assertEquals("r0\nr2\nr4\n", names(PAGE, "Config_index", 13, "Container_selector", "tr"));
        SearchConfig twenty = config("Config_index", 20, "Container_selector", "tbody", "Row_start", 1, "Next_page_selector", "a.n");
        // Starting at r1 and taking every other row gives r1 and r3; the next page is the first
        // a.n link, /a.
        assertEquals("r1\nr3\n", parse(PAGE, twenty).replaceAll("\\|.*", ""));
        assertEquals("http://h.test/a", twenty.nextPageLink);
    }

    @Test
    public void nextPageBranches() throws Exception {
        // In PAGE, /n0 is the link that follows the b.cur marker.
        assertEquals("http://h.test/n0", next(config("Container_selector", "tr", "Next_page_selector", ".cur")));
        assertNull(next(config("Container_selector", "tr", "Next_page_selector", ".none")));
        SearchConfig other = config("Container_selector", "tr", "Next_page_selector", ".cur", "Next_page_index", 2);
        // With Next_page_index 2 a value set beforehand is left untouched rather than replaced or
        // cleared.
        other.nextPageLink = "kept";
        assertEquals("kept", next(other));
        // Config 28 counts through the matches page by page.
        SearchConfig counting = config("Config_index", 28, "Container_selector", "tr", "Next_page_selector", "a.n");
        // a.n matches /a, /b and /c; successive parses yield /b, then /c, then null.
        assertEquals("http://h.test/b", next(counting));
        assertEquals("http://h.test/c", next(counting));
        assertNull(next(counting));
        // a.x matches nothing in PAGE, and the result is /a, the first a.n.
        assertEquals("http://h.test/a", next(config("Config_index", 30, "Container_selector", "tr", "Next_page_selector", "a.x$a.n")));
        // The link is built from the site URL, with p=1 raised to p=2 and page left unchanged.
        assertEquals("http://h.test/s?p=2&page=1", next(config("Layout_type", 1, "Config_index", 16, "Container_selector", "tr", "Next_page_selector", ".cur", "Next_page_index", 1)));
        // Config 31 bumps page= up to the last page number, then stops.
        SearchConfig pages = config("Layout_type", 3, "Config_index", 31, "Container_selector", "tr", "Next_page_selector", "b.last$a.n", "Next_page_index", 1);
        // b.last holds 2, so page=1 becomes page=2 once and the next parse gives null.
        assertEquals("http://h.test/s?p=1&page=2", next(pages));
        assertNull(next(pages));
    }

    @Test
    public void missingFieldsFallBackAndUnknownLayoutsAddNothing() throws Exception {
        String page = "<table><tr><td>Only</td></tr><tr></tr></table>";
        String unknown = app.getString(R.string.general_unknown);
        // Title column 9 does not exist, so the title and date fall back to the unknown string,
        // the counts to "-" and the links to null. The empty second row yields no line.
        assertEquals("Only|" + unknown + "|-|-|-|" + unknown + "|null|null|null|null|null\n", parse(page, config("Container_selector", "tbody", "Title_column", 9,
                "Detail_link_selector", "a", "Torrent_link_selector", "a", "Magnet_link_selector", "a")));
        SearchConfig other = config("Layout_type", 4, "Container_selector", "tbody");
        other.nextPageLink = "kept";
        // Layout 4 adds no rows and leaves nextPageLink as it was.
        assertEquals("", parse(page, other));
        assertEquals("kept", other.nextPageLink);
    }
}
