// Stand-in for the shrunk jsoup build's element class (org.jsoup.nodes.h); hands on to jsoup's Element.
package org.jsoup.nodes;

import org.a.d.c;

public class h {
    private final Element element;

    // The parent, itself wrapped; null at the top. A field can't be filled lazily, so the whole
    // chain up is wrapped here.
    public final h d_3;

    public h(Element element) {
        this.element = element;
        Element parent = element.parent();
        if (parent == null) {
            d_3 = null;
        } else if (parent instanceof Document) {
            d_3 = new f((Document) parent);
        } else {
            d_3 = new h(parent);
        }
    }

    // Elements matching a CSS selector.
    public c a(String css) {
        return new c(element.select(css));
    }

    // An attribute's value as written ("" if absent).
    public String b(String name) {
        return element.attr(name);
    }

    // An attribute's value as an absolute URL ("" if absent or unresolvable).
    public String d(String name) {
        return element.absUrl(name);
    }

    // Child elements.
    public c f() {
        return new c(element.children());
    }

    // Next sibling element, or null.
    public h i() {
        return wrap(element.nextElementSibling());
    }

    // Previous sibling element, or null.
    public h j() {
        return wrap(element.previousElementSibling());
    }

    // Text of this element and all below it.
    public String l() {
        return element.text();
    }

    // Text of this element only.
    public String m() {
        return element.ownText();
    }

    private static h wrap(Element element) {
        return element == null ? null : new h(element);
    }
}
