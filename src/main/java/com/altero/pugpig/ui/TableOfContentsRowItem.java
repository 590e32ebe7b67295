package com.altero.pugpig.ui;

/**
 * One row of a TableOfContentsControl: the page it stands for and its kind.
 */
class TableOfContentsRowItem
{
    int page;
    /**
     * A row counts as an article until its type is set.
     */
    TableOfContentsItemType type = TableOfContentsItemType.Article;
}
