/*
 * Supplies a table-of-contents panel for a content view and keeps its selection in step with the
 * page shown. The list control is created on first request, bound to the current data source and
 * wired so that a selection (control event 2) calls contentsSelectionChanged. That method turns
 * the selected page number into a page token for the content view. In the other direction, page
 * tokens from the content view are turned into page numbers and selected in the list. Edit mode is
 * reported as unsupported.
 */
package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.tableofcontents.TableOfContentsHelper;

public class PPStandardTableOfContentsProvider implements PPAbstractTableOfContentsProvider
{
    /**
     * Stores the content view that receives selections and returns this provider for chaining.
     */
    public PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView)
    {
        _contentView = contentView;
        return this;
    }


	public float tableOfContentsWidth() { return TableOfContentsHelper.getTableOfContentsWidth(R.dimen.tableofcontents_max_width); }
   public View tableOfContentsView()
    {
        // The control is built once and reused; later calls return the same control.
        if (tableOfContents() == null)
        {
            setTableOfContents(new TableOfContentsControl(Application.context()));
            tableOfContents().setDataSource(dataSource());
            // The action is given as a method-name string, so it has to match
            // contentsSelectionChanged below.
            tableOfContents().addActionForControlEvents(this, "contentsSelectionChanged", 2);
            tableOfContents().setShadowWidth(0);
            tableOfContents().setPadding(0, (int) PPTheme.currentTheme().scaleToDisplayDensity(0), 0, 0);
        }
        return tableOfContents();
    }
    
    public DocumentExtendedDataSource dataSource() { return _dataSource; }
    public void setDataSource(DocumentExtendedDataSource dataSource)
    {
        _dataSource = dataSource;
        // Clears the old selection first, because its page number belongs to the previous data
        // source. With no control yet only the field is stored, and the control reads it when it
        // is created.
        if (tableOfContents() != null)
        	tableOfContents().setSelectedPageNumber(-1);
    	
        if (tableOfContents() != null)
            tableOfContents().setDataSource(dataSource);
    }
    
    public PPContentViewTableOfContentsInterface contentView() { return _contentView; }

      public void updateContentsSelectionForPageWithToken(PPUniquePageToken uniquePageToken)
    {
        // A null token, or one that maps to no page (-1), leaves the current selection unchanged.
        int selectPageNumber = -1;
        if (uniquePageToken != null)
            selectPageNumber = PPUniquePageToken.pageNumberForUniquePageToken(uniquePageToken, dataSource());
        if (selectPageNumber > -1)
            tableOfContents().setSelectedPageNumber(selectPageNumber);
    }
    
    public boolean hasEditMode() { return false; }
    public boolean editMode() { return false; }
    public void setEditMode(boolean editMode) { }
    public int drawerLayoutLockMode() { return 0; }
    

    void contentsSelectionChanged()
    {
        // Converts the list's selected page number back into a token for the current data source
        // before handing it to the content view.
        contentView().selectPageWithToken(PPUniquePageToken.uniquePageTokenForPageNumber(tableOfContents().selectedPageNumber(), dataSource()));
    }
    
    private PPContentViewTableOfContentsInterface _contentView;
    private DocumentExtendedDataSource _dataSource;
    private TableOfContentsControl _tableOfContents;
    
    private TableOfContentsControl tableOfContents() { return _tableOfContents; }
    private void setTableOfContents(TableOfContentsControl tableOfContents) { _tableOfContents = tableOfContents; }
}
