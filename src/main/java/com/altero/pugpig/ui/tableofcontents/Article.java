/*
 * Holds one Table of Contents article entry: its display text, its section placement and its page
 * token, with the URL and page number stored through the ContentsItem setters.
 */
package com.altero.pugpig.ui.tableofcontents;

import com.altero.pugpig.net.datasource.PPUniquePageToken;

import java.net.URL;

/**
 * An Article as per the listing in the Table of Contents.
 */
public class Article extends ContentsItem {

    private final PPUniquePageToken token;
    private final String title, summary, age, sectionTitle;
    private final int sectionPosition;

    /**
     * age is kept as a ready-made string; url and pageNumber go to the base class, so they are
     * read through ContentsItem accessors.
     */
    public Article(String title, String summary, String age, int sectionPosition, String sectionTitle, URL url, int pageNumber, PPUniquePageToken token) {
        super();
        this.title = title;
        this.summary = summary;
        this.age = age;
        this.sectionPosition = sectionPosition;
        this.sectionTitle = sectionTitle;
        this.token = token;
        setUrl(url);
        setPageNumber(pageNumber);
    }

    public PPUniquePageToken token() {
        return token;
    }

    public String title() {
        return title;
    }

    public String summary() {
        return summary;
    }

    public int sectionPosition() {
        return sectionPosition;
    }

    public String sectionTitle() {
        return sectionTitle;
    }

    public String age() {
        return age;
    }
}
