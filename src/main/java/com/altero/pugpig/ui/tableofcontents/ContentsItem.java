package com.altero.pugpig.ui.tableofcontents;

import java.net.URL;

/**
 * An entry of the Table of Contents (a section or an article): the page it stands for and the
 * colours it is drawn with. 65793 as a colour means "none given".
 */
public abstract class ContentsItem {

    private URL url;
    /**
     * -1 means no page number has been set.
     */
    private int pageNumber = -1;
    /**
     * 65793 marks no colour, so a colour really given with that value reads as none.
     */
    private int color = 65793, backgroundColor = 65793;

    public URL url() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public int pageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int color() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int backgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
