/*
 * Implements a search panel as an absolute layout that holds a text field, previous and next
 * buttons, a result table and a busy indicator. Submitting the text builds a Search, through
 * searchFactory when one is set. In list mode up to 50 results are then pulled into searchResults
 * for the table, waiting on the search's isReady observation if it is not ready yet. With the list
 * hidden, the buttons instead step through results one at a time. Choosing a row or stepping sets
 * currentResult and sends control event 2 to registered listeners. After each change,
 * updateNextPrevButtonStates keeps the buttons in step with selectedPath and searchResults, and
 * emptying the text drops the search and its highlights.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Search;
import com.altero.pugpig.util.SearchResult;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

/* View for searching a document, comprised of a search bar,
 a label or table to display the first match on the page or to list the results,
 and navigation buttons to step through the results.
 
 SearchControl uses Search to perform the searches.
 */
public class SearchControl extends AbsoluteLayout implements
        TableView.DataSource, TableView.Delegate, Control {

    /**
     * Copied onto every new Search in searchBarSearchButtonClicked, so a change here only affects
     * searches started afterwards.
     */
    public int maxResultsPerPage;

    /** You can provide a factory to be used to provide new instances of Search as needed during searching.
        May be null.
     */
    public SearchFactory searchFactory;

    /**
     * Called once per submitted search with the trimmed search term and the current data source;
     * the returned Search replaces the default one built with initWithSearchTerm.
     */
    public interface SearchFactory {
        Search buildSearch(String searchTerm, DocumentDataSource dataSource);
    }

    protected ImageButton nextButton, prevButton;
    protected TableView resultView;
    protected Label titleLabel, resultLabel;
    protected EditText searchBar;
    protected Search currentSearch;
    protected SearchResult currentResult;
    /**
     * Null means there is no active list search. An empty list means a search was submitted but
     * nothing has been loaded yet, and the table then shows a single status row.
     */
    protected ArrayList searchResults;
    protected DocumentDataSource dataSource;
    /**
     * True only when the data source is a DocumentExtendedDataSource; this guards the cast to that
     * type when a row looks up a page title.
     */
    protected boolean canShowTitles;

    protected boolean showNavigationButtons,
            showPageTitles,
            showResultList;
    private boolean showSearchBar;
    protected int selectedResultBackgroundColor, resultBackgroundColor;
    /**
     * Row index of the highlighted result, or null when nothing is selected; it is reset to null
     * whenever the result list is replaced or cleared.
     */
    private Integer selectedPath = null;
    /**
     * Starts at 44 but is overwritten in initControl with the measured line height plus the
     * vertical padding of the search bar. It sizes the search icon, the square buttons and the
     * bar's row.
     */
    private int searchBarHeight = 44;
    /**
     * Gap in pixels around and between the subviews, used throughout the frame arithmetic in
     * onLayout.
     */
    private final int borderSize = 4;
    protected ActivityIndicatorView busyView;
    /**
     * True only while this control is registered as an isReady observer on currentSearch, so that
     * every removeObserver call is paired with an earlier addObserver.
     */
    protected boolean isWaitingForCurrentSearch;

    /** If non-null, these highlight colors override the defaults for Search. */
    protected Integer highlightColor, activeHighlightColor;

    /**
     * Drops the current search, result and list without touching the table or the buttons; callers
     * refresh those themselves. The observer is removed first, so a search that becomes ready
     * later cannot call back into a control that has moved on.
     */
    protected void clearCurrentSearch()
    {
        if (currentSearch != null)
        {
            currentSearch.clearHighlights();
            if (isWaitingForCurrentSearch)
            {
                currentSearch.removeObserver(this, "isReady");
                isWaitingForCurrentSearch = false;
            }
        }
        setCurrentSearch(null);
        setCurrentResult(null);
        setSearchResults(null);
    }

    public SearchControl(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initControl();
    }

    public SearchControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    public SearchControl(Context context) {
        super(context);
        initControl();
    }

    // properties ----------------------------------------------------------

    /** @name Properties */

    public String searchTerm()
    {
        // Gives null when no search exists, including after the text is cleared, even if the
        // search bar still shows text.
        return currentSearch() != null ? currentSearch().searchTerm() : null;
    }

    /// The background color for the table view that displays the
    // search results.
    public void setResultBackgroundColor(int newResultBackgroundColor)
    {
        // Changes only on a different value, so passing the current colour, including the field's
        // initial default before any set, does not restyle the busy view or reload the table.
        if (newResultBackgroundColor != resultBackgroundColor)
        {
            resultBackgroundColor = newResultBackgroundColor;
            busyView.setBackgroundColor(resultBackgroundColor);
            busyView.setStyleForColor(resultBackgroundColor);
            resultView().setBackgroundColor(resultBackgroundColor);
            resultView.reloadData();
        }
    }

    public int resultBackgroundColor()
    {
        return resultBackgroundColor;
    }

    /// The background color for the "selected" cell in the table view
    // that displays the search results.
    public void setSelectedResultBackgroundColor(int newSelectedResultBackgroundColor)
    {
        selectedResultBackgroundColor = newSelectedResultBackgroundColor;
    }

    public int selectedResultBackgroundColor()
    {
        return selectedResultBackgroundColor;
    }

    /// The placeholder text to display in the search bar before the
    // user enters any search text.
    public void setPlaceholder(String placeholder)
    {
        searchBar().setHint(placeholder);
    }

    public String placeholder()
    {
        return searchBar().getHint().toString();
    }

    /// The document being searched.
    public void setDataSource(DocumentDataSource newDataSource)
    {
        // Any change of document invalidates the old search and results, so everything is cleared
        // and the search text is emptied before the title capability is recomputed for the new
        // source.
        if (dataSource != newDataSource)
        {
            dataSource = newDataSource;
            clearCurrentSearch();
            if (searchBar != null)
                searchBar.setText("");
            setCanShowTitles((dataSource instanceof DocumentExtendedDataSource));
            updateNextPrevButtonStates();
            if (resultView != null)
            {
                resultView.reloadData();
                selectedPath = null;
            }
        }
    }

    public DocumentDataSource dataSource()
    {
        return dataSource;
    }

    public Integer getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(Integer highlightColor) {
        this.highlightColor = highlightColor;
    }

    public Integer getActiveHighlightColor() {
        return activeHighlightColor;
    }

    public void setActiveHighlightColor(Integer activeHighlightColor) {
        this.activeHighlightColor = activeHighlightColor;
    }

    /// The current search result.
    void setCurrentResult(SearchResult newCurrentResult) {
        currentResult = newCurrentResult;
    }

    public SearchResult currentResult()
    {
        return currentResult;
    }

    /// Whether the search bar should be visible.
    public void setShowSearchBar(boolean show)
    {
        // The search bar is set to GONE rather than INVISIBLE, and onLayout also gives it a height
        // of zero when hidden, so the result table moves up into its space.
        if (show != showSearchBar)
        {
            showSearchBar = show;
            searchBar.setVisibility(showSearchBar ? View.VISIBLE : View.GONE);
            invalidate();
            requestLayout();
        }
    }

    /// Whether the result list should be visible.
    /// If false, only the first result is displayed.
    public void setShowResultList(boolean newShowResultList)
    {
        // Shrinks the control to the bar's height plus 8, which is the top border plus the gap
        // below. Setting the value back to true leaves the height as it is.
        showResultList = newShowResultList;
        if (!newShowResultList){
            ViewGroup.LayoutParams lp = getLayoutParams();
            lp.height = searchBarHeight+8;
            setLayoutParams(lp);
            requestLayout();
        }
    }

    public boolean showResultList()
    {
        return showResultList;
    }


    /// Whether the next and previous buttons should be visible.
    public void setShowNavigationButtons(boolean newShowNavigationButtons)
    {
        // Both buttons are shown or hidden together; onLayout uses the same flag to narrow the
        // search bar and make room for them.
        if (showNavigationButtons != newShowNavigationButtons)
        {
            showNavigationButtons = newShowNavigationButtons;
            nextButton.setVisibility(showNavigationButtons ? View.VISIBLE : View.GONE);
            prevButton.setVisibility(showNavigationButtons ? View.VISIBLE : View.GONE);
            invalidate();
            requestLayout();
        }
    }

    public boolean showNavigationButtons()
    {
        return showNavigationButtons;
    }


    /// Whether the page titles are to be shown (if available) in the
    // search results
    public void setShowPageTitles(boolean newShowPageTitles)
    {
        showPageTitles = newShowPageTitles;
    }

    public boolean showPageTitles()
    {
        return showPageTitles;
    }

    void setTitleLabel(Label newTitleLabel)
    {
        titleLabel = newTitleLabel;
    }

    /// The (optional) label for the page titles
    public Label titleLabel()
    {
        return titleLabel;
    }

    void setResultLabel(Label newResultLabel)

    {
        resultLabel = newResultLabel;
    }

    /// The label for the search results.
    public Label resultLabel()
    {
        return resultLabel;
    }

    void setSearchBar(EditText newSearchBar)
    {
        searchBar = newSearchBar;
    }

    /// The search bar.
    EditText searchBar()
    {
        return searchBar;
    }

    void setResultView(TableView newResultView)
    {
        resultView = newResultView;
    }

    /// The results.
    TableView resultView()
    {
        return resultView;
    }

    void setCurrentSearch(Search newCurrentSearch)
    {
        // Highlights of the outgoing search are cleared on replacement, so a document never shows
        // marks from two searches at once.
        if (currentSearch != newCurrentSearch)
        {
            if (currentSearch != null)
            {
                currentSearch.clearHighlights();
            }
            currentSearch = newCurrentSearch;
        }
    }

    /// The search.
    Search currentSearch()
    {
        return currentSearch;
    }

    void setSearchResults(ArrayList newSearchResults)
    {
        searchResults = newSearchResults;
    }

    /// The search results (optional).
    ArrayList searchResults()
    {
        return searchResults;
    }

    void setCanShowTitles(boolean newCanShowTitles)
    {
        canShowTitles = newCanShowTitles;
    }

    boolean canShowTitles()
    {
        return canShowTitles;
    }

    /// Reimplemented to avoid re-setting visibility.
    @Override
    public void setVisibility(int visibility)
    {
        // Calls the superclass only when the value actually changes, so repeated calls with the
        // same visibility do not go through View's visibility handling again.
        if (getVisibility() != visibility)
            super.setVisibility(visibility);
    }

    @Override
    public void setBackgroundColor(int backgroundColor)
    {
        super.setBackgroundColor(backgroundColor);
    }



    public void setSearchIconImage(Drawable searchIcon) {
        // Bounds must be set explicitly because setCompoundDrawables, unlike the intrinsic-bounds
        // variant, draws the drawable at whatever bounds it already has.
        searchIcon.setBounds(0, 0, searchBarHeight, searchBarHeight);
        searchBar.setCompoundDrawables(searchIcon, null, null, null);
        invalidate();
    }

    public void setButtonImages(Drawable prev, Drawable next){
        prevButton.setImageDrawable(prev);
        nextButton.setImageDrawable(next);
        invalidate();
    }

    // constructors ---------------------------------------------------

    /** @name Creating a Search Control */

    /** Called in the constructor. */
    void initControl() {

        // The search bar, buttons and list all start enabled. The selected-row colour is an opaque
        // mid grey, and the unselected rows stay transparent.
        showPageTitles = true;
        showSearchBar = true;
        showNavigationButtons = true;
        showResultList = true;
        selectedResultBackgroundColor=0xFF888888;

        setTitleLabel(new Label(getContext()));
        titleLabel().setEllipsize(TextUtils.TruncateAt.END);
        titleLabel().setMaxLines(1);
        titleLabel().setTextColor(0xFF000000);
        titleLabel().setFont(new Font(Typeface.DEFAULT_BOLD, 14 * ViewUtils.screenDensity()));
        titleLabel().setBackgroundColor(Color.TRANSPARENT);


        setResultLabel(new Label(getContext()));
        resultLabel().setTextColor(0xFF000000);
        resultLabel().setFont(new Font(Typeface.DEFAULT, 14 * ViewUtils.screenDensity()));
        resultLabel().setBackgroundColor(Color.TRANSPARENT);
        resultLabel().setMaxLines(2);
        resultLabel().setEllipsize(TextUtils.TruncateAt.END);

        searchBar = new EditText(getContext());
        searchBar.setTypeface(Typeface.DEFAULT);
        searchBar.setTextSize(14);
        searchBar.setSingleLine();
        searchBar.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchBarSearchButtonClicked(searchBar());
                    handled = true;
                }
                return handled;
            }
        });

        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any pending call is cancelled before a new one is scheduled, so during quick
                // typing only the last edit runs searchBarTextDidChange, after the 1.0 delay.
                Dispatch.cancelPreviousPerformRequestsWithSelector(SearchControl.this, "searchBarTextDidChange", null);
                Dispatch.performSelectorAfterDelay(SearchControl.this, "searchBarTextDidChange", null, 1.0);
            }
        });

        // Measured only after the text size and single-line mode are set, because the line height
        // depends on them; the icon and all later frames use this value.
        searchBarHeight = searchBar.getLineHeight()+searchBar.getPaddingTop()+
                searchBar.getPaddingBottom();


        Drawable searchIcon = DeprecatedUtils.getDrawable(getContext(), android.R.drawable.ic_menu_search);
        searchIcon.setBounds(0, 0, searchBarHeight, searchBarHeight);
        searchBar.setCompoundDrawables(searchIcon, null, null, null);

        addView(searchBar);


        // next button
        nextButton = new ImageButton(getContext());
        nextButton.setImageDrawable(DeprecatedUtils.getDrawable(getContext(), android.R.drawable.ic_media_next));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClick(v);
            }
        });
        addView(nextButton);

        // prev button
        prevButton = new ImageButton(getContext());
        prevButton.setImageDrawable(DeprecatedUtils.getDrawable(getContext(), android.R.drawable.ic_media_previous));
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrevClick(v);
            }
        });
        addView(prevButton);


        updateNextPrevButtonStates();

        resultView = new TableView(getContext());
        // getWidth and getHeight are still zero while the constructor runs, so this frame is
        // provisional until onLayout assigns the real one.
        ViewUtils.setViewFrame(resultView, new Rect(borderSize, searchBarHeight, getWidth()-2*borderSize,
                getHeight() - searchBarHeight - borderSize));

        resultView.setDataSource(this);
        resultView.setDelegate(this);
        resultView.setShadowWidth(0);
        resultView.setBackgroundColor(Color.WHITE);


        //spin icon
        busyView = new ActivityIndicatorView(getContext());
        ViewUtils.setViewFrame(busyView, new Rect(borderSize, searchBarHeight, getWidth()-2*borderSize,
                getHeight() - searchBarHeight - borderSize));
        // resultBackgroundColor still holds its field default at this point;
        // setResultBackgroundColor restyles the busy view later.
        busyView.setBackgroundColor(resultBackgroundColor);
        busyView.setStyleForColor(resultBackgroundColor);

        searchBar.setBackgroundColor(Color.WHITE);
        addView(resultView);
        // Added after resultView so that, when visible, the indicator is drawn over the table in
        // the same frame.
        addView(busyView);
        busyView.setVisibility(GONE);


        // The control starts only as tall as the search bar; callers or layout parameters must
        // give it more height to show the result list.
        ViewUtils.setViewFrame(this, new Rect(getLeft(), getTop(), getWidth(), searchBarHeight));
    }

    public void searchBarSearchButtonClicked(EditText sender) {
        resignKeyboardFocus();
        // Cancels the pending text-change check, so a delayed update cannot run against the search
        // that is being built here.
        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "searchBarTextDidChange", null);

        String searchTerm = searchBar.getText().toString().trim();

        clearCurrentSearch();

        if (searchFactory != null)
        {
            setCurrentSearch(searchFactory.buildSearch(searchTerm, dataSource));
        }
        else
        {
            setCurrentSearch((Search) new Search().initWithSearchTerm(searchTerm, dataSource()));
        }

        // Assumes both the factory and the default path produce a non-null Search.
        this.currentSearch.maxResultsPerPage = this.maxResultsPerPage;

        // A placeholder result flagged as empty, so listeners receiving event 2 get a result
        // object tied to the new search before any match has been found.
        setCurrentResult((SearchResult) new SearchResult().initWithSearch(this.currentSearch));
        currentResult().setEmptyResult(true);

        // Propagate our highlight colors to the Search (if any were set)
        if (highlightColor != null)
            currentSearch().setHighlightColor(highlightColor);
        if (activeHighlightColor != null)
            currentSearch().setActiveHighlightColor(activeHighlightColor);

        // Listeners are told at once that the search changed, before any results are loaded.
        sendActionsForControlEvents(2);

        if (showResultList) {
            // An empty list makes the table show one status row. For an empty term nothing more
            // happens, and the busy view stays hidden.
            setSearchResults(new ArrayList<SearchResult>());
            updateNextPrevButtonStates();
            selectedPath = null;

            if (searchTerm.length() != 0) {
                busyView.setVisibility(VISIBLE);

                if (currentSearch.isReady()) {
                    loadResultList();
                }
                else {
                    // When the search is not ready yet, loading waits for observeValueForKeyPath.
                    // The flag is recorded so that clearing or a new submit can unregister the
                    // observer.
                    currentSearch.addObserver(this, "isReady", 0, null);
                    isWaitingForCurrentSearch = true;
                }
            }
        } else{ // no result list, move on to first search result:
            // Without a list, the first result is fetched straight away through the same path as
            // the next button; the null sender is not used.
            onNextClick(null);
        }

    }

    protected void loadResultList(){

        // Results are taken in order until the search returns null or 50 have been added. With 120
        // matches, rows 0 to 49 are listed and the rest are never requested here.
        int searchGrainLimit = 50;
        for (int i=0;i<searchGrainLimit;i++){
            SearchResult res = currentSearch.nextSearchResult();
            if (res==null)
                break;
            searchResults.add(res);
        }

        resultView.reloadData();
        updateNextPrevButtonStates();
        busyView.setVisibility(GONE);
    }


    /**
     * Called for the isReady observation registered in searchBarSearchButtonClicked. It loads the
     * list only once the search reports ready and then unregisters, so the list is loaded once per
     * search.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        if (currentSearch != null && currentSearch.isReady()) {
            loadResultList();

            currentSearch.removeObserver(this, "isReady");
            isWaitingForCurrentSearch = false;
        }
    }

    protected void searchBarTextDidChange() {
        searchBarUpdate(searchBar, searchBar.getText().toString().trim());
    }


    protected void searchBarUpdate(EditText searchBar, String searchText) {
        // Only an emptied field acts here: it clears the search, hides the busy view and empties
        // the table. A non-empty edit does nothing until the search action is triggered.
        if (searchText.length() == 0) {
            if (currentSearch != null) {
                currentSearch.clearHighlights();
                if (isWaitingForCurrentSearch) {
                    currentSearch.removeObserver(this, "isReady");
                    isWaitingForCurrentSearch = false;
                }
            }
            setCurrentSearch(null);
            setCurrentResult(null);
            setSearchResults(null);
            busyView.setVisibility(GONE);
            updateNextPrevButtonStates();
            resultView.reloadData();
            selectedPath = null;
        }
    }

    /// Sets the search term to be displayed in the search box but does not actually search
    public void setSearchTerm(String text) {
        // setText also fires the text watcher and schedules a delayed update. The direct call here
        // applies an empty-text reset at once, and a null text is treated as empty.
        searchBar.setText(text);
        searchBarUpdate(searchBar, (text == null ? "" : text).trim());
    }

    /// Searches for a given search term
    public void searchText(String text) {
        setSearchTerm(text);
        // searchBarSearchButtonClicked cancels the delayed update scheduled by setSearchTerm, so
        // only the new search takes effect.
        searchBarSearchButtonClicked(searchBar);
    }


    void onNextClick(Object sender)
    {
        if (showResultList) {
            // The next row is clamped to the last one. With 5 results and row 4 selected, min(5,
            // 4) keeps row 4, and with no selection row 0 is chosen. Selection goes through the
            // table delegate method so that highlighting and notification follow the same path as
            // a tap.
            if (searchResults != null && searchResults.size() > 0) {
                Integer selPath = null;
                if (selectedPath != null)
                    selPath = Math.min(selectedPath + 1, searchResults.size() - 1);
                else
                    selPath = 0;


                tableViewDidSelectRowAtIndexPath(resultView, selPath);
                resultView.smoothScrollToPosition(selPath);
            }
        } else{
            // In single-result mode the Search keeps its own position. A null result leaves the
            // current result unchanged and sends no event.
            SearchResult nextResult = currentSearch.nextSearchResult();
            if (nextResult!=null) {
                setCurrentResult(nextResult);
                sendActionsForControlEvents(2);
            }
            resignKeyboardFocus();
            updateNextPrevButtonStates();
        }
    }

    void onPrevClick(Object sender) {
        if (showResultList) {
            if (searchResults != null && searchResults.size() > 0) {
                Integer selPath = null;
                // Steps back one row but never below 0; with no selection, row 0 is chosen.
                if (selectedPath != null && (selectedPath) > 0)
                    selPath = selectedPath - 1;
                else
                    selPath = 0;

                tableViewDidSelectRowAtIndexPath(resultView, selPath);
                resultView.smoothScrollToPosition(selPath);
            }
        } else{
            SearchResult prevResult = currentSearch.previousSearchResult();
            if (prevResult!=null) {
                setCurrentResult(prevResult);
                sendActionsForControlEvents(2);
            }
            resignKeyboardFocus();
            updateNextPrevButtonStates();
        }
    }


    @Override
    public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath) {

        // Cells are fetched by identifier from the table. Labels are added freshly here,
        // positioned inside a 16-pixel side margin, with a width of the cell width minus 32.
        ViewGroup cell = resultView.cellWithIdentifier("SearchResultCell");

        String text=null, title=null;
        SearchResult result=null;

        float titleH = 0;

        if (searchResults != null && searchResults.size() != 0) {
            result = (SearchResult)searchResults.get(indexPath);

            text = result.snippet();

            if (canShowTitles() && showPageTitles())
                title = ((DocumentExtendedDataSource) dataSource()).titleForPageNumber(result.pageNumber());


        } else {

            // An empty list means a single status row. The message comes from the search, and the
            // no-op click listener makes the cell absorb taps.
            text = currentSearch.status();
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }

        float w = cell.getWidth() - 32;

        if (title != null)
        {
            Label cellTitleLabel = createLabelFromTemplate(titleLabel());
            // A max-lines setting of 0 is measured as one line. When more than one line is
            // allowed, the height is capped by the measured size of the actual title within the
            // width, up to 1024 tall.
            titleH = cellTitleLabel.getExpectedHeight(
                    titleLabel.getMaxLines() == 0 ? 1 : titleLabel.getMaxLines());

            float h = titleH;

            if (titleLabel.getMaxLines() > 1)
                h = Math.min(h, StringUtils.stringSizeWithLabel(title, titleLabel, new Size(w, 1024)).height);

            // Adds a 4-pixel gap so the snippet label below starts at 8 plus titleH.
            titleH += 4;

            cellTitleLabel.setText(title);
            ViewUtils.addSubview( cell, cellTitleLabel, new Rect(16, 8, w, h), ViewUtils.FlexibleWidth);

        }


        if (text != null)
        {
            Label cellCopyLabel = createLabelFromTemplate(resultLabel());
            float h = cellCopyLabel.getExpectedHeight(
                    resultLabel.getMaxLines()==0 ? 1 : resultLabel.getMaxLines());

            if (resultLabel.getMaxLines() > 1)
                h = Math.min(h, StringUtils.stringSizeWithLabel(text, resultLabel, new Size(w, 1024)).height);

            cellCopyLabel.setText(text);
            ViewUtils.addSubview(
                    cell, cellCopyLabel, new Rect(16, 8 + titleH, w, h), ViewUtils.FlexibleWidth);

        }

        return cell;
    }


    @Override
    public int tableViewNumberOfRowsInSection(TableView tableView, int section) {
        // Null gives 0 rows, an empty list gives 1 status row, and otherwise there is one row per
        // result.
        return searchResults==null ? 0 : (searchResults.size()==0 ? 1 : searchResults.size());
    }

    @Override
    public void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath) {

        Integer oldSelectedPath = selectedPath;
        selectedPath = indexPath;

        if (oldSelectedPath!=null) {
            // Only visible rows exist as children, so the position is offset by the first visible
            // index. A row that is off screen gives null and is recoloured when it is next
            // displayed.
            ViewGroup cell = (ViewGroup)tableView.getChildAt(oldSelectedPath-tableView.getFirstVisiblePosition());
            if (cell!=null)
                tableViewWillDisplayCell(tableView, cell, oldSelectedPath);
        }

        int index = indexPath;
        // Indexes past the results, such as the status row of an empty list, only update
        // selectedPath and the buttons; no result is chosen or sent.
        if (searchResults != null && index < searchResults.size()) {

            setCurrentResult((SearchResult)searchResults.get(index));
            sendActionsForControlEvents(2);
            resignKeyboardFocus();

            ViewGroup cell = (ViewGroup)tableView.getChildAt(indexPath - tableView.getFirstVisiblePosition());
            if (cell != null)
                tableViewWillDisplayCell(tableView, cell, indexPath);
        }

        updateNextPrevButtonStates();

    }

    @Override
    public void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath) {
        // equals is used rather than == because both values are boxed Integers, and identity
        // comparison fails for values outside the small cached range.
        cell.setBackgroundColor((selectedPath != null && selectedPath.equals(indexPath)) ?
                selectedResultBackgroundColor : Color.TRANSPARENT);
    }

    private void updateNextPrevButtonStates()
    {
        if (searchResults() != null)
        {
            // With no selection the buttons are judged as if row 0 were selected. With 3 results
            // and row 2 selected, previous is enabled because 2 is above 0, and next is disabled
            // because 2 + 1 is not below 3.
            Integer selPath = selectedPath!=null ? selectedPath : 0;


            prevButton.setEnabled(searchResults.size() > 0 && selPath > 0);
            nextButton.setEnabled(searchResults.size() > 0 && selPath+1 < searchResults.size());
        }
        else if (!showResultList)
        {
            // In single-result mode both buttons stay enabled, since the Search itself decides
            // whether another result exists.
            prevButton.setEnabled(true);
            nextButton.setEnabled(true);
        }
        else
        {

            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
        }
    }


    @Override
    public float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath) {

        // A max-lines setting of 0 counts as one line, matching how cells measure labels. The
        // status row of an empty list has no title line.
        int titleLines = 0, textLines = (resultLabel().getMaxLines() == 0 ? 1 : resultLabel().getMaxLines());

        if (searchResults.size() == 0) {
            titleLines = 0;
        } else if (canShowTitles() && showPageTitles()) {
            titleLines = titleLabel().getMaxLines() == 0 ? 1 : titleLabel().getMaxLines();
        }

        float h =0;
        float margin =8;
        // With the 8-pixel margin, a row is 16 plus the title height, plus a 4-pixel gap, plus the
        // snippet height, which mirrors the y offsets used when the cell is built.
        h += 2 * margin;
        if (titleLines != 0) {
            h += titleLabel.getExpectedHeight(titleLines);

            if (textLines != 0)
                h += margin/2;
        }

        if (textLines != 0) {
            h += resultLabel.getExpectedHeight(textLines);
        }


        return h;
    }

    @Override
    public Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
        return indexPath;
    }


    /** Creates a new label with the appearance of the given template label. */
    private Label createLabelFromTemplate(Label templateLabel){
        // Copies only appearance, such as font, colours, shadow, lines, ellipsis, rotation,
        // gravity and insets; text and frame are set by the caller for each cell.
        Label label = new Label(getContext());
        label.setFont(templateLabel.getFont());
        label.setBackgroundColor(ViewUtils.getBackgroundColor(templateLabel));
        label.setTextColor(templateLabel.getTextColors());
        label.setShadowLayer(templateLabel.getShadowRadius(), templateLabel.getShadowDx(), templateLabel.getShadowDy(), templateLabel.getShadowColor());
        label.setMaxLines(templateLabel.getMaxLines());
        label.setEllipsize(templateLabel.getEllipsize());
        label.setRotation(templateLabel.getRotation());
        label.setGravity(templateLabel.getGravity());
        label.setEdgeInsets(templateLabel.getEdgeInsets());
        return label;
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int h = showSearchBar ? searchBarHeight : 0;

        if (searchBar!=null){


            // Room for two square buttons plus 8. With a bar height of 44 and a width of 400, i is
            // 96 and the search bar is 296 wide. The next button sits at x 352 and the previous
            // button at x 304.
            int i = showNavigationButtons ? 2 * searchBarHeight+8 : 0;
            ViewUtils.setViewFrame(searchBar, new Rect(borderSize, borderSize, right-left-2*borderSize-i, h));


            if (showNavigationButtons){

                ViewUtils.setViewFrame(nextButton, new Rect(right-left-borderSize-searchBarHeight, borderSize, searchBarHeight, searchBarHeight));
                ViewUtils.setViewFrame(prevButton, new Rect(right-left-2*borderSize-2*searchBarHeight, borderSize, searchBarHeight, searchBarHeight));

            }
        }

        if (resultView!=null){
            // The table and the busy view share one frame below the bar. With a height of 300 and
            // a bar of 44, it starts at y 52 and is 244 tall, leaving a 4-pixel bottom border.
            ViewUtils.setViewFrame(resultView, new Rect(borderSize, h + 2*borderSize, right-left-2*borderSize, bottom-top-h-3*borderSize));
        }

        if (busyView!=null){
            ViewUtils.setViewFrame(busyView, new Rect(borderSize, h + 2*borderSize, right-left-2*borderSize, bottom-top-h-3*borderSize));
        }
    }

    private void requestKeyboardFocus(){
        if (showSearchBar) {
            InputMethodManager imm = (InputMethodManager) Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchBar, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void resignKeyboardFocus(){
        if (showSearchBar) {
            InputMethodManager imm = (InputMethodManager) Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Does nothing while the search bar is hidden. Otherwise it hides the soft keyboard
            // using the bar's window token.
            imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
        }
    }



    /** @name Control Events */

    private Control.EventManager em = new EventManager(this);

    public void addActionForControlEvents(Object target, String method, int events)
    {
        em.addActionForControlEvents(target, method, events);
    }

    public void removeActionForControlEvents(Object target, String method, int events)
    {
        em.removeActionForControlEvents(target, method, events);
    }

    /// Sends the given event(s) to observers.  Generally only used within the implementation.
    public void sendActionsForControlEvents(int controlEvents)
    {
        // Passes this control as the sender, while sendActionsForControlEvent lets the caller
        // choose the sender.
        em.sendActionsForControlEvents(controlEvents, this);
    }

    public void sendActionsForControlEvent(int controlEvents, Object sender)
    {
        em.sendActionsForControlEvents(controlEvents, sender);
    }

}
