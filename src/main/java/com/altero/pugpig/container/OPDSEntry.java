package com.altero.pugpig.container;

import org.w3c.dom.Node;

import java.net.URL;
import java.util.Date;

/**
 * One edition of an OPDS feed, or a tombstone (at:deleted-entry) telling that an edition was
 * removed from the feed.
 */
public class OPDSEntry extends AtomEntry {

    protected OPDSEntry(OPDSFeed feed, Node node) {
        super(feed, node);
    }

    /** True for a tombstone, whose ref attribute holds the id of the deleted entry. */
    public boolean deletedEntry() {
        // Only the local name is checked; an atom:entry gives false.
        return "deleted-entry".equals(node.getLocalName());
    }

    public String deletedUniqueId() {
        return feed.stringFromQuery("@ref", node);
    }

    /** The cover image (OPDS rel "http://opds-spec.org/image", or its thumbnail). */
    public URL imageLink() {
        // The thumbnail is used only when the entry has no full image link.
        URL url = feed.urlFromQuery("atom:link[@rel='http://opds-spec.org/image']/@href", node);
        if (url == null)
            url = feed.urlFromQuery("atom:link[@rel='http://opds-spec.org/image/thumbnail']/@href", node);
        return url;
    }

    /** The dcterms:issued date of the edition. */
    public Date issuedDate() {
        return feed.dateFromQuery("dcterms:issued", node);
    }

    /** The dcterms:valid date: content downloaded before it is out of date. */
    public Date validityDate() {
        return feed.dateFromQuery("dcterms:valid", node);
    }

    /** Whether the entry is marked draft (app:control/app:draft "yes"). */
    public boolean draft() {
        // Matches any case of "yes"; a missing control gives false.
        return "yes".equalsIgnoreCase(feed.stringFromQuery("app:control/app:draft", node));
    }

    /** The free download of the edition in this MIME type (rel "http://opds-spec.org/acquisition"). */
    public URL acquisitionLinkOfType(String type) {
        return linkOfType("http://opds-spec.org/acquisition", type);
    }

    /** The paid download of the edition in this MIME type (rel "http://opds-spec.org/acquisition/buy"). */
    public URL acquisitionBuyLinkOfType(String type) {
        return linkOfType("http://opds-spec.org/acquisition/buy", type);
    }

    private URL linkOfType(String rel, String type) {
        // Both rel and type must equal the attribute text exactly, so ".../acquisition" does not
        // match ".../acquisition/buy" and a type must be given with the same parameters.
        return feed.urlFromQuery("atom:link[@rel='" + rel + "' and @type='" + type + "']/@href", node);
    }
}
