// Stand-in for the shrunk jsoup build's document class (org.jsoup.nodes.f); hands on to jsoup's Document.
package org.jsoup.nodes;

public class f extends h {
    public f(Document document) {
        super(document);
    }
}
