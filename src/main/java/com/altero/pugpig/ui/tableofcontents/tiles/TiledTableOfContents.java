/*
 * Builds a collapsible, drag-reorderable list of sections and their articles from a document data
 * source, and keeps each document's section order and collapsed sections in user defaults.
 * setDataSource drives createContent, which first seeds the adapter with placeholder sections in
 * the saved order. It then walks every page, filling in or adding sections and grouping articles
 * by section name, and finally drops placeholders that no page filled in. Leaving edit mode saves
 * the order, and the sectionExpand callback saves the collapsed set. Both saved lists are loaded
 * lazily, cached in fields and keyed by the currently reading document's unique name.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.RecyclerViewDelegate;
import com.altero.pugpig.ui.tableofcontents.Section;
import com.altero.pugpig.ui.tableofcontents.SimpleDividerItemDecoration;
import com.altero.pugpig.ui.tableofcontents.TableOfContentsHelper;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.util.ArrayList;

public class TiledTableOfContents extends Fragment
        implements PPAbstractTableOfContentsProvider, RecyclerViewDelegate
{
    private TableOfContentsHelper tableOfContentsHelper = new TableOfContentsHelper();
    /**
     * Holds the section list and the section-name-to-articles map that createContent fills and
     * clearContent empties; it is given this fragment as its delegate.
     */
    private final TiledRecyclerViewAdapter _adapter = new TiledRecyclerViewAdapter(this);
    private boolean _editMode = false;
    /**
     * Cached saved section order; null until orderedSections first loads it, and
     * saveOrderedSections writes nothing while it is still null.
     */
    private ArrayList<String> _orderedSections = null;
    /**
     * Cached titles of collapsed sections; null until collapsedSections first loads it.
     */
    private ArrayList<String> _collapsedSections = null;

    /**
     * Static, so it affects every instance; when true, createContent collapses each section that
     * has pages, overriding the saved collapsed state.
     */
    public static boolean sectionsAreInitiallyCollapsed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        // The inflated layout is kept in the helper, so tableOfContentsView returns this same
        // view.
        tableOfContentsHelper.setRootView(inflater.inflate(R.layout.tableofcontents_tiled, parent, false));

        RecyclerView recyclerView = (RecyclerView) tableOfContentsHelper.rootView().findViewById(R.id.recycler_view);

        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(Application.context()));
            recyclerView.setAdapter(_adapter);

            // Dragging is tied to the drag_section handle view, and the drag helper is registered
            // as decoration, touch listener and scroll listener on the same list.
            DragSortRecycler dragSortRecycler = new DragSortRecycler();
            dragSortRecycler.setViewHandleId(R.id.drag_section);
            dragSortRecycler.setFloatingAlpha(0.4f);
            dragSortRecycler.setAutoScrollSpeed(0.3f);
            dragSortRecycler.setAutoScrollWindow(0.1f);

            dragSortRecycler.setOnItemMovedListener(new DragSortRecycler.OnItemMovedListener() {
                @Override
                public void onItemMoved(int from, int to)
                {
                    // A drop only reorders the adapter's sections; the new order reaches user
                    // defaults when edit mode is switched off.
                    _adapter.moveSection(from, to);
                }
            });

            dragSortRecycler.setOnDragStateChangedListener(new DragSortRecycler.OnDragStateChangedListener() {
                @Override public void onDragStart()
                {
                }

                @Override
                public void onDragStop()
                {

                }
            });

            recyclerView.addItemDecoration(dragSortRecycler);
            recyclerView.addOnItemTouchListener(dragSortRecycler);
            recyclerView.addOnScrollListener(dragSortRecycler.getScrollListener());
        }

        return tableOfContentsHelper.rootView();
    }

    @Override
    public PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView)
    {
        tableOfContentsHelper.setContentView(contentView, this);
        return this;
    }

    @Override
    public float tableOfContentsWidth()
    {
        return TableOfContentsHelper.getTableOfContentsWidth(R.dimen.tableofcontents_tiled_max_width);
    }

    @Override
    public View tableOfContentsView()
    {
        return tableOfContentsHelper.rootView();
    }

    @Override
    public DocumentExtendedDataSource dataSource()
    {
        return tableOfContentsHelper.dataSource();
    }

    @Override
    public void setDataSource(DocumentExtendedDataSource dataSource)
    {
        tableOfContentsHelper.setDataSource(dataSource);
        // A null source empties the lists instead of building them.
        if (dataSource != null) {
            createContent();
        } else {
            clearContent();
        }
    }

    @Override
    public PPContentViewTableOfContentsInterface contentView()
    {
        return tableOfContentsHelper.contentView();
    }

    @Override
    public void updateContentsSelectionForPageWithToken(PPUniquePageToken token)
    {
        if (token != null) {
            _adapter.setSelectedArticle(token);
        }
    }

    @Override
    public boolean hasEditMode()
    {
        return true;
    }

    @Override
    public boolean editMode()
    {
        return _editMode;
    }

    @Override
    public void setEditMode(boolean editMode)
    {
        _editMode = editMode;

        if (_adapter != null) {
            _adapter.setEditMode(_editMode);
        }

        // Order is persisted only when editing ends, so all moves made during one edit session are
        // written together.
        if (!_editMode) {
            saveOrderedSections();
        }
    }

    @Override
    public int drawerLayoutLockMode()
    {
        return DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
    }

    /**
     * new Section(title) is used as a lookup key with contains and indexOf, so matching sections
     * depends on Section equality. Example: saved order [Sport, Old], pages 0 and 1 in News, page
     * 2 in Sport. Placeholders Sport and Old are added, page 0 appends News with page 0, and page
     * 2 fills in Sport. Old keeps a null url and is removed, leaving [Sport, News].
     */
    private void createContent()
    {
        // Load the saved state using the order of sections, skipping any already present
        for (String newSectionTitle : orderedSections()) {
            // A placeholder with only a title and no url, so the cleanup at the end can tell
            // whether any page claimed it.
            Section newSection = new Section(newSectionTitle);

            if (!_adapter.sections().contains(newSection)) {
                _adapter.sections().add(newSection);
            }
        }

        for (int ii = 0; ii < dataSource().numberOfPages(); ii++) {
            String sectionName = dataSource().sectionForPageNumber(ii);

            // Pages with no section name get neither a section nor an article.
            if (sectionName == null || sectionName.equals(""))
                continue;

            int knownSectionIndex = _adapter.sections().indexOf(new Section(sectionName));
            Section sec;

            // The first page seen for a new section supplies its url and page number. It starts
            // expanded unless its title is in the saved collapsed list.
            if (knownSectionIndex == -1) {
                sec = new Section(sectionName, dataSource().urlForPageNumber(ii), ii, !collapsedSections().contains(sectionName));
                tableOfContentsHelper.styleContentsItemFromFeed(sec);

                // Add the new section
                _adapter.sections().add(sec);
            } else {
                sec = _adapter.sections().get(knownSectionIndex);

                // A null url marks a placeholder from the saved order that has not yet been filled
                // in. Later pages of an already filled section leave it unchanged.
                if (sec.url() == null) {
                    sec.init(sectionName, dataSource().urlForPageNumber(ii), ii, !collapsedSections().contains(sectionName));
                    tableOfContentsHelper.styleContentsItemFromFeed(sec);
                }
            }

            if (sectionsAreInitiallyCollapsed) {
                // Option to collapse the sections when the user first views the contents
                sec.setExpanded(false);
            }

            // The token stored in the article is what contentsItemClicked later passes to the
            // content view.
            PPUniquePageToken chapterToken = PPUniquePageToken.uniquePageTokenForPageNumber(ii, dataSource());

            // Now create the current article, with the section as it's parent
            Article c = new Article(dataSource().titleForPageNumber(ii), null, PPStringUtils.getShortDurationString(dataSource().dateForPageNumber(ii).getTime()), 0, sectionName, dataSource().urlForPageNumber(ii), ii, chapterToken);
            // The page date is read with getTime() for the article, so every page with a section
            // name needs a non-null date.
            tableOfContentsHelper.styleContentsItemFromFeed(c);

            // Attach the article to the articles list keyed by section name
            if (!_adapter.articles().containsKey(sectionName)) {
                ArrayList<Article> articleList = new ArrayList<Article>();

                articleList.add(c);
                _adapter.articles().put(sectionName, articleList);
            } else {
                ((ArrayList) _adapter.articles().get(sectionName)).add(c);
            }
        }

        // Iterates over a copy so removals from the adapter's own list do not disturb the loop.
        ArrayList<Section> sections = (ArrayList<Section>) _adapter.sections().clone();

        // Finally, remove any sections that may have been pulled in from the saved order state
        // but have since gone away in new feeds
        for (Section section : sections) {
            if (section.url() == null) {
                if (_adapter.sections().contains(section)) {
                    _adapter.sections().remove(section);
                }
            }
        }

        _adapter.notifyDataSetChanged();
    }

    /**
     * Drops both sections and articles; the cached saved lists are kept.
     */
    private void clearContent()
    {
        _adapter.sections().clear();
        _adapter.articles().clear();
        _adapter.notifyDataSetChanged();
    }

    @Override
    public void contentsItemClicked(PPUniquePageToken uniquePageToken)
    {
        contentView().selectPageWithToken(uniquePageToken);
    }

    @Override
    public void sectionExpand(String sectionTitle, boolean expanded)
    {
        // The whole collapsed set is rebuilt from every section, so the title and flag passed in
        // are not used.
        saveCollapsedSections();
    }

    @Override
    public void loadImageViewForPageNumber(ImageView imageView, int pageNumber, Size destSize)
    {
        tableOfContentsHelper.loadImageViewForPageNumber(imageView, pageNumber, destSize);
    }

    private Document document()
    {
        // Saved keys follow the document the shared manager is currently reading, not the data
        // source.
        return DocumentManager.sharedManager().currentlyReadingDocument();
    }

    ///
    /// Store/reload the section order, kept per document in the user defaults.
    ///
    private ArrayList<String> orderedSections()
    {
        if (_orderedSections != null) {
            return _orderedSections;
        } else {
            UserDefaults userDefaults = new UserDefaults();
            String sectionOrderKey = PPStringUtils.machineFormat("PPTiledTableOfContentsProviderSectionOrder-%s", document().uniqueName());

            _orderedSections = userDefaults.stringsForKey(sectionOrderKey);
            // A null result becomes an empty list, so createContent can always iterate it.
            _orderedSections = _orderedSections != null ? _orderedSections : new ArrayList<String>();

            return _orderedSections;
        }
    }

    private void saveOrderedSections()
    {
        if (_orderedSections != null && _adapter != null) {
            UserDefaults userDefaults = new UserDefaults();

            // The cached list is cleared and refilled with the adapter's current order before it
            // is written.
            _orderedSections.clear();

            for (Section section : _adapter.sections()) {
                _orderedSections.add(section.title());
            }

            String sectionOrderKey = PPStringUtils.machineFormat("PPTiledTableOfContentsProviderSectionOrder-%s", document().uniqueName());
            userDefaults.setObject(_orderedSections, sectionOrderKey);
            userDefaults.synchronize();
        }
    }

    ////
    //// Store/reload the titles of the collapsed sections, kept per document in the user defaults.
    ////
    private ArrayList<String> collapsedSections()
    {
        if (_collapsedSections != null) {
            return _collapsedSections;
        } else {
            UserDefaults userDefaults = new UserDefaults();
            String collapsedSectionsKey = PPStringUtils.machineFormat("PPTiledTableOfContentsProviderCollapsedSections-%s", document().uniqueName());

            _collapsedSections = userDefaults.stringsForKey(collapsedSectionsKey);
            _collapsedSections = _collapsedSections != null ? _collapsedSections : new ArrayList<String>();

            return _collapsedSections;
        }
    }

    private void saveCollapsedSections()
    {
        UserDefaults userDefaults = new UserDefaults();

        // Relies on collapsedSections having already loaded the cache. Only sections whose
        // expanded flag is false are recorded.
        _collapsedSections.clear();

        for (Section section : _adapter.sections()) {
            if (!section.expanded()) {
                _collapsedSections.add(section.title());
            }
        }

        String collapsedSectionsKey = PPStringUtils.machineFormat("PPTiledTableOfContentsProviderCollapsedSections-%s", document().uniqueName());
        userDefaults.setObject(_collapsedSections, collapsedSectionsKey);
        userDefaults.synchronize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Rebinds all rows 100 ms after the configuration change, posting on the looper of the
        // calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                if (_adapter != null) {
                    _adapter.notifyDataSetChanged();
                }
            }
        }, 100);
    }
}
