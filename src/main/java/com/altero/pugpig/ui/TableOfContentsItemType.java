package com.altero.pugpig.ui;

/**
 * Kinds of row in a TableOfContentsControl.
 */
public enum TableOfContentsItemType
{
    /**
     * A new TableOfContentsRowItem starts as Article.
     */
    Article,
    Section,
    Separator
}
