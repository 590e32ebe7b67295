package com.altero.pugpig.ui;

import java.net.URL;

/**
 * Told by a PagedDocControl about links followed in its pages.
 */
public interface PagedDocControlDelegate
{
    /**
     * A link to an ordinary URL; returns true when the delegate has handled it. When it returns
     * false the control goes to the page if the URL is one of its pages.
     */
    boolean documentDidClickLink(PagedDocControl doc, URL url);

    /**
     * A pugpig: URL, whose host is the command name.
     */
    void documentDidExecuteCommand(PagedDocControl doc, URL url);
}
