package com.altero.pugpig.container;

import org.w3c.dom.Node;

/**
 * An OPDS acquisition feed: an Atom feed whose entries are editions. Deleted editions are Atom
 * tombstones (at:deleted-entry, RFC 6721) and are listed among the entries in document order.
 */
public class OPDSFeed extends AtomFeed {

    @Override
    protected String entriesQuery() {
        // An XPath union returns its nodes in document order, so tombstones keep their position
        // among the entries.
        return "/atom:feed/atom:entry | /atom:feed/at:deleted-entry";
    }

    @Override
    protected AtomEntry newEntry(Node node) {
        return new OPDSEntry(this, node);
    }

    @Override
    public OPDSEntry entryAtIndex(int index) {
        return (OPDSEntry) super.entryAtIndex(index);
    }
}
