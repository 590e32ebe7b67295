package com.altero.pugpig.container;

import org.w3c.dom.Node;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * One entry of an AtomFeed: its DOM node, with accessors for the Atom elements. Queries run
 * relative to the entry's node, and links resolve against the feed's base URL.
 */
public class AtomEntry {

    protected final AtomFeed feed;
    protected final Node node;

    /**
     * Entries are made by the feed through AtomFeed.newEntry, which a subclass can override to
     * return its own entry type.
     */
    protected AtomEntry(AtomFeed feed, Node node) {
        this.feed = feed;
        this.node = node;
    }

    public AtomFeed feed() {
        return feed;
    }

    public Node node() {
        return node;
    }

    /** The atom:id text. */
    public String uniqueId() {
        return feed.stringFromQuery("atom:id", node);
    }

    public String title() {
        return feed.stringFromQuery("atom:title", node);
    }

    public String summary() {
        return feed.stringFromQuery("atom:summary", node);
    }

    /** The names of the entry's authors, joined with ", "; null when it has none. */
    public String author() {
        // With no author nodes the result is null, never an empty string.
        Node[] names = feed.nodesFromQuery("atom:author/atom:name", node);
        if (names == null)
            return null;
        StringBuilder result = new StringBuilder();
        for (Node name : names) {
            if (result.length() > 0)
                result.append(", ");
            // Each name is trimmed; authors "A" and " B " give "A, B".
            result.append(name.getTextContent().trim());
        }
        return result.toString();
    }

    public Date updatedDate() {
        return feed.dateFromQuery("atom:updated", node);
    }

    public Date publishedDate() {
        return feed.dateFromQuery("atom:published", node);
    }

    /** The page link: rel "alternate", which is also what a link without rel means in Atom. */
    public URL alternateLink() {
        return feed.urlFromQuery("atom:link[@rel='alternate' or not(@rel)]/@href", node);
    }

    /** The href of the first rel "related" link of the given MIME type, e.g. the page's manifest. */
    public URL relatedLinkOfType(String type) {
        return feed.urlFromQuery("atom:link[@rel='related' and @type='" + type + "']/@href", node);
    }

    /** The first term of the entry's categories with this scheme, or null. */
    public String categoryWithScheme(String scheme) {
        ArrayList terms = categoriesWithScheme(scheme);
        // categoriesWithScheme returns null or a non-empty list, so get(0) always has an element.
        return (terms != null ? (String) terms.get(0) : null);
    }

    /** The terms of the entry's categories with this scheme in order; null when there are none. */
    public ArrayList categoriesWithScheme(String scheme) {
        return feed.categoriesWithScheme(scheme, node);
    }

    public URL urlFromQuery(String query) {
        return feed.urlFromQuery(query, node);
    }

    /** See AtomFeed.attributesForNodeFromQuery; the query runs relative to this entry. */
    public ArrayList attributesForNodeFromQuery(String query) {
        return feed.attributesForNodeFromQuery(query, node);
    }
}
