package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.datasource.PPUniquePageToken;

/**
 * A table of contents shown in the content view's drawer. The content view creates the provider by
 * class, calls initWithContentView, places tableOfContentsView() in the drawer and feeds it the
 * document's data source and the current page.
 */
public interface PPAbstractTableOfContentsProvider
{
    /**
     * Called once after the provider is created by class; the content view uses the provider that
     * this returns.
     */
    PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView);

    /**
     * Drawer width in pixels; -1 means the full width of the screen.
     */
    float tableOfContentsWidth();

    /**
     * The view to put in the drawer, or null while it is not created yet.
     */
    View tableOfContentsView();

    /**
     * The data source of the document being read, set by the content view.
     */
    DocumentExtendedDataSource dataSource();
    void setDataSource(DocumentExtendedDataSource dataSource);

    /**
     * The content view given to initWithContentView.
     */
    PPContentViewTableOfContentsInterface contentView();

    /**
     * Marks the entry of the page with the given token as the current one.
     */
    void updateContentsSelectionForPageWithToken(PPUniquePageToken uniquePageToken);

    boolean hasEditMode();
    boolean editMode();
    void setEditMode(boolean editMode);

    /**
     * The DrawerLayout lock mode to use while this table of contents is in place.
     */
    int drawerLayoutLockMode();
}
