// Stand-in for the shrunk jsoup build's element list (org.a.d.c); a list of wrapped jsoup Elements.
package org.a.d;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.jsoup.nodes.h;

public class c extends java.util.ArrayList<h> {
    public c(Elements elements) {
        super(elements.size());
        for (Element element : elements) {
            add(new h(element));
        }
    }
}
