/*
 * Table of Contents section heading identified by its title, with a mutable expanded flag and an
 * optional URL and page number kept in ContentsItem.
 */
package com.altero.pugpig.ui.tableofcontents;

import java.net.URL;

/**
 * A String based section label that is used in the Table of Contents.
 */
public class Section extends ContentsItem {

    private String title;
    private boolean expanded = true;

    /**
     * A title-only section has no URL, page number -1, and starts expanded.
     */
    public Section(String title) {
        init(title, null, -1, true);
    }

    public Section(String title, URL representedURL, int pageNumber, boolean expanded) {
        init(title, representedURL, pageNumber, expanded);
    }

    /**
     * Public, so it can also re-initialise an existing section; a null or empty title is rejected
     * before any field changes.
     */
    public void init(String title, URL representedURL, int pageNumber, boolean expanded) {
        if (title == null || title.isEmpty()) {
            throw new IllegalArgumentException("Section title cannot be null or empty.");
        }
        this.title = title;
        this.expanded = expanded;
        setUrl(representedURL);
        setPageNumber(pageNumber);
    }

    public boolean expanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public String title() {
        return title;
    }

    /**
     * Equality and hash use only the title, so sections with the same title match in sets and maps
     * even when their URL, page or expanded state differ.
     */
    @Override
    public boolean equals(Object object) {
        return object instanceof Section
                && (object == this || title.equals(((Section) object).title));
    }

    @Override
    public int hashCode() {
        return title.hashCode();
    }
}
