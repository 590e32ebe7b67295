package com.altero.pugpig.ui;

import com.altero.pugpig.net.datasource.PPUniquePageToken;

/**
 * The content view as seen by its table of contents provider.
 */
public interface PPContentViewTableOfContentsInterface
{
    /**
     * Shows the page with the given token, chosen in the table of contents.
     */
    void selectPageWithToken(PPUniquePageToken token);
}
