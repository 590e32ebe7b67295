/*
 * Builds and drives a scrollable table of contents for a paged document, acting as its own
 * TableView, data source and delegate. refresh turns the data source's per-page titles and
 * sections into a flat rows array of Section, Separator and Article entries, and the table
 * callbacks read that array by index to size, build and style each cell. Selection is kept as a
 * page number plus item type; changing it reloads the old and new rows so tableViewWillDisplayCell
 * can recolor them, and a tap also fires a control event through the event manager. An optional
 * TableOfContentsDelegate can supply row heights, add controls to new cells and adjust cells
 * before display.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every constructor ends in initControl, so defaults and the table wiring are in place however the
 * view is inflated.
 */
public class TableOfContentsControl extends TableView implements TableView.DataSource, TableView.Delegate, Control
{
	public TableOfContentsControl(Context context)
    {
        super(context);
        
        initControl();
    }

    public TableOfContentsControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        initControl();
    }

    public TableOfContentsControl(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        initControl();
    }

    public void setDelegate(TableOfContentsDelegate newDelegate)
    {
        delegate = newDelegate;
    }

    public TableOfContentsDelegate delegate()
    {
        return delegate;
    }

    /**
     * Assigning the same reference again does nothing. A different source clears the selection and
     * rebuilds the rows. refresh runs only from here, so the shows/hides flags and styling setters
     * should be set before the data source to take effect.
     */
    public void setDataSource(DocumentExtendedDataSource newDataSource)
    {        
    	if (dataSource != newDataSource) {
    		dataSource = newDataSource;
            selectedRowNumber = -1;
            selectedPageNumber = -1;
            selectedItemType = TableOfContentsItemType.Article;

            refresh();
    	}
    }

    public DocumentExtendedDataSource dataSource()
    {
        return dataSource;
    }

	/**
	 * Compared with equals, so an equal but distinct instance is ignored. The insets go straight
	 * to the table as content insets and are not used in the row layout.
	 */
	public void setEdgeInsets(EdgeInsets newEdgeInsets)
    {
        if (!edgeInsets.equals(newEdgeInsets)) {
            edgeInsets = newEdgeInsets;

            table.setContentInsets(edgeInsets);
        }
    }

    public EdgeInsets edgeInsets()
    {
        return edgeInsets;
    }

    public void setShowsArticleItems(boolean newShowsArticleItems)
    {
        showsArticleItems = newShowsArticleItems;
    }

    public boolean showsArticleItems()
    {
        return showsArticleItems;
    }

    public void setShowsSectionItems(boolean newShowsSectionItems)
    {
        showsSectionItems = newShowsSectionItems;
    }

    public boolean showsSectionItems()
    {
        return showsSectionItems;
    }

    public void setHidesUnsectionedItems(boolean newHidesUnsectionedItems)
    {
        hidesUnsectionedItems = newHidesUnsectionedItems;
    }

    public boolean hidesUnsectionedItems()
    {
        return hidesUnsectionedItems;
    }

    /**
     * Package-private: other classes can read and restyle the template label but only this package
     * can replace it.
     */
    void setArticleTitleLabel(Label newArticleTitleLabel)
    {
        articleTitleLabel = newArticleTitleLabel;
    }

    public Label articleTitleLabel()
    {
        return articleTitleLabel;
    }

    void setSectionTitleLabel(Label newSectionTitleLabel)
    {
        sectionTitleLabel = newSectionTitleLabel;
    }

    public Label sectionTitleLabel()
    {
        return sectionTitleLabel;
    }

    public void setArticleEdgeInsets(EdgeInsets newArticleEdgeInsets)
    {
        articleEdgeInsets = newArticleEdgeInsets;
    }

    public EdgeInsets articleEdgeInsets()
    {
        return articleEdgeInsets;
    }

    public void setSectionEdgeInsets(EdgeInsets newSectionEdgeInsets)
    {
        sectionEdgeInsets = newSectionEdgeInsets;
    }

    public EdgeInsets sectionEdgeInsets()
    {
        return sectionEdgeInsets;
    }

    public void setArticleBorderColor(int newArticleBorderColor)
    {
        articleBorderColor = newArticleBorderColor;
    }

    public int articleBorderColor()
    {
        return articleBorderColor;
    }

    public void setSectionBorderColor(int newSectionBorderColor)
    {
        sectionBorderColor = newSectionBorderColor;
    }

    public int sectionBorderColor()
    {
        return sectionBorderColor;
    }

    public void setArticleBorderDimensions(EdgeInsets newArticleBorderDimensions)
    {
        articleBorderDimensions = newArticleBorderDimensions;
    }

    public EdgeInsets articleBorderDimensions()
    {
        return articleBorderDimensions;
    }

    public void setSectionBorderDimensions(EdgeInsets newSectionBorderDimensions)
    {
        sectionBorderDimensions = newSectionBorderDimensions;
    }

    public EdgeInsets sectionBorderDimensions()
    {
        return sectionBorderDimensions;
    }

    public void setSectionSeparatorSize(float newSectionSeparatorSize)
    {
        sectionSeparatorSize = newSectionSeparatorSize;
    }

    public float sectionSeparatorSize()
    {
        return sectionSeparatorSize;
    }

    public void setHidesFirstArticleBorderInSection(boolean newHidesFirstArticleBorderInSection)
    {
        hidesFirstArticleBorderInSection = newHidesFirstArticleBorderInSection;
    }

    public boolean hidesFirstArticleBorderInSection()
    {
        return hidesFirstArticleBorderInSection;
    }

    public void setHidesLastArticleBorderInSection(boolean newHidesLastArticleBorderInSection)
    {
        hidesLastArticleBorderInSection = newHidesLastArticleBorderInSection;
    }

    public boolean hidesLastArticleBorderInSection()
    {
        return hidesLastArticleBorderInSection;
    }

    public void setSelectedTextColor(int newSelectedTextColor)
    {
        selectedTextColor = newSelectedTextColor;
    }

    public int selectedTextColor()
    {
        return selectedTextColor;
    }

    public void setSelectedShadowColor(int newSelectedShadowColor)
    {
        selectedShadowColor = newSelectedShadowColor;
    }

    public int selectedShadowColor()
    {
        return selectedShadowColor;
    }

    public void setSelectedBackgroundColor(int newSelectedBackgroundColor)
    {
        selectedBackgroundColor = newSelectedBackgroundColor;
    }

    public int selectedBackgroundColor()
    {
        return selectedBackgroundColor;
    }

    /**
     * Maps a page to a row and selects it. Passing the current page does nothing, and a page with
     * no row in the table (for example a hidden unsectioned page) leaves the selection unchanged.
     */
    public void setSelectedPageNumber(int page)
    {
        if (selectedPageNumber != page) {
            if (page == -1) {
                setSelectedRowNumber(-1);
            } else {
                // indexOfPageNumber scans from the end, so for a page with a Section and an
                // Article row the Article row is chosen.
                int index = indexOfPageNumber(page);

                if (index != -1) {
                    setSelectedRowNumber(index);
                }
            }
        }
    }

    public int selectedPageNumber()
    {
        return selectedPageNumber;
    }

    void setSelectedItemType(TableOfContentsItemType newSelectedItemType)
    {
        selectedItemType = newSelectedItemType;
    }

    public TableOfContentsItemType selectedItemType()
    {
        return selectedItemType;
    }

    /**
     * -1 clears the selection. A real index copies that row's page and type into the selection and
     * scrolls to it.
     */
    private void setSelectedRowNumber(int index)
    {
        if (index == -1) {
            selectedPageNumber = -1;
            selectedItemType = TableOfContentsItemType.Article;
        } else {
            selectedPageNumber = rows[index].page;
            selectedItemType = rows[index].type;

			table.scrollToRowAtIndexPath(index);
        }
        
        // selectedRowNumber still holds the old row here, so both the row losing the highlight and
        // the row gaining it are redrawn before the field is overwritten.
        if (index != selectedRowNumber) {
        	// Changed, so reload selected row and the row we are deselecting
        	reloadRowNumber(selectedRowNumber);
            reloadRowNumber(index);
        }
        selectedRowNumber = index;
    }

    private int selectedRowNumber()
    {
        return selectedRowNumber;
    }

    private void setShowSelection(boolean newShowSelection)
    {
        showSelection = newShowSelection;
    }

    private boolean showSelection()
    {
        return showSelection;
    }

    private void setTable(TableView newTable)
    {
        table = newTable;
    }

    private TableView table()
    {
        return table;
    }

    private void setRows(TableOfContentsRowItem[] newRows)
    {
        rows = newRows;
    }

    private TableOfContentsRowItem[] rows()
    {
        return rows;
    }

    private void setNrows(int newNrows)
    {
        nrows = newNrows;
    }

    private int nrows()
    {
        return nrows;
    }

    /**
     * The control is its own table, so data source and delegate callbacks come back to the methods
     * below.
     */
    private void initControl()
    {
        setTable(this);

        table.setHorizontalScrollBarEnabled(false);
        table.setVerticalScrollBarEnabled(false);

        table.setDataSource(this);
        table.setDelegate(this);

        // Outer insets start at zero so setEdgeInsets has a non-null value to compare against.
        edgeInsets = new EdgeInsets(0, 0, 0, 0);

        setArticleTitleLabel(new Label(getContext()));
        setSectionTitleLabel(new Label(getContext()));

        setArticleEdgeInsets(new EdgeInsets(10, 20, 10, 20));
        setSectionEdgeInsets(new EdgeInsets(10, 20, 10, 20));
        setArticleBorderDimensions(new EdgeInsets(0, 0, 1, 0));
        setSectionBorderDimensions(new EdgeInsets(0, 0, 0, 0));
        setArticleBorderColor(Color.rgb(0xAC, 0xAC, 0xAC));
        setSectionBorderColor(Color.rgb(0xAC, 0xAC, 0xAC));

        // By default the bottom border under the last article of each run is hidden; the top
        // border stays unless hidesFirstArticleBorderInSection is set.
        setHidesLastArticleBorderInSection(true);

        // Initialise default attributes
		articleTitleLabel.setFont(new Font(Typeface.DEFAULT_BOLD, 18.0f * ViewUtils.screenDensity()));
		articleTitleLabel.setTextColor(0xFF000000);
        articleTitleLabel.setMaxLines(1);
        articleTitleLabel.setEllipsize(TextUtils.TruncateAt.END);

		sectionTitleLabel.setFont(new Font(Typeface.DEFAULT_BOLD, 18.0f * ViewUtils.screenDensity()));
		sectionTitleLabel.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		sectionTitleLabel.setTextColor(0xFFFFFFFF);
		sectionTitleLabel.setBackgroundColor(0xFF444444);
        sectionTitleLabel.setMaxLines(1);
        sectionTitleLabel.setEllipsize(TextUtils.TruncateAt.END);

        setShowsArticleItems(true);
        setShowsSectionItems(true);
        setHidesUnsectionedItems(true);

        // Starts with nothing selected: page -1 and Article as the type.
        setSelectedRowNumber(-1);
    }

    private void refresh()
    {
        nrows = 0;
        if (rows != null) {
            rows = null;
        }

        if (dataSource != null) {
            final int pages = dataSource.numberOfPages();

	        // Each page adds at most three rows, a separator, a section heading and an article, so
	        // 3 * pages is enough capacity. nrows counts the slots actually filled.
	        rows = (TableOfContentsRowItem[]) ArrayUtils.newInstance(TableOfContentsRowItem.class, 3 * pages);  // At most separator, section and article per page
	        
	        // Stops at the first page with a non-empty section. If no page has one, every section
	        // is treated as empty below and only article rows are produced.
	        boolean hasSections = false;
	        for (int i=0 ; !hasSections && i < pages ; i++) {
	            String section = dataSource.sectionForPageNumber(i);

	            if (section != null && !section.equals("")) {
	                hasSections = true;
	            }
	        }

	        String lastSection = "";
	        for (int i=0 ; i<pages ; i++) {
	            String title = dataSource.titleForPageNumber(i);

	            if (title == null) {
	                title = "";
	            }

	            String section = "";
	            if (hasSections) {
	                section = dataSource.sectionForPageNumber(i);

	                if (section == null) {
	                    section = "";
	                } 
	                // With sections in use, pages without a section are dropped entirely when
	                // hidesUnsectionedItems is set.
	                if (hidesUnsectionedItems && section.equals("")) {
	                	continue;
	                }
	            }

	            // Section names are compared ignoring case, so consecutive pages in "News" and
	            // "news" share one heading. An empty section after a named one updates lastSection
	            // without adding a heading, so the next named section gets a fresh one.
	            if (section.compareToIgnoreCase(lastSection) != 0) {
	                lastSection = section;

	                if (showsSectionItems && !section.equals("")) {
	                    // i is the page index, not the row count, so a heading on page 0 gets no
	                    // separator, but a first heading on page 1 still does when page 0 was
	                    // dropped.
	                    if (i > 0) {
	                        rows[nrows].page = i;
	                        rows[nrows].type = TableOfContentsItemType.Separator;
	                        nrows++;
	                    }

                        rows[nrows].page = i;
                        rows[nrows].type = TableOfContentsItemType.Section;
                        nrows++;

	                    // Example: page 0 section "News", title "News" gives only Section(0); page
	                    // 1 "News"/"Storm" gives Article(1); page 2 "Sport"/"Cup" gives
	                    // Separator(2), Section(2), Article(2). The result is five rows.
	                    if (section.compareToIgnoreCase(title) == 0) {
	                        continue;
	                    }
	                }
	            }

	            if (showsArticleItems && !title.equals("")) {
                    rows[nrows].page = i;
                    rows[nrows].type = TableOfContentsItemType.Article;
                    nrows++;
	            }
	        }
	        
	        // Highlighting is on only when at least one selected color is non-zero, since zero
	        // means "not set" for all three.
	        setShowSelection(selectedTextColor!=0 || selectedShadowColor!=0 || selectedBackgroundColor!=0);
	    }
        
        table.reloadData();
    }

    /**
     * Builds the title label of a new cell, sized to the whole cell and padded by insets. Tag 5 is
     * how later code finds the label again in the cell. Style is copied from the template label
     * only here, when the cell is created, so later changes to the template do not reach cells
     * that are reused.
     */
    private void setCell(ViewGroup cell, Label titleLabel, EdgeInsets insets)
    {
        float w = cell.getWidth(), h = cell.getHeight();
        Rect frame = new Rect(0, 0, w, h);
        Label label = new Label(getContext());
        ViewUtils.addSubview(cell, label, frame, 18);
        label.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        label.setTag(Integer.valueOf(5));

        label.setFont(titleLabel.getFont());
        label.setTextColor(titleLabel.getTextColors());
        label.setGravity(titleLabel.getGravity());
        label.setEllipsize(titleLabel.getEllipsize());
        label.setMaxLines(titleLabel.getMaxLines());
        label.setShadowLayer(titleLabel.getShadowRadius(), titleLabel.getShadowDx(), titleLabel.getShadowDy(),
        	titleLabel.getShadowColor());

        label.setBackgroundColor(ViewUtils.getBackgroundColor(titleLabel));
        cell.setBackgroundColor(0);
        cell.setBackgroundColor(ViewUtils.getBackgroundColor(titleLabel));
    }

    /**
     * Adds four border strips as Rect(x, y, width, height): tag 1 top, 2 right, 3 bottom, 4 left.
     * For a 300x50 cell with bottom 1, the bottom strip is Rect(0, 49, 300, 1). Sides with zero
     * size still get a zero-sized view.
     */
    private void setCell(ViewGroup cell, EdgeInsets dimensions, int color)
    {
        float w = cell.getWidth(), h = cell.getHeight();
        float t = dimensions.top, r = dimensions.right, b = dimensions.bottom, l = dimensions.left;

        addBorderToCell(cell, new Rect(0, 0, w, t),                                   1, color, 34);
        addBorderToCell(cell, new Rect(w-r, 0, r, h),                                 2, color, 17);
        addBorderToCell(cell, new Rect(0, h-b, w, b),                                 3, color, 10);
        addBorderToCell(cell, new Rect(0, 0, l, h),                                   4, color, 20);
    }

    private void addBorderToCell(ViewGroup cell, Rect frame, int tag, int color, int mask)
    {
        View borderView = new View(getContext());
        ViewUtils.addSubview(cell, borderView, frame, mask);
        borderView.setTag(Integer.valueOf(tag));
        borderView.setBackgroundColor(color);
    }

    /**
     * Searches backwards from the last filled row, so it returns the highest index for the page,
     * or -1 if none; entries past nrows are never read.
     */
    private int indexOfPageNumber(int page)
    {
        int i = nrows;
        while (i-- > 0) {
            if (rows[i].page == page) {
                return i;
            }
        }

        return -1;
    }
    
    /**
     * -1 means no row, so nothing is reloaded when there was no previous selection.
     */
    private void reloadRowNumber(int index)
    {
    	if (index != -1) {
            ArrayList<Integer> indexPaths = new ArrayList<Integer>(Arrays.asList(Integer.valueOf(index)));
            table.reloadRowsAtIndexPaths(indexPaths);
        }
	}

    private void reportControlsAddedForIndex(int index, ViewGroup cell)
    {
        if (delegate != null) {
            TableOfContentsItemType type = rows[index].type;

            delegate.contentsDidAddControlsForItemType(this, type, cell);
        }
    }

    private void reportRenderForIndex(int index, ViewGroup cell)
    {
        if (delegate != null) {
            TableOfContentsItemType type = rows[index].type;
            int page = rows[index].page;

            delegate.contentsWillRenderItemType(this, type, page, cell);
        }
    }

    /**
     * Returns 0 without a delegate; any value of 0 or less makes the caller measure the text
     * instead.
     */
    private float reportHeightForIndex(int index, float width)
    {
        float height = 0;

        if (delegate != null) {
            TableOfContentsItemType type = rows[index].type;
            int page = rows[index].page;

            height = delegate.contentsHeightForItemType(this, type, page, width);
        }
        return height;
    }

    // Table View handlers

    @Override
    public float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath)
    {
    	int index = indexPath.intValue();
        Label titleLabel;
        String title;
        EdgeInsets insets;
        float requestedHeight;

		// Separator rows have no label and take sectionSeparatorSize, which initControl does not
		// set, so separators are 0 high until it is set.
		if (rows[index].type == TableOfContentsItemType.Article) {
            titleLabel = articleTitleLabel();
            title = dataSource.titleForPageNumber(rows[index].page);
            insets = articleEdgeInsets;
        } else if (rows[index].type == TableOfContentsItemType.Section) {
            titleLabel = sectionTitleLabel();
            title = dataSource.sectionForPageNumber(rows[index].page);
            insets = sectionEdgeInsets;
        } else {
        	return sectionSeparatorSize;
        }
        
        // Text is measured at the width left after the horizontal insets.
        float width = table.getContentWidth() - insets.left - insets.right;
        requestedHeight = reportHeightForIndex(index, width);
        
        if (requestedHeight <= 0) {
        	Size titleSize = new Size(width, titleLabel.getLineHeight()*titleLabel.getMaxLines());
	        Size size = StringUtils.stringSizeWithLabel(title, titleLabel, titleSize);
	        requestedHeight = size.height;
        }
        
        // The row is never shorter than one line of the template label plus the vertical insets.
        return Math.max(requestedHeight, titleLabel.getLineHeight())
        	 + insets.top + insets.bottom;    // Add margin
    }

    @Override
    public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath)
    {
    	int index = indexPath.intValue();
    	ViewGroup cell;
    	
		if (rows[index].type == TableOfContentsItemType.Article) {
            // Three reuse identifiers keep article, section and separator cells apart, since their
            // subviews differ.
            cell = table.dequeueReusableCellWithIdentifier("ArticleCell");

            if (cell == null) {
                cell = cellWithIdentifier("ArticleCell");

                setCell(cell, articleTitleLabel, articleEdgeInsets);
                setCell(cell, articleBorderDimensions, articleBorderColor);

                // The delegate hears about the controls only once per created cell, not on each
                // reuse.
                reportControlsAddedForIndex(index, cell);
            }
            
            // Dequeued cells keep the label made by setCell, so only the text changes per row.
            Label titleLabel = (Label)cell.findViewWithTag(Integer.valueOf(5));
            titleLabel.setText(dataSource.titleForPageNumber(rows[index].page));
        } else if (rows[index].type == TableOfContentsItemType.Section) {
            cell = table.dequeueReusableCellWithIdentifier("SectionCell");

            if (cell == null) {
                cell = cellWithIdentifier("SectionCell");

                setCell(cell, sectionTitleLabel, sectionEdgeInsets);
                setCell(cell, sectionBorderDimensions, sectionBorderColor);

                reportControlsAddedForIndex(index, cell);
            }
            
            Label titleLabel = (Label)cell.findViewWithTag(Integer.valueOf(5));
            titleLabel.setText(dataSource.sectionForPageNumber(rows[index].page));
        } else {
        	// Separator cells get no label or border views, only what the delegate adds.
        	cell = table.dequeueReusableCellWithIdentifier("SeparatorCell");
        	
            if (cell == null) {
	            cell = cellWithIdentifier("SeparatorCell");
	
	            reportControlsAddedForIndex(index, cell);
	        }
        }
        return cell;
    }

    @Override
    public void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath)
    {
    	int index = indexPath.intValue();
    	TableOfContentsItemType itemType = rows[index].type;
    	
        if (itemType == TableOfContentsItemType.Article) {
            if (hidesFirstArticleBorderInSection) {
                // An article is first in its run when it opens the list or follows a section or
                // separator. Its top border, tag 1, is then hidden, and shown again when the cell
                // is reused for a row that is not first.
                boolean first = (index == 0 || rows[index-1].type != TableOfContentsItemType.Article);

                View border = cell.findViewWithTag(Integer.valueOf(1));
                if (border != null) {
                	border.setVisibility(first ? View.GONE : View.VISIBLE);
                }
            }
            if (hidesLastArticleBorderInSection) {
                // Same test at the end of a run, using the bottom border, tag 3.
                boolean last = (index == nrows-1 || rows[index+1].type != TableOfContentsItemType.Article);

                View border = cell.findViewWithTag(Integer.valueOf(3));
                if (border != null)
                	border.setVisibility(last ? View.GONE : View.VISIBLE);
            }
        }
        
        if (showSelection) {
            Label dstLabel = (Label) cell.findViewWithTag(Integer.valueOf(5));
            
            // Separator cells have no tag-5 label, so they are never highlighted.
            if (dstLabel != null) {
	            // Matching on page and type, not row index, keeps the Section and Article rows of
	            // the same page from both lighting up.
	            if (rows[index].page == selectedPageNumber &&
	                itemType == selectedItemType)
	            {
	                if (selectedTextColor != 0) {
	                    dstLabel.setTextColor(selectedTextColor);
	                }
	                if (selectedShadowColor != 0) {
	                	dstLabel.setShadowLayer(dstLabel.getShadowRadius(),
	                		dstLabel.getShadowDx(), dstLabel.getShadowDy(), selectedShadowColor);
	                }
	                if (selectedBackgroundColor != 0) {
	                	dstLabel.setBackgroundColor(selectedBackgroundColor);
	                    cell.setBackgroundColor(selectedBackgroundColor);
	                }
	            } else {
	                // Unselected cells get back the template's values, and only for the properties
	                // selection can change, so a reused cell loses a previous highlight.
	                Label label;
	                if (itemType == TableOfContentsItemType.Section) {
	                    label = sectionTitleLabel;
	                } else {
	                    label = articleTitleLabel;
	                }
	
	                if (selectedTextColor != 0) {
	                    dstLabel.setTextColor(label.getTextColors());
	                }
	                if (selectedShadowColor != 0) {
	                	dstLabel.setShadowLayer(dstLabel.getShadowRadius(), 
	                		dstLabel.getShadowDx(), dstLabel.getShadowDy(), label.getShadowColor());
	                }
	                if (selectedBackgroundColor != 0) {
	                	dstLabel.setBackgroundColor(ViewUtils.getBackgroundColor(label));
	                	cell.setBackgroundColor(ViewUtils.getBackgroundColor(label));
	                }
	            }
	        }
        }

        reportRenderForIndex(index, cell);
    }

    @Override
    public int tableViewNumberOfRowsInSection(TableView tableView, int section)
    {
        return nrows;
    }

    /**
     * Separators cannot be selected. Other rows are redirected to the last row of their page, so
     * tapping Section(2) in the example above selects Article(2).
     */
    @Override
    public Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath)
    {
    	int index = indexPath.intValue();
    	return rows[index].type != TableOfContentsItemType.Separator ?
                indexOfPageNumber(rows[index].page) : null;
    }

    @Override
    public void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath)
    {
    	int index = indexPath.intValue();
        // Updates the selection and redraws the rows before listeners hear the event.
        setSelectedRowNumber(index);

        sendActionsForControlEvents(2);
    }
    
    // Control

    @Override
    public void addActionForControlEvents(Object target, String action, int controlEvents)
    {
    	em.addActionForControlEvents(target, action, controlEvents);
    }
    
    @Override
    public void removeActionForControlEvents(Object target, String action, int controlEvents)
    {
    	em.removeActionForControlEvents(target, action, controlEvents);
    }
    
    @Override
    public void sendActionsForControlEvents(int controlEvents)
    {
    	em.sendActionsForControlEvents(controlEvents, this);    	
    }
    
    /**
     * Unlike sendActionsForControlEvents, the caller chooses the sender passed on to the
     * listeners.
     */
    public void sendActionsForControlEvent(int controlEvents, Object sender)
    {
    	em.sendActionsForControlEvents(controlEvents, sender);    	
    }


    // Internal Variables

    protected TableOfContentsDelegate delegate;
    protected DocumentExtendedDataSource dataSource;
    protected EdgeInsets edgeInsets;
    protected boolean showsArticleItems;
    protected boolean showsSectionItems;
    protected boolean hidesUnsectionedItems;

    protected Label articleTitleLabel;
    protected Label sectionTitleLabel;
    protected EdgeInsets articleEdgeInsets;
    protected EdgeInsets sectionEdgeInsets;
    protected EdgeInsets articleBorderDimensions;
    protected EdgeInsets sectionBorderDimensions;
    protected int articleBorderColor;
    protected int sectionBorderColor;
    protected float sectionSeparatorSize;
    protected boolean hidesFirstArticleBorderInSection;
    protected boolean hidesLastArticleBorderInSection;

    protected int selectedTextColor;
    protected int selectedShadowColor;
    protected int selectedBackgroundColor;
    /**
     * -1 means no page is selected.
     */
    protected int selectedPageNumber;
    protected TableOfContentsItemType selectedItemType;
	/**
	 * Index into rows of the highlighted row, or -1; it can go stale when rows are rebuilt.
	 */
	protected int selectedRowNumber;
    /**
     * Recomputed by refresh from the three selected colors.
     */
    protected boolean showSelection;

    protected TableView table;
    /**
     * Only the first nrows entries are valid; the rest is spare capacity from the 3 * pages
     * sizing.
     */
    protected TableOfContentsRowItem[] rows;
    protected int nrows;
    
    /**
     * Stores the target/action registrations that the Control methods above forward to.
     */
    private Control.EventManager em = new Control.EventManager(this); 
}
