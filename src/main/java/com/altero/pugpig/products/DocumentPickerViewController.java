/*
 * Drives a storefront screen that lists documents in a picker, narrowed by a drawer of filters and
 * by a search bar, with promo slots mixed in and popovers on top. The filter manager supplies the
 * documents for the current filter index. refreshDocumentPickerImpl hands them to the picker, and
 * updatePromoSlots swaps hero and ordinary promos in and out. While the static _animateRefresh
 * flag is set, each view the picker renders is collected in _documentViews; when the last document
 * renders, the views are sorted and faded in one after another. The app delegate keeps the filter
 * index and scroll position between loads, and notification and network observers added during
 * setup or a refresh are removed in viewDidUnload.
 */
package com.altero.pugpig.products;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.internal.util.Predicate;
import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.documentfilters.PPAllDocumentFilter;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.documentfilters.PPDownloadedDocumentFilter;
import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.promoslots.PromoSlotTypes;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.promoslots.PromoSlotsManagerDelegate;
import com.altero.pugpig.ui.AbstractDocumentPicker;
import com.altero.pugpig.ui.DocumentPickerDelegate;
import com.altero.pugpig.ui.PPAnimation;
import com.altero.pugpig.ui.PPDocumentPicker;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.ui.PPPopoverLauncher;
import com.altero.pugpig.ui.PPPopoverManager;
import com.altero.pugpig.ui.PPPopoverWishlist;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.Point;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.toolbar.PPSearchToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPArrayUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DocumentPickerViewController extends AppCompatViewController implements DocumentPickerDelegate, PromoSlotsManagerDelegate, PPPopoverLauncher, AppCompatViewController.OnBackPressedHandler {
    /**
     * Static, so it is shared by every instance. While true, documentPickerWillRenderDocument
     * records each rendered view. It is cleared when the last document view renders or when
     * updatePromoSlots finishes.
     */
    private static boolean _animateRefresh = false;
    /**
     * Updated in filterClicked just before a switch. It is read back only when the new filter
     * turns out to hold a single pinned document.
     */
    private int previousFilterIndex = 0; // Filter to return to after opening a pinned document
    /**
     * Subscriber state cached at construction. refreshAuthStatus compares it with the live value
     * to detect a change, then flips it.
     */
    private boolean isSubscriber = false;
    private View _container;

    private DrawerLayout _filtersDrawer;

    public DocumentPickerViewController()
    {
        super(R.layout.documentpickerview);
        // Read once here, so a later change is seen only through the auth-change notification.
        isSubscriber = PPPurchasesManager.sharedManager().isSubscriber();
    }

    @Override
    public void init() {
        super.init();
        // setup runs before the orientation lock, so the observers exist as soon as init returns.
        setup();
        PPTheme.currentTheme().setOrientation(this, "Picker.LockOrientation");
    }

    private void setup() {
        setDocumentManager(DocumentManager.sharedManager());
        setAppDelegate((AppDelegate)Application.delegate());
        // Observers are given by method-name strings, so refreshAuthStatus and
        // refreshDocumentPicker must keep those exact names. Both are removed again in
        // viewDidUnload.
        NotificationCenter.addObserver(this, "refreshAuthStatus", "KGAuthChangeNotification", null);
        NotificationCenter.addObserver(this, "refreshDocumentPicker", "PPDocumentSetChanged", null);

        setOnBackPressedHandler(this);
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        PPTheme theme = PPTheme.currentTheme();

        _container = findViewById(R.id.container);

        // popover presentation
        popoverManager = new PPPopoverManager(this, (ViewGroup)findViewById(R.id.popoversContainer));

        _filtersDrawer = (DrawerLayout)findViewById(R.id.drawer_layout);

        setDocPicker((PPDocumentPicker)findViewById(R.id.documentPicker));
        setFilterManager( (PPDocumentPickerFilterManager)findViewById(R.id.filtersMenu) );

        // toolbar

        setToolbar((PPToolbar)findViewById(R.id.documentPickerToolbar));

        // One delegate serves both the main toolbar and the filters toolbar. It returns true for
        // the three known actions and false for any other action, so the toolbar can fall back.
        PPToolbarDelegate toolbarDelegate = new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String action) {
                switch (action) {
                    case "filters":
                        if (_filtersDrawer!=null) {
                            _filtersDrawer.openDrawer(GravityCompat.START);
                        }
                        return true;
                    case "wishlist":
                        Fragment popoverFragment = new PPPopoverWishlist();
                        // Opened with null layout params and the tag "Wishlist", which hidePopover
                        // and destroyPopover can later use.
                        presentPopover(popoverFragment, null, "Wishlist");
                        return true;
                    case "search":
                        return showSearch();
                }
                return false;
            }
        };
        toolbar().setDelegate(toolbarDelegate);

        // set up the filters toolbar to delegate in the same way as the main toolbar

        PPToolbar filtersToolbar = (PPToolbar)findViewById(R.id.filtersToolbar);
        filtersToolbar.setDelegate(toolbarDelegate);

        // logo / text

        String title = PPStringUtils.getLocalizedString("pugpig_title_docpicker_toolbar", null);
        // A localized title switches the toolbar to text. Without one, the logo drawable is shown
        // instead.
        if (title!=null)
        {
            toolbar().setTitle(title);
        }
        else
        {
            toolbar().setLogo(R.drawable.logo);
        }

        // background image

        setBackgroundImage((ImageView)findViewById(R.id.documentPickerBackground));
        resetToolbarIcons();

        view().setBackgroundColor(theme.colorForKey("Picker.BackgroundColor"));
        // imageForKey gives 0 when the theme defines no image, so the view's own image is kept.
        if (theme.imageForKey("Picker.BackgroundImage")!=0)
        {
            backgroundImage().setImageResource(theme.imageForKey("Picker.BackgroundImage"));
        }

        // promo slots

        PromoSlotsManager.sharedInstance().addDelegate(this);
        docPicker().setDelegate(this);

        appDelegate().addFiltersToManager(filterManager());

        // The position is restored first so that selectedDocument below reflects the restored
        // state.
        docPicker().restorePosition(appDelegate().docPickerPosition());

        setSelectedDocument(docPicker().selectedDocument());

        // No document was restored, but a saved "location" exists, so the picker scrolls to that
        // offset instead.
        if ( (docPicker().selectedDocument() == null) && (appDelegate().docPickerPosition()!=null) )
        {
            if (appDelegate().docPickerPosition().objectForKey("location")!=null)
                docPicker().setContentOffset((Point)appDelegate().docPickerPosition().objectForKey("location"));
        }

        // The saved filter index falls back to 0 when the restored document is not in that filter.
        // For example, a saved index of 2 whose documents lack the selected one opens filter 0.
        int idx = appDelegate().docPickerFilterIndex();
        if ( (_selectedDocument!=null) && (!filterManager().documentsForFilterIndex(idx).contains(_selectedDocument)) )
            idx = 0;

        filterManager().setCurrentFilterIndex(idx);

        // add actions for the filter clicked and document selection changed
        docPicker().addActionForControlEvents( this, "documentSelectionChanged", 2);
        filterManager().addActionForControlEvents( this, "filterClicked", 2);

        _searchToolbar = (PPSearchToolbar)findViewById(R.id.searchToolbar);
        // Only text changes drive the search; startSearch is deliberately empty.
        _searchToolbar.setSearchListener(new PPSearchToolbar.SearchToolbarTextListener() {
            @Override
            public void startSearch(String searchText) {}

            @Override
            public void searchTextChanged(String searchText) {
                searchDocuments(searchText);
            }
        });

        // The search toolbar handles only "back", which closes the search; every other action
        // returns false.
        _searchToolbar.setDelegate(new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String action) {
                switch (action) {
                    case "back":
                        return hideSearch();
                    default: {}
                }
                return false;
            }
        });

        // Copies the main toolbar's colours so the search bar looks the same when it is shown over
        // it.
        _searchToolbar.setBackgroundColor(toolbar().backgroundColor());
        _searchToolbar.setTintColor(toolbar().tintColor());

        // delay the refresh very slightly
        Handler h = new Handler();
        // The first refresh waits 200 ms after the views are wired, rather than running inside
        // viewDidLoad.
        h.postDelayed(new Runnable() {@Override public void run() { refreshDocumentPicker(); }}, 200);
    }

    private PPSearchToolbar _searchToolbar;

    /**
     * Matches are case-insensitive substring hits on a document's name or description, taken only
     * from the current filter's documents. For example, "SUMMER" matches a name of "The summer
     * issue". A null or empty phrase rebuilds the filter's full list with its normal promos.
     */
    private void searchDocuments(String search) {
        if (filterManager()!=null) {
            if ((search==null) || (search.isEmpty())) {
                // Restore the current filtered set, removing the search.
                refreshDocumentPickerImpl();
            } else {
                ArrayList<Document> docs = filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()); // Documents for the current selected filter.

                String searchPhrase = search.toLowerCase();
                ArrayList<Document> foundDocs = new ArrayList<>();
                for (Document doc: docs) {
                    if (doc.name().toLowerCase().contains(searchPhrase) || doc.description().toLowerCase().contains(searchPhrase)) {
                        foundDocs.add(doc);
                    }
                }

                // The picker is only reset when the match list differs from what is shown, so
                // keystrokes that leave the result unchanged do not re-render. Promos are dropped
                // for search results, and the list scrolls back to the top.
                if (!PPArrayUtils.arraysAreEqual(foundDocs, docPicker().documents())) {
                    updatePromoSlots(false);
                    refreshDocumentPickerImpl(null, foundDocs);
                    docPicker().setContentOffset(new Point(0, 0));
                }
            }
        }
    }

    /**
     * Reads the EditText as child 0 of the toolbar's child at index 2. An empty field takes focus
     * so the user can type. A field holding earlier text only clears focus, leaving those results
     * visible. The method always returns true, so the click counts as handled.
     */
    private boolean showSearch() {
        _searchToolbar.setVisibility(View.VISIBLE);
        LinearLayout searchParent = (LinearLayout)_searchToolbar.getChildAt(2);
        EditText searchText = (EditText)searchParent.getChildAt(0);
        if ( (searchText == null) || (searchText.getText()==null) || (searchText.getText().length()==0) ) {
            _searchToolbar.takeFocus();
        } else {
            _searchToolbar.clearFocus();
        }
        return true;
    }

    /**
     * The full list is restored first, then the keyboard is hidden using the container's window
     * token, and only then is the bar hidden and its text cleared. It always returns true.
     */
    private boolean hideSearch() {
        searchDocuments(null);
        InputMethodManager imm = (InputMethodManager)Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_container.getWindowToken(), 0);
        _searchToolbar.setVisibility(View.GONE);
        _searchToolbar.setSearchText("");
        return true;
    }

    private void resetToolbarIcons() {
        if (toolbar()!=null)
        {
            toolbar().resetIcons();
        }
    }

    /**
     * Removes the previous hero and promo views from the recorded view list. When includeSlots is
     * true, the hero becomes the first "hero"-placement promo that passes shouldShowPromo, or null
     * if none does. The other slots are the promos with no placement that pass it. Both are added
     * back to the view list. When includeSlots is false, both are cleared. The final
     * setDocuments(null) empties the picker, so callers must set documents again afterwards.
     */
    private void updatePromoSlots(boolean includeSlots) {
        if (docPicker()==null) return;

        // Clear existing promos from the document pickers list of object views.
        if (documentViews()!=null) {
            // Clear the previous promo slots
            if (docPicker().heroPromo() != null) {
                documentViews().remove(docPicker().heroPromo());
            }
            if (docPicker().promoSlots() != null) {
                documentViews().removeAll(docPicker().promoSlots());
            }
        }

        // Set for the duration of the slot update, then cleared again below.
        _animateRefresh = true;
        if (includeSlots) {
            PromoSlotsManager psm = PromoSlotsManager.sharedInstance();

            // Add the hero promo back if it should still be shown.
            PromoSlot heroPromo = null;

            ArrayList<PromoSlot> promos = psm.promosWithPlacement("hero");
            if (promos != null) {
                for (PromoSlot promo : promos) {
                    if (shouldShowPromo(promo)) {
                        heroPromo = promo;
                        break;
                    }
                }
            }
            docPicker().setHeroPromo(heroPromo);

            // Get all promoslots that should be shown
            promos = psm.promosWithBlock(new Predicate<PromoSlot>() {
                @Override
                public boolean apply(PromoSlot promo) {
                    if (promo.placement() != null) {
                        return false;
                    }
                    return shouldShowPromo(promo);

                }
            });
            docPicker().setPromoSlots(promos);

            // Add back the promos.
            if (documentViews()!=null) {
                if (docPicker().heroPromo() != null) {
                    documentViews().add(docPicker().heroPromo());
                }
                if (docPicker().promoSlots() != null) {
                    documentViews().addAll(docPicker().promoSlots());
                }
            }
        } else {
            docPicker().setHeroPromo(null);
            docPicker().setPromoSlots(null);
        }
        _animateRefresh = false;

        docPicker().setDocuments(null); // Set to null to clear the promos.
    }

    // Should promo be shown based on the current state of the user.
    private boolean shouldShowPromo(PromoSlot promo) {
        if (promo.type() == PromoSlotTypes.Subscription) {
            String host = promo.link().getHost();
            if ("subscribe".equals(host)) {
                PPPurchasesManager shared = PPPurchasesManager.sharedManager();
                return shared.canBuySubscription();
            }
            // Don't show the promo if the user is a subscriber.
            return !PPPurchasesManager.sharedManager().isSubscriber();
        } else if (promo.type() == PromoSlotTypes.FreeIssue) {
            Document freeDoc = null;
            for (Document doc : DocumentManager.sharedManager().documents()) {
                if (!doc.requiresAuthorisation()) {
                    freeDoc = doc;
                    break;
                }
            }
            if (freeDoc == null || freeDoc.state() == 5) {
                return false;
            }
        }
        return true;
    }

    /**
     * Re-adds filters so the list of filters stays current, and does nothing once the views are
     * gone. An empty picker is filled straight away. Otherwise the selection is cleared, and a
     * redraw happens only when the shown list differs from the filter's list; equal lists leave
     * the screen untouched.
     */
    private void refreshDocumentPicker() {
        if (filterManager()!=null)
            appDelegate().addFiltersToManager(filterManager());

        if ( (filterManager()==null) || (docPicker()==null)) return;

        if ( (docPicker().documents()==null) || (docPicker().documents().size()==0))
        {
            refreshDocumentPickerImpl();
        }
        else
        {
            docPicker().setSelectedDocument(null);

            if (!PPArrayUtils.arraysAreEqual(docPicker().documents(), filterManager().documentsForFilterIndex(filterManager().currentFilterIndex())))
            {
                // fade out the current views, then refresh
                PPAnimation.GenericAnimation animation = new PPAnimation.GenericAnimation(100, new RunnableWith<Float>() {
                    public void run(Float param) {
                        for (View v : documentViews()) {
                            if ((v.getAlpha() < 1.0f || param < 1.0f)) {
                                v.setAlpha(1.0f - param);
                            }
                        }
                    }
                }, new Runnable() {
                    public void run() {
                        // Alpha is put back to 1 before the rebuild, so reused views do not stay
                        // invisible. The fade-in then starts them from 0 itself.
                        for (View v : documentViews()) {
                            v.setAlpha(1.0f);
                        }
                        refreshDocumentPickerImpl();
                    }
                });
                docPicker().startAnimation(animation);
            }
        }
    }

    /**
     * Logs the click for analytics, then checks whether the new filter holds exactly one document
     * carrying the pinned category. If so, it opens that document and switches back to the
     * previous filter. Otherwise it records the new index, saves the filter and position,
     * refreshes, and scrolls to the top.
     */
    public void filterClicked()
    {
        KGAnalyticsManager.sharedInstance().trackFilterClicked( filterManager().currentFilter().displayName() );

        ArrayList<Document> filteredDocuments = filterManager().documentsForFilterIndex(filterManager().currentFilterIndex());
        if (filteredDocuments != null && filteredDocuments.size() == 1) {
            // A single pinned document in the filter is opened straight away.
            Document doc = filteredDocuments.get(0);
            if (doc.categoriesWithScheme("http://schema.pugpig.com/filtergroup#~pinned")!=null) {
                PPDocumentUtils.openDocument( doc );
                filterManager().setCurrentFilterIndex(previousFilterIndex);
                return;
            }
        }

        // store the filter we're heading to now, so that if it resolves as a single doc we can get head back to the filter
        previousFilterIndex = filterManager().currentFilterIndex();

        // setFilterPosition runs first because it may select the filter's first document, and
        // setPickerPosition then saves a position based on that selection.
        setFilterPosition();
        setPickerPosition();
        refreshDocumentPicker();
        docPicker().setContentOffset( new Point(0, 0) ); // Reset to the top of the picker.
    }
    
    /**
     * The position is saved before opening, so returning to the picker restores it. A null
     * selection only saves the position.
     */
    public void documentSelectionChanged()
    {
        Document doc = docPicker().selectedDocument();

        setPickerPosition();

        if (doc!=null)
        {
            PPDocumentUtils.openDocument(doc);
        }
    }

    /**
     * Stores the current filter index in the app delegate. If nothing is selected and the filter
     * is not empty, it selects the filter's first document.
     */
    private void setFilterPosition()
    {
        if (filterManager()!=null)
        {
            appDelegate().setDocPickerFilterIndex(filterManager().currentFilterIndex());

            if ( (docPicker().selectedDocument()==null) && (filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()).size()>0))
            {
                docPicker().setSelectedDocument(filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()).get(0));
            }
        }
    }

    /**
     * With nothing selected, the first of all managed documents is chosen, so the saved position
     * has an anchor. The position is then stored in the app delegate for viewDidLoad to restore.
     */
    private void setPickerPosition()
    {
        if (docPicker()!=null)
        {
            if ( (docPicker().selectedDocument()==null) && (documentManager().documents().size()>0))
            {
                docPicker().setSelectedDocument(documentManager().documents().get(0));
            }

            appDelegate().setDocPickerPosition(docPicker().currentPosition());
        }
    }

    // OVERRIDES

    @Override
    public void viewDidUnload()
    {
        setPickerPosition(); // Ensure the position the user last browsed to is recorded.

        // Only unregisters when refreshDocumentPickerImpl registered, which keeps the add/remove
        // calls paired.
        if (_observingNetwork)
        {
            NetworkReachability.removeObserver(this);
        }

        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
        NotificationCenter.removeObserver(this, "PPDocumentSetChanged", null);

        PromoSlotsManager.sharedInstance().removeDelegate(this);

        // setDocPicker(null) also destroys the current picker. Afterwards the accessors return
        // null, so late callbacks that null-check do nothing.
        setDocPicker(null);
        setBackgroundImage(null);
        setFilterManager(null);

        if (popoverManager!=null)
            popoverManager.destroyAll();

        super.viewDidUnload();
    }

    @Override
    public void didReceiveMemoryWarning()
    {
        // Only logs; all release is left to the base class.
        PPLog.Log("DPVC: didReceiveMemoryWarning");
        super.didReceiveMemoryWarning();
    }

    /**
     * Empty and without a call to super, so the base class's restore logic does not run. The
     * picker position and filter come from the app delegate in viewDidLoad instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    }

    @Override
    public void viewWillAppear()
    {
        super.viewWillAppear();

        // Make the docPicker re-layout shortly after appearing
        if(docPicker()!=null)
            Dispatch.performSelectorAfterDelay(docPicker(), "requestLayout", null, 0.1f);

        // Analytics
        KGAnalyticsManager.sharedInstance().setScreenStorefront();
    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();
    }

    /**
     * True while registered with NetworkReachability. It stops repeated registration, and
     * updateConnectivity clears it.
     */
    private boolean _observingNetwork;

    /**
     * Starts a new recorded-view list, then sets the empty-list message and promos by filter type.
     * The all-documents and grouped filters include promos, and the downloaded filter omits them.
     * A null filter, as search passes, or any other type leaves the promos unchanged. Docs may be
     * null or hold promo-free documents.
     */
    private void refreshDocumentPickerImpl(PPDocumentFilter currentFilter, ArrayList docs) {
        _animateRefresh = true;
        setDocumentViews(new ArrayList<View>());
        if (currentFilter!=null) {
            if (currentFilter instanceof PPAllDocumentFilter) {
                docPicker().setBlankErrorMessage(PPStringUtils.getLocalizedString("pugpig_label_nodocument_allissues", ""));
                updatePromoSlots(true);
            }
            else if (currentFilter instanceof PPDownloadedDocumentFilter) {
                docPicker().setBlankErrorMessage(PPStringUtils.getLocalizedString("pugpig_label_nodocument_downloaded", ""));
                updatePromoSlots(false);
            }
            else if (currentFilter instanceof PPGroupedDocumentFilter) {
                docPicker().setBlankErrorMessage(PPStringUtils.getLocalizedString("pugpig_label_nodocument_filtered", ""));
                updatePromoSlots(true);
            }
        }

        // With no list, or an empty list while the app is still loading, the picker is shown
        // empty. The no-argument refresh is scheduled by name after a 2.0 delay, and it repeats
        // until loading ends or a non-null list arrives.
        if ( (docs==null) || (appDelegate().isLoading() && docs.size()==0)) // If the app is loading, wait for the load to finish for the contents.
        {
            docs = null;

            PPDispatchUtils.performNewSelectorAfterDelay(this, "refreshDocumentPickerImpl", null, 2.0);
        }

        docPicker().setDocuments(docs);

        // An empty picker while offline registers once for connectivity, so the documents are
        // re-fetched when the network returns.
        if ( (docPicker().documents()==null) || (docPicker().documents().size()==0) )
        {
            if ( (!NetworkReachability.isNetworkReachable()) && (!_observingNetwork) )
            {
                _observingNetwork = true;
                NetworkReachability.addObserver(this, "updateConnectivity");
            }
        }
    }

    /**
     * Uses the current filter and its documents. It does nothing once the filter manager is
     * cleared, which is why a delayed retry after unload is harmless.
     */
    private void refreshDocumentPickerImpl()
    {
        if (filterManager()!=null)
            refreshDocumentPickerImpl(filterManager().currentFilter(), filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()));
    }

    /**
     * One-shot: it unregisters itself before asking the app delegate to refresh documents, with
     * false passed through.
     */
    private void updateConnectivity()
    {
        _observingNetwork = false;
        NetworkReachability.removeObserver(this);
        _appDelegate.refreshDocumentsAndDownload(false);
    }

    /**
     * Acts only when the subscriber state has really changed. It then refreshes promos, which
     * depend on that state through shouldShowPromo, along with the toolbar icons and the list.
     */
    private void refreshAuthStatus()
    {
        if (isSubscriber != PPPurchasesManager.sharedManager().isSubscriber())
        {
            isSubscriber = !isSubscriber;
            promoSlotsChanged();
            resetToolbarIcons();
            refreshDocumentPicker();
        }
    }

    /**
     * All four tagged views must exist under subView. findViewWithTag returns null for a missing
     * tag, and setAlpha on it would throw.
     */
    private void setAlpha(float value, View subView)
    {
        // Tags 1, 3, 4 and 5 mark the cover, label, button and progress views.
        View cover = subView.findViewWithTag(1);
        cover.setAlpha(value);

        View label = subView.findViewWithTag(3);
        label.setAlpha(value);

        View button = subView.findViewWithTag(4);
        button.setAlpha(value);

        View progress = subView.findViewWithTag(5);
        progress.setAlpha(value);
    }

    /**
     * The document restored in viewDidLoad. It decides the fallback filter and is skipped by the
     * fade-in. It is cleared after the first animated render finishes.
     */
    private Document _selectedDocument;
    /**
     * Views recorded during the current animated refresh, including promo views.
     * refreshDocumentPickerImpl replaces the list each time.
     */
    private ArrayList _documentViews;

    @Override
    public void documentPickerWillRenderDocument(AbstractDocumentPicker documentPicker, Document document, View documentView, float offset) {
        // Store list of views (including promos) that will be rendered.
        if (_animateRefresh && docPicker()!=null) {
            documentViews().add(documentView);

            ArrayList documents = docPicker().documents();
            if (documents != null) {
                int idx = documents.indexOf(document);
                // Once the last view is rendered, fade the views in.
                if (idx == documents.size() - 1) { // The last view
                    ArrayList ordered = orderedViews();
                    animateViewsIn(ordered);

                    _animateRefresh = false;
                    setSelectedDocument(null);
                }
            }
        }
    }

    /**
     * Only visible views that intersect the picker's bounds fade, and the selected document's view
     * is left alone. Delays grow by 0.15 for each view that actually animates, and skipped views
     * do not advance the count. Three on-screen views therefore start at 0.15, 0.30 and 0.45, each
     * fading over 0.4.
     */
    private void animateViewsIn(ArrayList views) {
        float delay = 0.15f;
        float d = 0.4f;
        int Yindex = 1;
        for (int i = 0; i < views.size(); i++) {
            View view = (View)views.get(i);
            Rect r = new Rect(0, 0, view.getWidth(), view.getHeight());
            // Converts the view's bounds into picker coordinates, so the intersection test is made
            // in one space.
            r = PPViewUtils.convertRect(docPicker(), r, view);

            boolean animate = (view.getVisibility() == View.VISIBLE) && PPViewUtils.rectIntersectsRect(new Rect(0, 0, docPicker().getWidth(), docPicker().getHeight()), r);
            if (docPicker().documentForView(view) == _selectedDocument) {
                animate = false; // Don't animate.
            }

            if (animate) {
                fadeInView(view, d, delay * ((float)Yindex));
                Yindex++;
            }
        }
    }

    private void fadeInView(final View view, float duration, float delay) {
        // Invis it initially
        view.setAlpha(0.f);

        // Seconds are turned into milliseconds, so a duration of 0.4 becomes 400 and a delay of
        // 0.15 becomes 150.
        PPAnimation.GenericAnimation animation = new PPAnimation.GenericAnimation((long)(duration * 1000.f), new RunnableWith<Float>() {
            public void run(Float parm) {
                view.setAlpha(1.0f * parm);
            }
        }, null);

        // Then start the fade-in after the delay
        Handler h = new Handler();
        h.postDelayed(new Runnable() {@Override public void run() { view.startAnimation(animation); }}, (long)(delay * 1000.f));
    }

    private ArrayList orderedViews() {
        // Sorts a clone, so the recorded list keeps its render order.
        ArrayList orderedViews = (ArrayList)documentViews().clone();

        Collections.sort(orderedViews, new ViewComparator());
        return orderedViews;
    }

    /**
     * Orders views by left edge, then by top, giving columns left to right and each column top to
     * bottom. For example, views at (0,50) and (0,100) share a left edge, so the one at top 50
     * sorts first. Equal left and top return 0.
     */
    private class  ViewComparator implements Comparator<Object>
    {
        @Override
        public int compare( Object lhs, Object rhs ) {
            View obj1 = (View)lhs;
            View obj2 = (View)rhs;

            int retVal = 1;
            if(obj1.getLeft() <= obj2.getLeft())
            {
                if ( obj1.getLeft() < obj2.getLeft() ) { retVal = -1; }
                else if( obj1.getTop() <= obj2.getTop() )
                {
                    retVal = -1;
                    if ( obj1.getTop() < obj2.getTop() ) { }
                    else
                    {
                        retVal = 0;
                    }
                }
            }

            return retVal;
        }
    }


    @Override
    public boolean promoSlotDidClickLink(PromoSlot promoSlot, URL url) {
        return appDelegate().promoSlotClick(promoSlot);
    }

    @Override
    public void promoSlotDidExecuteCommand(PromoSlot promoSlot, URL url) {
        appDelegate().promoSlotExecute(promoSlot);
    }

    // Called when the set of promo slots have changed, or when the user
    // switches from subscriber to nonsubscriber.
    @Override
    public void promoSlotsChanged() {
        // Promos are included only under the all-documents filter. They are also included when
        // there is no filter manager or no current filter, since the default is true.
        boolean all = true;
        if (filterManager()!=null) {
            PPDocumentFilter filter = filterManager().currentFilter();
            if (filter != null) {
                all = filter instanceof PPAllDocumentFilter;
            }
        }
        updatePromoSlots(all); // Ensure the promo slots can be udpated here.
        // The full refresh reapplies promos according to the filter type, through
        // refreshDocumentPickerImpl.
        refreshDocumentPickerImpl();
    }

    @Override
    public void documentPickerDidAddControlsForDocument(AbstractDocumentPicker documentPicker, Document document, View documentView) {

    }

    @Override
    public boolean documentPickerDidRemoveDocument(AbstractDocumentPicker documentPicker, Document document, View documentView) {
        // Always allows the picker to remove the document's view.
        return true;
    }

    @Override
    public void documentPickerDidRefreshDocument(AbstractDocumentPicker documentPicker, Document document, View documentView) {

    }
    
    // getters/setters
    private PPDocumentPickerFilterManager filterManager()
    {
        return _filterManager;
    }
    private void setFilterManager(PPDocumentPickerFilterManager r)
    {
        _filterManager = r;
    }
    private PPDocumentPickerFilterManager _filterManager;
    
    private PPDocumentPicker docPicker()
    {
        return _docPicker;
    }
    /**
     * Replacing the picker destroys the old one; passing the same instance does nothing.
     * Long-press actions are attached only when the localized context-menu title, defaulting to
     * "%s", is non-empty. After an action, the list is rebuilt only under the downloaded filter.
     */
    private void setDocPicker(PPDocumentPicker r)
    {
        if (_docPicker!=r)
        {
            if (_docPicker!=null)
            {
                _docPicker.destroy();
            }

            _docPicker = r;

            if (_docPicker != null) {
                String title = PPStringUtils.getLocalizedString("pugpig_title_docpicker_contextmenu", "%s");
                if (title!=null && (title.length()>0))
                {
                    _docPicker.setCoverLongClick(new RunnableWith<Document>() {
                        public void run(Document document) {
                            // Show document actions
                            PPDocumentUtils.documentActionsDialog(document, new RunnableWith<Document>() {
                                @Override
                                public void run(Document ignoredDocument) {
                                    if (filterManager().currentFilter() instanceof PPDownloadedDocumentFilter) {
                                        refreshDocumentPickerImpl();
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }
    }
    private PPDocumentPicker _docPicker;
    
    private AppDelegate appDelegate()
    {
        return _appDelegate;
    }
    private void setAppDelegate(AppDelegate r)
    {
        _appDelegate = r;
    }
    private AppDelegate _appDelegate;
    
    private DocumentManager documentManager()
    {
        return _documentManager;
    }
    private void setDocumentManager(DocumentManager r)
    {
        _documentManager = r;
    }
    private DocumentManager _documentManager;
    
    private PPToolbar toolbar()
    {
        return _toolbar;
    }
    private void setToolbar(PPToolbar r)
    {
        _toolbar = r;
    }
    private PPToolbar _toolbar;
    
    private ImageView backgroundImage()
    {
        return _backgroundImage;
    }
    private void setBackgroundImage(ImageView r)
    {
        _backgroundImage = r;
    }
    private ImageView _backgroundImage;

    private void setSelectedDocument(Document r) { _selectedDocument = r; }

    /**
     * Returns the raw field as a typed list; it is null until the first refresh.
     */
    private ArrayList<View> documentViews() {
        return _documentViews;
    }
    private void setDocumentViews(ArrayList r) {
        _documentViews = r;
    }

    @Override
    public void willRotateToInterfaceOrientation(int toInterfaceOrientation)
    {
        super.willRotateToInterfaceOrientation(toInterfaceOrientation);
        // Resizes the container for the system bars on rotation, after the base class has handled
        // it.
        PPWindowUtils.resizeContainerForSystemBars(_container, toInterfaceOrientation);
    }

    // Invokes the no-argument method named by the view's tag, given as "Class.method",
    // on a new instance of that class.
    public static void handleOnclick(View v)
    {
        String tag = v.getTag().toString();
        try {
            Class<?> ref = Class.forName(tag.substring(0, tag.indexOf(".")));
            Constructor<?> constructor = ref.getConstructor();

            String methodName = tag.substring(tag.indexOf(".")+1, tag.length());
            Method method = ref.getDeclaredMethod(methodName);
            method.setAccessible(true);

            // Invoke the method
            method.invoke(constructor.newInstance());
        }
        catch (NoSuchMethodException e)
        {
            PPLog.Log("NoSuchMethodException: %s", e.getMessage());
        }
        catch (IllegalAccessException e)
        {
            PPLog.Log("IllegalAccessException: %s", e.getMessage());
        }
        catch (InstantiationException e)
        {
            PPLog.Log("InstantiationException: %s", e.getMessage());
        }
        catch (InvocationTargetException e)
        {
            PPLog.Log("InvocationTargetException: %s", e.getMessage());
        }
        catch (ClassNotFoundException e)
        {
            PPLog.Log("ClassNotFoundException: %s", e.getMessage());
        }
    }

    // Capture back button presses.
    // This is hooked to by setting the setOnBackPressedHandler in setup
    @Override
    public boolean hasHandledBackPress() {
        // Popped fragments come first, then an open search bar, then closing the app. It always
        // returns true, so default back handling never runs.
        int count = getFragmentManager().getBackStackEntryCount();
        if (count > 0) {
            getFragmentManager().popBackStack();
        } else if (_searchToolbar != null && _searchToolbar.getVisibility() == View.VISIBLE) {
            hideSearch();
        } else {
            appDelegate().closeApp();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Forwards permission results to the shared permission helper.
        PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);
    }

    //
    // PPPopoverLauncher implementation
    //

    private PPPopoverManager popoverManager;

    /**
     * Returns the manager's result for the presented fragment under the given tag.
     */
    public String presentPopover(@NonNull Fragment popoverFragment, FrameLayout.LayoutParams initialLayoutParams, String fragmentTag) {
        return popoverManager.present(popoverFragment, initialLayoutParams, fragmentTag);
    }

    public void hidePopover(String tag) {
        popoverManager.hide(tag);
    }

    public void destroyPopover(String tag) {
        popoverManager.destroy(tag);
    }
}
