/*
 * Turns a fetched search-results page, held as a jsoup Document, into SearchResult objects
 * appended to finalOut, steered by the selectors, column indices and flags in a SearchConfig.
 * parse first notes which optional selectors are non-empty, then branches on config.layoutType.
 * Each branch locates the next-page link, selects the row elements, and walks the rows, pulling
 * each field with its own fallback. The config is shared mutable state: parse writes
 * config.nextPageLink and, for some configIndex values, advances config.nextPageIndex and derives
 * the next link from config.currentLink. Short status fragments go to builder.
 */
package com.developer.utsav.magnetdownloader3.search;

import com.developer.utsav.magnetdownloader3.MyApplication;
import com.developer.utsav.magnetdownloader3.R;
import com.developer.utsav.magnetdownloader3.helper.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Holds no state; all work happens in the static parse method, whose output goes out through its
 * list, builder and config arguments.
 */
public final class SearchResultParser {

    /**
     * Scrapes one page. secondarySelector picks the second half of '$'-split name selectors for
     * configs 43, 44 and 6, and allows the fallback container selector for config 5. Results are
     * appended to finalOut without clearing it, so whatever the list already holds stays. When a
     * branch takes get(0) of the container selection and nothing matches, the
     * IndexOutOfBoundsException is outside any try and leaves parse. MalformedURLException comes
     * only from building a URL from currentLink for config 8.
     */
    public static void parse(boolean secondarySelector, MyApplication appAttr, Document doc, SearchConfig config, ArrayList<SearchResult> finalOut, StringBuilder builder) throws MalformedURLException {
        Elements results = null;
        // The tag names the config and page; it is logged once here and reused in every per-row
        // error message below.
        String logTAG = "3." + config.name + "-document loaded now scrapping # Link # " + config.currentLink;
        Logger.log(Logger.LogLevel.INFO, logTAG);
        // Each flag records whether the matching selector string is non-empty. When true, the
        // field is read by selecting inside the column; otherwise it is read from the column
        // element itself. containerSelectorFound follows nameSelector. The four link flags default
        // to false, and the switch below enables them per layout, so a link kind without an
        // enabled selector is read straight from its column element.
        boolean
                containerSelectorFound = config.nameSelector.length() > 0,
                titleSelectorFound = config.titleSelector.length() > 0,
                sizeSelectorFound = config.sizeSelector.length() > 0,
                seedsSelectorFound = config.seedsSelector.length() > 0,
                leechSelectorFound = config.leechSelector.length() > 0,
                dateSelectorFound = config.dateSelector.length() > 0,
                detailLinkSelectorFound = false,
                downloadLinkSelectorFound = false,
                magnetLinkSelectorFound = false,
                extraLinkSelectorFound = false;
        // Localized fallback text used when a title or date cannot be read; size, seeds and leech
        // fall back to "-" instead, and links fall back to null.
        String unknownStr = appAttr.getString(R.string.general_unknown);
        // Row stride for the layout-0 loop only. Configs 20 and 13 set it to 2 so every other row
        // is read. Layouts 1 and 2 step by one, and layout 3 always steps by two.
        int step = 1;
        // Layouts 0 and 3 use the detail, torrent and magnet link selectors, layout 1 only the
        // magnet selector, and layout 2 only the extra link selector. Any other layoutType enables
        // none, and the second switch does nothing for it.
        switch (config.layoutType) {
            case 0:
                detailLinkSelectorFound = config.detailLinkSelector.length() > 0;
                downloadLinkSelectorFound = config.torrentLinkSelector.length() > 0;
                magnetLinkSelectorFound = config.magnetLinkSelector.length() > 0;
                break;
            case 1:
                magnetLinkSelectorFound = config.magnetLinkSelector.length() > 0;
                break;
            case 2:
                extraLinkSelectorFound = config.extraLinkSelector.length() > 0;
                break;
            case 3:
                detailLinkSelectorFound = config.detailLinkSelector.length() > 0;
                downloadLinkSelectorFound = config.torrentLinkSelector.length() > 0;
                magnetLinkSelectorFound = config.magnetLinkSelector.length() > 0;
                break;
            default:
                break;
        }
        // The second pass over layoutType does the scraping. Every branch keeps the same order.
        // First it looks up the next-page link inside its own try, so a failure only records false
        // and nulls nextPageLink. Then it selects the row list. Last comes the row loop, where
        // failing to read the name skips the row and any other field failure falls back to a
        // default.
        switch (config.layoutType) {
            case 0: {
                try {
                    // Next-page lookup for layout 0. Any exception in here, including a null
                    // sibling or an empty selection, lands in the catch below and leaves
                    // nextPageLink null.
                    switch (config.configIndex) {
                        // Config 20 sets a row stride of 2 and then falls through to case 23,
                        // taking the href of the first next-page match. The stride is set before
                        // the lookup, so it stays 2 even when the lookup throws.
                        case 20:
                            step = 2;
                        case 23:
                            config.nextPageLink = doc.select(config.nextPageSelector).get(0).absUrl("href");
                            break;
                        // nextPageIndex is incremented before use and picks which match of
                        // nextPageSelector holds the link. Starting from 0, the first call takes
                        // match 1, the next call match 2, and so on.
                        case 28:
                            config.nextPageIndex++;
                            config.nextPageLink = doc.select(config.nextPageSelector).get(config.nextPageIndex).absUrl("href");
                            break;
                        // nextPageSelector packs two selectors separated by '$'. The first is
                        // tried; if it finds nothing, get(0) throws and the second is used. If
                        // both fail, the outer catch nulls the link.
                        case 30: {
                            String[] splitArr = config.nextPageSelector.split("\\$");
                            try {
                                config.nextPageLink = doc.select(splitArr[0]).get(0).absUrl("href");
                            } catch (Exception e) {
                                config.nextPageLink = doc.select(splitArr[1]).get(0).absUrl("href");
                            }
                            break;
                        }
                        // Generic rule: find the current-page marker (its parent for config 15),
                        // then look at its next element sibling. nextPageIndex 0 means the link is
                        // the first <a> inside that sibling, and 1 means the sibling is the link
                        // itself. Any other value leaves nextPageLink as it was while still
                        // recording true.
                        default: {
                            Element pageElement;
                            if (config.configIndex == 15) {
                                pageElement = doc.select(config.nextPageSelector).get(0).parent();
                            } else {
                                pageElement = doc.select(config.nextPageSelector).get(0);
                            }
                            // nextElementSibling returns null when the marker is the last of its
                            // siblings; the dereference below then throws and the link ends up
                            // null.
                            Element nextElement = pageElement.nextElementSibling();
                            switch (config.nextPageIndex) {
                                case 0:
                                    config.nextPageLink = nextElement.select("a").get(0).absUrl("href");
                                    break;
                                case 1:
                                    config.nextPageLink = nextElement.absUrl("href");
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    }
                    // Reached only if no lookup above threw; the fragment goes into builder as
                    // status text.
                    builder.append(" , Nextpage Link Fetched-true");
                } catch (Exception e) {
                    builder.append(" , Nextpage Link Fetched-false");
                    // Clearing here keeps a failed lookup from leaving the previous page's link in
                    // place.
                    config.nextPageLink = null;
                }

                // Configs 8, 18, 47 and 13 treat every container match as a row; all others take
                // the children of the first match. Config 13 sets stride 2 and falls through.
                switch (config.configIndex) {
                    case 13:
                        step = 2;
                    case 8:
                    case 18:
                    case 47:
                        results = doc.select(config.containerSelector);
                        break;
                    default:
                        results = doc.select(config.containerSelector).get(0).children();
                        break;
                }

                // The count reported is the raw row count, before rowStart, rowEndSkip, the 200
                // cap and the stride are applied.
                builder.append(" , Container+RowsFetched-true(").append(results.size()).append(")");
                // Subtracted only from the name, title, size, seeds, leech and date column
                // indices. The link columns and config 25's title attribute use the configured
                // index as is. Example: with adjustment 1, nameColumn 2 reads column 1.
                int columnAdjustment = 0;
                if (config.configIndex == 8) {
                    // Column indices shift by one when the link has no path
                    String extraTorrentPath = new URL(config.currentLink).getPath();
                    // Example: a currentLink with an empty path gives length 0 and an adjustment
                    // of 1. Any path, even "/", gives length at least 1 and an adjustment of 0.
                    if (config.configIndex == 8 && new URL(config.currentLink).getPath().length() <= 0) {
                        columnAdjustment = 1;
                    } else {
                        columnAdjustment = 0;
                    }
                    // Debug output on standard output showing the path, its length and the chosen
                    // adjustment.
                    System.out.println("ExtraTorrentPath#length#columnAdjustment: " + extraTorrentPath + "#" + extraTorrentPath.length() + "#" + columnAdjustment);
                }
                // Rows run from rowStart up to, but not including, size minus rowEndSkip, capped
                // at 200. Example: 50 rows, rowStart 1, rowEndSkip 2 and step 2 read rows 1, 3,
                // ..., 47. If rowEndSkip exceeds the row count, the bound is negative and no row
                // is read.
                for (int i = config.rowStart; i < Math.min(results.size() - config.rowEndSkip, 200); i += step) {
                    // Catches failures of the row as a whole, such as an index past the end; the
                    // row is logged and skipped while the loop continues.
                    try {
                        Elements columns = results.get(i).children();

                        String magnetNameStr;
                        try {
                            // The name is the only required field: if it cannot be read, the row
                            // is dropped with continue and nothing is logged.
                            if (containerSelectorFound) {
                                magnetNameStr = columns.get(config.nameColumn - columnAdjustment).select(config.nameSelector).get(0).text();
                            } else {
                                magnetNameStr = columns.get(config.nameColumn - columnAdjustment).text();
                            }
                        } catch (Exception e) {
                            continue;
                        }

                        String titleStr;
                        try {
                            if (titleSelectorFound) {
                                switch (config.configIndex) {
                                    // Config 25 takes the column's title attribute instead of
                                    // selecting within it, and does not apply columnAdjustment.
                                    case 25:
                                        titleStr = columns.get(config.titleColumn).attr("title");
                                        break;
                                    default:
                                        titleStr = columns.get(config.titleColumn - columnAdjustment).select(config.titleSelector).get(0).text();
                                }
                            } else {
                                titleStr = columns.get(config.titleColumn - columnAdjustment).text();
                            }
                        } catch (Exception e) {
                            titleStr = unknownStr;
                        }

                        String sizeStr;
                        try {
                            if (sizeSelectorFound) {
                                sizeStr = columns.get(config.sizeColumn - columnAdjustment).select(config.sizeSelector).get(0).text();
                            } else {
                                sizeStr = columns.get(config.sizeColumn - columnAdjustment).text();
                            }
                        } catch (Exception e) {
                            sizeStr = "-";
                        }

                        String seedsStr;
                        try {
                            if (seedsSelectorFound) {
                                seedsStr = columns.get(config.seedsColumn - columnAdjustment).select(config.seedsSelector).get(0).text();
                            } else {
                                seedsStr = columns.get(config.seedsColumn - columnAdjustment).text();
                            }
                        } catch (Exception e) {
                            seedsStr = "-";
                        }

                        String leechStr;
                        try {
                            if (leechSelectorFound) {
                                leechStr = columns.get(config.leechColumn - columnAdjustment).select(config.leechSelector).get(0).text();
                            } else {
                                leechStr = columns.get(config.leechColumn - columnAdjustment).text();
                            }
                        } catch (Exception e) {
                            leechStr = "-";
                        }

                        String dateStr;
                        try {
                            if (dateSelectorFound) {
                                // For config 30 the date comes out of the size text read above,
                                // not from dateColumn. Example: "Uploaded 3 days ago, Size 1.2
                                // GiB" splits on the comma into date "3 days ago" and size "1.2
                                // GiB". If the size read failed, sizeStr is "-", splitStr[1]
                                // throws, the date becomes unknownStr and the size stays "-". This
                                // path runs only when dateSelector is non-empty.
                                if (config.configIndex != 30) {
                                    dateStr = columns.get(config.dateColumn - columnAdjustment).select(config.dateSelector).get(0).text();
                                } else {
                                    String[] splitStr = sizeStr.split(",");
                                    dateStr = splitStr[0].replace("Uploaded ", "");
                                    sizeStr = splitStr[1].replace(" Size ", "");
                                }

                            } else {
                                dateStr = columns.get(config.dateColumn - columnAdjustment).text();
                            }
                        } catch (Exception e) {
                            dateStr = unknownStr;
                        }

                        // Detail links keep the raw href, which may be relative. The torrent and
                        // magnet links below go through absUrl and come back resolved against the
                        // document's base URI, or empty when jsoup cannot resolve them.
                        String detailLinkStr;
                        try {
                            if (detailLinkSelectorFound) {
                                detailLinkStr = columns.get(config.detailLinkColumn).select(config.detailLinkSelector).get(0).attr("href");
                            } else {
                                detailLinkStr = columns.get(config.detailLinkColumn).attr("href");
                            }
                        } catch (Exception e) {
                            detailLinkStr = null;
                        }

                        String torrentLinkStr;
                        try {
                            if (downloadLinkSelectorFound) {
                                torrentLinkStr = columns.get(config.torrentLinkColumn).select(config.torrentLinkSelector).get(0).absUrl("href");
                            } else {
                                torrentLinkStr = columns.get(config.torrentLinkColumn).absUrl("href");
                            }
                        } catch (Exception e) {
                            torrentLinkStr = null;
                        }

                        String magnetLinkStr;
                        try {
                            if (magnetLinkSelectorFound) {
                                magnetLinkStr = columns.get(config.magnetLinkColumn).select(config.magnetLinkSelector).get(0).absUrl("href");
                            } else {
                                magnetLinkStr = columns.get(config.magnetLinkColumn).absUrl("href");
                            }
                        } catch (Exception e) {
                            magnetLinkStr = null;
                        }

                        // Name, title, size, seeds, leech and date go to the constructor. Links
                        // and the config's identity are set as fields afterwards, so each result
                        // records which config produced it.
                        SearchResult result = new SearchResult(magnetNameStr, titleStr, sizeStr, seedsStr, leechStr, dateStr);
                        result.detailLink = detailLinkStr;
                        result.torrentLink = torrentLinkStr;
                        result.magnetLink = magnetLinkStr;
                        result.configIndex = config.configIndex;
                        result.torrentSiteType = config.torrentSiteType;
                        // Only rows whose name was read reach here, and each adds exactly one
                        // result.
                        finalOut.add(result);
                    } catch (Exception e) {
                        // The message carries neither the row index nor the exception.
                        Logger.log(Logger.LogLevel.ERROR, "Error getting columns from row(from container) in " + logTAG);
                    }
                }
                break;
            }
            case 1: {
                try {
                    // Layout 1 next-page lookup; as in layout 0, any exception here nulls
                    // nextPageLink.
                    switch (config.configIndex) {
                        case 10:
                            config.nextPageLink = doc.select(config.nextPageSelector).get(0).absUrl("href");
                            break;
                        // The next page is built from currentLink rather than read from the page.
                        // If the marker has a following sibling, nextPageIndex goes up and "p="
                        // plus the old index is swapped for the new one. Example: index 3 becomes
                        // 4, and "p=3" in the link becomes "p=4". With no sibling, nextPageLink is
                        // left as it was.
                        case 16:
                            if (doc.select(config.nextPageSelector).get(0).nextElementSibling() != null) {
                                config.nextPageIndex++;
                                config.nextPageLink = config.currentLink.replace("p=" + (config.nextPageIndex - 1), "p=" + config.nextPageIndex);
                            }
                            break;
                        // The first '$'-part names an element whose next sibling is the link. If
                        // that throws, including when there is no sibling, the second part's first
                        // match is used directly.
                        case 27: {
                            String[] splitArr = config.nextPageSelector.split("\\$");
                            try {
                                config.nextPageLink = doc.select(splitArr[0]).get(0).nextElementSibling().absUrl("href");
                            } catch (Exception e) {
                                config.nextPageLink = doc.select(splitArr[1]).get(0).absUrl("href");
                            }
                            break;
                        }
                        // Same sibling rule as layout 0, with per-config starting points. Config 2
                        // climbs two parents, 50 and 51 climb one, and 49 tries the first
                        // '$'-split selector and then the second. Config 37 looks at the previous
                        // sibling instead of the next.
                        default: {
                            Element pageElement;
                            if (config.configIndex == 2) {
                                pageElement = doc.select(config.nextPageSelector).get(0).parent().parent();
                            } else if (config.configIndex == 50 || config.configIndex == 51) {
                                pageElement = doc.select(config.nextPageSelector).get(0).parent();
                            } else if (config.configIndex == 49) {
                                String[] splitArr2 = config.nextPageSelector.split("\\$");
                                try {
                                    pageElement = doc.select(splitArr2[0]).get(0);
                                } catch (Exception e) {
                                    pageElement = doc.select(splitArr2[1]).get(0);
                                }
                            } else {
                                pageElement = doc.select(config.nextPageSelector).get(0);
                            }

                            Element nextElement;
                            if (config.configIndex == 37) {
                                nextElement = pageElement.previousElementSibling();
                            } else {
                                nextElement = pageElement.nextElementSibling();
                            }

                            switch (config.nextPageIndex) {
                                case 0:
                                    config.nextPageLink = nextElement.select("a").get(0).absUrl("href");
                                    break;
                                case 1:
                                    config.nextPageLink = nextElement.absUrl("href");
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    }
                    builder.append(" , Nextpage Link Fetched-true");
                } catch (Exception e) {
                    builder.append(" , Nextpage Link Fetched-false");
                    config.nextPageLink = null;
                }

                // These configs treat every container match as a row. The rest take the first
                // match's children, where an empty selection throws from get(0) outside any try.
                switch (config.configIndex) {
                    case 11:
                    case 14:
                    case 40:
                    case 51:
                    case 21:
                    case 37:
                    case 32:
                    case 35:
                    case 2:
                    case 16:
                    case 26:
                    case 47:
                    case 4:
                    case 12:
                    case 19:
                    case 29:
                    case 0:
                        results = doc.select(config.containerSelector);
                        break;
                    default:
                        results = doc.select(config.containerSelector).get(0).children();
                        break;
                }

                builder.append(" , Container+RowsFetched-true(").append(results.size()).append(")");

                // Same bounds as layout 0, but always one row at a time and with no column
                // adjustment.
                for (int i = config.rowStart; i < Math.min(results.size() - config.rowEndSkip, 200); i++) {
                    try {
                        Elements columns = results.get(i).children();

                        String magnetNameStr;
                        try {
                            if (containerSelectorFound) {
                                // Config 40 reads the name from the attribute whose name is
                                // nameSelector. Configs 43, 44 and 6 split nameSelector on '$' and
                                // use the second selector when secondarySelector is true,
                                // otherwise the first.
                                if (config.configIndex == 44 || config.configIndex == 43 || config.configIndex == 40 || config.configIndex == 6) {
                                    if (config.configIndex == 40) {
                                        magnetNameStr = columns.get(config.nameColumn).attr(config.nameSelector);
                                    } else {
                                        String[] selctorStrArr = config.nameSelector.split("\\$");
                                        if (secondarySelector) {
                                            magnetNameStr = columns.get(config.nameColumn).select(selctorStrArr[1]).get(0).text();
                                        } else {
                                            magnetNameStr = columns.get(config.nameColumn).select(selctorStrArr[0]).get(0).text();
                                        }
                                    }
                                } else {
                                    magnetNameStr = columns.get(config.nameColumn).select(config.nameSelector).get(0).text();
                                }
                            } else {
                                magnetNameStr = columns.get(config.nameColumn).text();
                            }
                        } catch (Exception e) {
                            continue;
                        }

                        String titleStr;
                        try {
                            if (titleSelectorFound) {
                                switch (config.configIndex) {
                                    // Config 36 strips the " » " separator from the title text.
                                    // Config 48 uses ownText, which leaves out text inside child
                                    // elements, and does the same for size, seeds and leech below.
                                    case 36:
                                        titleStr = columns.get(config.titleColumn).select(config.titleSelector).get(0).text().replace(" » ", "");
                                        break;
                                    case 48:
                                        titleStr = columns.get(config.titleColumn).select(config.titleSelector).get(0).ownText();
                                        break;
                                    default:
                                        titleStr = columns.get(config.titleColumn).select(config.titleSelector).get(0).text();
                                }
                            } else {
                                titleStr = columns.get(config.titleColumn).text();
                            }
                        } catch (Exception e) {
                            titleStr = unknownStr;
                        }

                        String sizeStr;
                        try {
                            if (sizeSelectorFound) {
                                switch (config.configIndex) {
                                    // Config 11 keeps one cell whose text holds date and size
                                    // separated by " | ". Size is the part after it and the date,
                                    // below, the part before. Example: "2 days ago | 1.2 GB" gives
                                    // size "1.2 GB" and date "2 days ago". Without the separator,
                                    // index 1 throws and size becomes "-".
                                    case 11:
                                        sizeStr = columns.get(config.sizeColumn).select(config.sizeSelector).get(0).text().split(" \\| ")[1];
                                        break;
                                    case 48:
                                        sizeStr = columns.get(config.sizeColumn).select(config.sizeSelector).get(0).ownText();
                                        break;
                                    default:
                                        sizeStr = columns.get(config.sizeColumn).select(config.sizeSelector).get(0).text();
                                        break;
                                }
                            } else {
                                switch (config.configIndex) {
                                    // Config 0 reads only the column's own text, leaving out
                                    // nested elements.
                                    case 0:
                                        sizeStr = columns.get(config.sizeColumn).ownText();
                                        break;
                                    default:
                                        sizeStr = columns.get(config.sizeColumn).text();
                                }
                            }
                        } catch (Exception e) {
                            sizeStr = "-";
                        }

                        String seedsStr;
                        try {
                            if (seedsSelectorFound) {
                                switch (config.configIndex) {
                                    case 48:
                                        seedsStr = columns.get(config.seedsColumn).select(config.seedsSelector).get(0).ownText();
                                        break;
                                    default:
                                        seedsStr = columns.get(config.seedsColumn).select(config.seedsSelector).get(0).text();
                                        break;
                                }
                            } else {
                                seedsStr = columns.get(config.seedsColumn).text();
                            }
                        } catch (Exception e) {
                            seedsStr = "-";
                        }

                        String leechStr;
                        try {
                            if (leechSelectorFound) {
                                switch (config.configIndex) {
                                    case 48:
                                        leechStr = columns.get(config.leechColumn).select(config.leechSelector).get(0).ownText();
                                        break;
                                    default:
                                        leechStr = columns.get(config.leechColumn).select(config.leechSelector).get(0).text();
                                        break;
                                }
                            } else {
                                leechStr = columns.get(config.leechColumn).text();
                            }
                        } catch (Exception e) {
                            leechStr = "-";
                        }

                        String dateStr;
                        try {
                            if (dateSelectorFound) {
                                if (config.configIndex != 11) {
                                    dateStr = columns.get(config.dateColumn).select(config.dateSelector).get(0).text();
                                } else {
                                    String tempStr = columns.get(config.dateColumn).select(config.dateSelector).get(0).text();
                                    dateStr = tempStr.split(" \\| ")[0];
                                }

                            } else {
                                switch (config.configIndex) {
                                    // Config 21 takes the text before " by" and drops "added ".
                                    // Example: "added 5 hours ago by x" gives "5 hours ago".
                                    case 21:
                                        dateStr = columns.get(config.dateColumn).ownText().split(" by")[0].replace("added ", "");
                                        break;

                                    // Config 19 splits the title read above on " - in ": the first
                                    // part becomes the date and the second replaces the title.
                                    // Example: "2 hours ago - in Movies" gives date "2 hours ago"
                                    // and title "Movies". With no separator, splitter[1] throws
                                    // after dateStr was set, the catch overwrites the date with
                                    // unknownStr, and the title is left whole.
                                    case 19:
                                        String[] splitter = titleStr.split(" - in ");
                                        dateStr = splitter[0];
                                        titleStr = splitter[1];
                                        break;
                                    default:
                                        dateStr = columns.get(config.dateColumn).text();
                                        break;
                                }

                            }
                        } catch (Exception e) {
                            dateStr = unknownStr;
                        }

                        String magnetLinkStr;
                        try {
                            if (magnetLinkSelectorFound) {
                                magnetLinkStr = columns.get(config.magnetLinkColumn).select(config.magnetLinkSelector).get(0).absUrl("href");
                            } else {
                                magnetLinkStr = columns.get(config.magnetLinkColumn).absUrl("href");
                            }
                        } catch (Exception e) {
                            magnetLinkStr = null;
                        }

                        // Among the link fields this branch sets only magnetLink.
                        SearchResult result = new SearchResult(magnetNameStr, titleStr, sizeStr, seedsStr, leechStr, dateStr);
                        result.magnetLink = magnetLinkStr;
                        result.configIndex = config.configIndex;
                        result.torrentSiteType = config.torrentSiteType;
                        finalOut.add(result);
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, "Error getting columns from row(from container) in " + logTAG);
                    }
                }
                break;
            }
            case 2: {
                try {
                    // Layout 2 has no per-config next-page cases. It always takes the sibling
                    // after the first match, and nextPageIndex chooses between an inner <a> (0)
                    // and the sibling itself (1).
                    Element nextElement = doc.select(config.nextPageSelector).get(0).nextElementSibling();
                    switch (config.nextPageIndex) {
                        case 0:
                            config.nextPageLink = nextElement.select("a").get(0).absUrl("href");
                            break;
                        case 1:
                            config.nextPageLink = nextElement.absUrl("href");
                            break;
                        default:
                            break;
                    }
                    builder.append(" , Nextpage Link Fetched-true");
                } catch (Exception e) {
                    builder.append(" , Nextpage Link Fetched-false");
                    config.nextPageLink = null;
                }

                // Only config 45 uses all matches as rows; the rest take the first match's
                // children.
                switch (config.configIndex) {
                    case 45:
                        results = doc.select(config.containerSelector);
                        break;
                    default:
                        results = doc.select(config.containerSelector).get(0).children();
                        break;
                }

                builder.append(" , Container+RowsFetched-true(").append(results.size()).append(")");

                for (int i = config.rowStart; i < Math.min(results.size() - config.rowEndSkip, 200); i++) {
                    try {
                        Elements columns = results.get(i).children();

                        String magnetNameStr;
                        try {
                            if (containerSelectorFound) {
                                magnetNameStr = columns.get(config.nameColumn).select(config.nameSelector).get(0).text();
                            } else {
                                magnetNameStr = columns.get(config.nameColumn).text();
                            }
                        } catch (Exception e) {
                            continue;
                        }

                        String titleStr;
                        try {
                            if (titleSelectorFound) {
                                titleStr = columns.get(config.titleColumn).select(config.titleSelector).get(0).text();
                            } else {
                                // Config 45, when it has no title selector, keeps only the
                                // column's own text and removes "» ".
                                if (config.configIndex == 45) {
                                    titleStr = columns.get(config.titleColumn).ownText().replace("» ", "");
                                } else {
                                    titleStr = columns.get(config.titleColumn).text();
                                }
                            }
                        } catch (Exception e) {
                            titleStr = unknownStr;
                        }

                        String sizeStr;
                        try {
                            if (sizeSelectorFound) {
                                sizeStr = columns.get(config.sizeColumn).select(config.sizeSelector).get(0).text();
                            } else {
                                sizeStr = columns.get(config.sizeColumn).text();
                            }
                        } catch (Exception e) {
                            sizeStr = "-";
                        }

                        String seedsStr;
                        try {
                            if (seedsSelectorFound) {
                                seedsStr = columns.get(config.seedsColumn).select(config.seedsSelector).get(0).text();
                            } else {
                                seedsStr = columns.get(config.seedsColumn).text();
                            }
                        } catch (Exception e) {
                            seedsStr = "-";
                        }

                        String leechStr;
                        try {
                            if (leechSelectorFound) {
                                leechStr = columns.get(config.leechColumn).select(config.leechSelector).get(0).text();
                            } else {
                                leechStr = columns.get(config.leechColumn).text();
                            }
                        } catch (Exception e) {
                            leechStr = "-";
                        }

                        String dateStr;
                        try {
                            if (dateSelectorFound) {
                                dateStr = columns.get(config.dateColumn).select(config.dateSelector).get(0).text();
                            } else {
                                dateStr = columns.get(config.dateColumn).text();
                            }
                        } catch (Exception e) {
                            dateStr = unknownStr;
                        }

                        String extraLinkStr;
                        try {
                            // Only the part of extraLinkSelector before any '$' is used as the
                            // selector; with no '$', split returns the whole string.
                            if (extraLinkSelectorFound) {
                                String[] selectorSplit = config.extraLinkSelector.split("\\$");
                                extraLinkStr = columns.get(config.extraLinkColumn).select(selectorSplit[0]).get(0).absUrl("href");
                            } else {
                                extraLinkStr = columns.get(config.extraLinkColumn).absUrl("href");
                            }

                        } catch (Exception e) {
                            extraLinkStr = null;
                        }

                        // The extra link goes into fingerPrint, and the full extraLinkSelector
                        // string, '$' parts included, goes into userComment. No detail, torrent or
                        // magnet link is set in this layout.
                        SearchResult result = new SearchResult(magnetNameStr, titleStr, sizeStr, seedsStr, leechStr, dateStr);
                        result.fingerPrint = extraLinkStr;
                        result.configIndex = config.configIndex;
                        result.torrentSiteType = config.torrentSiteType;
                        result.userComment = config.extraLinkSelector;
                        finalOut.add(result);
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, "Error getting columns from row(from container) in " + logTAG);
                    }
                }
                break;
            }
            case 3: {
                // Config 31 computes the next page from a page count; every other config uses the
                // usual sibling rule.
                try {
                    if (config.configIndex != 31) {
                        Element nextElement = doc.select(config.nextPageSelector).get(0).nextElementSibling();
                        switch (config.nextPageIndex) {
                            case 0:
                                config.nextPageLink = nextElement.select("a").get(0).absUrl("href");
                                break;
                            case 1:
                                config.nextPageLink = nextElement.absUrl("href");
                                break;
                            default:
                                break;
                        }
                    } else {
                        // nextPageIndex is advanced first, then compared with the page total read
                        // as an integer from the first '$'-part. Example: index 1 becomes 2 and
                        // the total is "5", so "page=1" in currentLink becomes "page=2". Once the
                        // index passes the total, nextPageLink is null. If the total is missing or
                        // not a number, the second part's href is used instead, and the index
                        // stays advanced.
                        String[] splitArr3 = config.nextPageSelector.split("\\$");
                        try {
                            config.nextPageIndex++;
                            int page = config.nextPageIndex;
                            if (page <= Integer.parseInt(doc.select(splitArr3[0]).get(0).text())) {
                                config.nextPageLink = config.currentLink.replace("page=" + (page - 1), "page=" + page);
                            } else {
                                config.nextPageLink = null;
                            }
                        } catch (Exception e) {
                            config.nextPageLink = doc.select(splitArr3[1]).get(0).absUrl("href");
                        }

                    }
                    builder.append(" , Nextpage Link Fetched-true");
                } catch (Exception e) {
                    builder.append(" , Nextpage Link Fetched-false");
                    config.nextPageLink = null;
                }

                // Both patterns serve config 31 when it has no size or date selector. sizePattern
                // captures the token after "Size:" and needs a decimal point: "Size: 1.5GB" yields
                // "1.5GB", while "Size: 700MB" does not match. datePattern's group 1 is the run of
                // digits and hyphens after "Date:", and a match also needs a colon-separated time
                // after it.
                Pattern
                        sizePattern = Pattern.compile("\\|*\\s*Size:\\s*(\\d*\\.\\d*[A-z]*)\\s*\\|*"),
                        datePattern = Pattern.compile("\\|*\\s*Date:\\s*((\\d*\\-*)*)\\s*\\d*\\:\\d*\\s*\\w*\\s*\\|*");

                // Config 5 packs two container selectors separated by '$'. The second is used only
                // when secondarySelector is set and the first matches nothing. Config 31 uses all
                // matches, and the rest take the first match's children.
                switch (config.configIndex) {
                    case 5: {
                        String[] selectorSplit = config.containerSelector.split("\\$");
                        Elements tempTags = doc.select(selectorSplit[0]);
                        if (secondarySelector && tempTags.size() <= 0) {
                            results = doc.select(selectorSplit[1]);
                        } else {
                            results = tempTags;
                        }
                        break;
                    }
                    case 31:
                        results = doc.select(config.containerSelector);
                        break;
                    default:
                        results = doc.select(config.containerSelector).get(0).children();
                        break;
                }

                builder.append(" , Container+RowsFetched-true(").append(results.size()).append(")");

                // Declared outside the loop, but assigned on every path of each iteration before
                // use, so no value carries over between rows.
                String sizeStr = null;
                String dateStr = null;
                // Each result spans two consecutive rows
                for (int i = config.rowStart; i < Math.min(results.size() - config.rowEndSkip, 400); i += 2) {
                    // The loop caps at 400 rows, so at most 200 results. When the last counted row
                    // has no partner, results.get(i + 1) throws, and the outer catch logs it and
                    // skips that entry.
                    try {
                        Elements columns = results.get(i).children();
                        Elements nextRow = results.get(i + 1).children();

                        String magnetNameStr;
                        try {
                            // Name, title and magnet link come from the first row. Config 39 is
                            // the exception and reads them from the second row, like the other
                            // fields.
                            if (containerSelectorFound) {
                                if (config.configIndex == 39) {
                                    magnetNameStr = nextRow.get(config.nameColumn).select(config.nameSelector).get(0).text();
                                } else {
                                    magnetNameStr = columns.get(config.nameColumn).select(config.nameSelector).get(0).text();
                                }
                            } else {
                                if (config.configIndex == 39) {
                                    magnetNameStr = nextRow.get(config.nameColumn).text();
                                } else {
                                    magnetNameStr = columns.get(config.nameColumn).text();
                                }
                            }
                        } catch (Exception e) {
                            continue;
                        }

                        String titleStr;
                        try {
                            if (titleSelectorFound) {
                                if (config.configIndex == 39) {
                                    titleStr = nextRow.get(config.titleColumn).select(config.titleSelector).get(0).text();
                                } else {
                                    // Outside config 39 the title is the title attribute, taken
                                    // from the selected element or from the column itself.
                                    titleStr = columns.get(config.titleColumn).select(config.titleSelector).get(0).attr("title");
                                }
                            } else {
                                if (config.configIndex == 39) {
                                    titleStr = nextRow.get(config.titleColumn).text();
                                } else {
                                    titleStr = columns.get(config.titleColumn).attr("title");
                                }
                            }
                        } catch (Exception e) {
                            titleStr = unknownStr;
                        }

                        try {
                            // Size, seeds, leech and date always come from the second row of the
                            // pair.
                            if (sizeSelectorFound) {
                                sizeStr = nextRow.get(config.sizeColumn).select(config.sizeSelector).get(0).text();
                            } else {
                                // Only config 31 runs the size text through sizePattern. A
                                // non-match gives "-", as a missing size does.
                                if (config.configIndex != 31) {
                                    sizeStr = nextRow.get(config.sizeColumn).text();
                                } else {
                                    // find scans the whole cell text, so labels and '|' separators
                                    // around the size do not stop a match; only group 1 is kept.
                                    Matcher regext = sizePattern.matcher(nextRow.get(config.sizeColumn).text());
                                    if (regext.find()) {
                                        sizeStr = regext.group(1);
                                    } else {
                                        sizeStr = "-";
                                    }
                                }
                            }
                        } catch (Exception e) {
                            sizeStr = "-";
                        }

                        String seedsStr;
                        try {
                            if (seedsSelectorFound) {
                                seedsStr = nextRow.get(config.seedsColumn).select(config.seedsSelector).get(0).text();
                            } else {
                                seedsStr = nextRow.get(config.seedsColumn).text();
                            }
                        } catch (Exception e) {
                            seedsStr = "-";
                        }

                        String leechStr;
                        try {
                            if (leechSelectorFound) {
                                leechStr = nextRow.get(config.leechColumn).select(config.leechSelector).get(0).text();
                            } else {
                                leechStr = nextRow.get(config.leechColumn).text();
                            }
                        } catch (Exception e) {
                            leechStr = "-";
                        }

                        try {
                            if (dateSelectorFound) {
                                dateStr = nextRow.get(config.dateColumn).select(config.dateSelector).get(0).text();
                            } else {
                                // Only config 31 runs the date text through datePattern. A
                                // non-match gives unknown, as a missing date does.
                                if (config.configIndex != 31) {
                                    dateStr = nextRow.get(config.dateColumn).text();
                                } else {
                                    // Group 1 keeps only the date digits and hyphens; the time
                                    // that must follow is matched but dropped.
                                    Matcher regext = datePattern.matcher(nextRow.get(config.dateColumn).text());
                                    if (regext.find()) {
                                        dateStr = regext.group(1);
                                    } else {
                                        dateStr = unknownStr;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            dateStr = unknownStr;
                        }

                        String detailLinkStr;
                        try {
                            if (detailLinkSelectorFound) {
                                // Config 31 reads the detail and torrent links from the first row
                                // when their selectors are set. Without selectors, every config
                                // reads them from the second row.
                                if (config.configIndex != 31) {
                                    detailLinkStr = nextRow.get(config.detailLinkColumn).select(config.detailLinkSelector).get(0).attr("href");
                                } else {
                                    detailLinkStr = columns.get(config.detailLinkColumn).select(config.detailLinkSelector).get(0).attr("href");
                                }
                            } else {
                                detailLinkStr = nextRow.get(config.detailLinkColumn).attr("href");
                            }
                        } catch (Exception e) {
                            detailLinkStr = null;
                        }

                        String torrentLinkStr;
                        try {
                            if (downloadLinkSelectorFound) {
                                if (config.configIndex != 31) {
                                    torrentLinkStr = nextRow.get(config.torrentLinkColumn).select(config.torrentLinkSelector).get(0).absUrl("href");
                                } else {
                                    torrentLinkStr = columns.get(config.torrentLinkColumn).select(config.torrentLinkSelector).get(0).absUrl("href");
                                }
                            } else {
                                torrentLinkStr = nextRow.get(config.torrentLinkColumn).absUrl("href");
                            }
                        } catch (Exception e) {
                            torrentLinkStr = null;
                        }

                        String magnetLinkStr;
                        try {
                            if (magnetLinkSelectorFound) {
                                if (config.configIndex == 39) {
                                    magnetLinkStr = nextRow.get(config.magnetLinkColumn).select(config.magnetLinkSelector).get(0).absUrl("href");
                                } else {
                                    magnetLinkStr = columns.get(config.magnetLinkColumn).select(config.magnetLinkSelector).get(0).absUrl("href");
                                }
                            } else {
                                if (config.configIndex == 39) {
                                    magnetLinkStr = nextRow.get(config.magnetLinkColumn).absUrl("href");
                                } else {
                                    magnetLinkStr = columns.get(config.magnetLinkColumn).absUrl("href");
                                }
                            }
                        } catch (Exception e) {
                            magnetLinkStr = null;
                        }

                        // Same field set as layout 0: detail, torrent and magnet links plus the
                        // config identity.
                        SearchResult result = new SearchResult(magnetNameStr, titleStr, sizeStr, seedsStr, leechStr, dateStr);
                        result.detailLink = detailLinkStr;
                        result.torrentLink = torrentLinkStr;
                        result.magnetLink = magnetLinkStr;
                        result.configIndex = config.configIndex;
                        result.torrentSiteType = config.torrentSiteType;
                        finalOut.add(result);
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, "Error getting columns from row(from container) in " + logTAG);
                    }
                }
                break;
            }
            default:
                break;
        }
        // Runs after every branch, including an unknown layoutType that added nothing, so the
        // config's state after this page is written to standard output.
        System.out.println(config);
    }
}
