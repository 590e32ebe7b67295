/*
 * Runs the reading screen for one document. It holds a paged content control inside a container
 * view, a slide-out table of contents drawer, a top toolbar, and search and audio popovers that
 * sit against the right edge. viewDidLoad builds and wires these views. After that the controller
 * reacts to toolbar icon names in handleIconClick, to observed page control, document and audio
 * properties in observeValueForKeyPath, and to the notifications registered in addObservers.
 * openDataSource and clearDataSource attach and detach a document's content, and the table of
 * contents provider class is chosen per document from its categories and the configuration.
 * Several private methods are called by name strings through Dispatch, NotificationCenter and
 * control events, so renaming them silently breaks those calls.
 */
package com.altero.pugpig.products;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.jsbridge.JavascriptBridge;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.promoslots.PromoSlotsManagerDelegate;
import com.altero.pugpig.sharing.EmailSharing;
import com.altero.pugpig.sharing.FacebookSharing;
import com.altero.pugpig.sharing.GenericSharing;
import com.altero.pugpig.sharing.ShareManager;
import com.altero.pugpig.sharing.TwitterSharing;
import com.altero.pugpig.sounds.SoundPlayerControl;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.ui.Animation;
import com.altero.pugpig.ui.EdgeInsets;
import com.altero.pugpig.ui.ImageViewController;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.PPDocumentActionsView;
import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.PPPagedDocControlWithCover;
import com.altero.pugpig.ui.PPPagedDocControlWithSynopsis;
import com.altero.pugpig.ui.PPPopoverLauncher;
import com.altero.pugpig.ui.PPPopoverManager;
import com.altero.pugpig.ui.PPPopoverWishlist;
import com.altero.pugpig.ui.PPStandardTableOfContentsProvider;
import com.altero.pugpig.ui.PPStateDrawable;
import com.altero.pugpig.ui.PPTableOfContentsDelegate;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.tableofcontents.tiles.TiledTableOfContents;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.PagedDocControlDelegate;
import com.altero.pugpig.ui.PagedDocThumbnailControl;
import com.altero.pugpig.ui.PaywallView;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.ui.ShoppingViewController;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.StackedTableOfContentsProvider;
import com.altero.pugpig.ui.TableOfContentsControl;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.ui.toolbar.PPSearchToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.ui.toolbar.PPToolbarVisibility;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("Registered")
public class ContentViewController extends AppCompatViewController
        implements PagedDocControlDelegate, PPContentViewTableOfContentsInterface,
        SoundPlayerControl.TrackPermissionsProvider, PPToolbarDelegate,
        PromoSlotsManagerDelegate, PPPopoverLauncher, AppCompatViewController.OnBackPressedHandler
{
    /**
     * Static, so every instance shares it; setup() overwrites it from config on each init, and it
     * is true only when a document picker is also enabled.
     */
    static boolean canZoomPages = false;
    /**
     * Mirrors the config's document picker flag. It decides whether viewDidLoad builds the
     * synopsis page control or the cover page control with a thumbnail strip, and what the back
     * button does last.
     */
    static boolean hasPicker = false;

    /**
     * -1 means the theme has not been asked yet; viewDidLoad caches the theme's answer once, and 0
     * from the theme means no logo.
     */
    static private int defaultToolbarLogoResource = -1;
    /**
     * Set from config in setup(), and forced to true by tableOfContentsProviderClassForDocument
     * when the document's ToC style carries an "autoopen" key. Nothing in this class sets it back
     * to false except the next setup().
     */
    static boolean shouldAutomaticallyOpenTOC = false;

    PPDocumentActionsView documentActionsView() {
        return _documentActionsView;
    }

    private void setDocumentActionsView(PPDocumentActionsView documentActionsView) {
        _documentActionsView = documentActionsView;
    }
    private PPDocumentActionsView _documentActionsView;

    /**
     * Optional view found by id in the layout; showSearch, showAudioPlayer and
     * showSharingActionSheet hide it when they open.
     */
    View                    _addToLayout;
    /**
     * Created lazily by initSoundPlayerControl and nulled by destroySoundPlayerControl, so every
     * use must tolerate null.
     */
    SoundPlayerControl      _audioControl;

    private AppDelegate _appDelegate;

    private RelativeLayout _audioPopoverView;

    private PPPagedDocControl _pageControl;

    /**
     * Added above the pages and handed to the page control. Double-tap and scroll toolbar logic
     * checks its visibility, so the toolbar is held visible while the paywall shows.
     */
    PaywallView _paywall;

    DocumentPaneManagement  _paneManager;

    private FrameLayout _containerView;
    private ImageView _backgroundImage;
    private RelativeLayout _tableOfContentsContainer;
    private int _defaultToolbarColor;
    private PPAbstractTableOfContentsProvider _tocProvider;
    private DrawerLayout _drawerContainer;
    private Label _tableOfContentsRefresh;

    SearchControl _searchControl;
    private PPSearchToolbar _searchToolbar;
    private PPToolbar _toolbar;
    private PPToolbar _soundsToolbar;
    private PPToolbar _tableOfContentsToolbar;

    /**
     * Only stored and returned through setCurrentPageURL and currentPageURL; nothing in this class
     * reads it for its own logic.
     */
    private URL _currentPageURL;
    Document _currentDocument;

    /**
     * Set through setObserversOnWebview when the inner page control fires its registered control
     * event. The scroll-based toolbar logic and isPageAtTop read its scroll position.
     */
    private WebView _currentWebView;

    /**
     * A single Runnable instance, so the documents actions view and the archive confirmation
     * dialog both end up in archiveCurrentDocument.
     */
    private final Runnable _archiveAction = new Runnable() {
        @Override
        public void run() {
            archiveCurrentDocument();
        }
    };

    AppDelegate appDelegate() { return _appDelegate; }

    /**
     * Checks in priority order: a fragment on the back stack, the open audio popover, the open
     * search popover, a scrapbooking screen, an auto-open ToC that is closed while reading full
     * page, then picker or app exit. Only the first matching case runs, and it always returns
     * true, so the platform never handles back itself.
     */
    @Override
    public boolean hasHandledBackPress() {
        int count = getFragmentManager().getBackStackEntryCount();

        if (count > 0) {
            getFragmentManager().popBackStack();
        }
        else if (_audioPopoverView != null && _audioPopoverView.getVisibility() == View.VISIBLE)
            closeAudioPlayer();
        else if (_searchPopoverView != null && _searchPopoverView.getVisibility() == View.VISIBLE)
            closeSearch();
        else if (this instanceof ScrapbookingViewController) {
            closeViewController();
        }
        else if (shouldAutomaticallyOpenTOC && !tableOfContentsIsOpen() &&
                pageControl() != null && pageControl().isFullPageMode()) {
            // hideTableOfContents(false) opens the drawer, so with auto-open on, back from a full
            // page first shows the contents instead of leaving.
            hideTableOfContents(false);
        }
        else if (hasPicker)
            closeViewController();
        else
            appDelegate().closeApp();
        return true;
    }

    void closeViewController() {
        returnToDocumentPicker();
    }

    /**
     * Chooses the audio toolbar icon. "Playing" wins over "this page has tracks", which wins over
     * the plain icon. It then tints the chosen icon with the document toolbar tint colour. With no
     * audio control the icon is marked invalid and the toolbar rebuilt, so the button disappears.
     */
    private void updateAudioIcon() {
        if (toolbar() != null) {
            if (_audioControl == null) {
                toolbar().setIconValidity("audio",false);
                toolbar().resetIcons();
            } else {
                if (_soundsToolbar != null)
                    _soundsToolbar.setIconSelectedState("mediaplay", _audioControl.playing() );

                int iconImageResource;
                if (_audioControl.playing())
                    iconImageResource = R.drawable.audioplaying;
                else if (_audioControl.pageNumberHasTracks(pageControl().pageNumber()))
                    iconImageResource = R.drawable.audioavailable;
                else
                    iconImageResource = R.drawable.audio;

                PPTheme theme = PPTheme.currentTheme();
                toolbar().setIconDrawable("audio",
                        new PPStateDrawable(iconImageResource,
                                theme.colorForKey("Document.Toolbar.TintColor"),
                                0));
            }
        }
    }

    private PPPopoverManager popoverManager;

    /**
     * Uses the standard document layout. The other constructor lets subclasses supply a layout
     * that must still contain the ids viewDidLoad looks up.
     */
    public ContentViewController() {
        super(R.layout.documentview);
    }
    public ContentViewController(int layoutResID) {
        super(layoutResID);
    }

    /**
     * Reads the static flags before the view loads, because viewDidLoad branches on hasPicker and
     * canZoomPages.
     */
    @Override
    public void init() {
        super.init();
        setup();
    }

    private void setup() {

        // Reassigns the shared statics on every init, so a value forced by one document's ToC
        // style does not carry past the next controller's init.
        shouldAutomaticallyOpenTOC = PPConfig.sharedConfig().enableAutoOpenToC();

        hasPicker = PPConfig.sharedConfig().enableDocPicker();
        canZoomPages = hasPicker && PPConfig.sharedConfig().enableCanZoomPages();
        // The cast means Application.delegate() must be an AppDelegate, or init throws
        // ClassCastException.
        setAppDelegate((AppDelegate) Application.delegate() );
        setOnBackPressedHandler(this);
    }

    private PagedDocThumbnailControl _thumbnailControl = null;
    private RelativeLayout _searchPopoverView;
    private boolean wasFullMode = true;

    /**
     * Builds the whole view tree. The order matters: the page control must exist before the
     * paywall is attached to it, the toolbar must be set before its height is read for the paywall
     * frame, and the search control must exist before addObservers registers on it.
     */
    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        PPTheme t = PPTheme.currentTheme();
        popoverManager = new PPPopoverManager(this, (ViewGroup) findViewById(R.id.popoversContainer));

        // First load only: afterwards the cached value is reused by every instance, including in
        // updateToolbarForPageNumber.
        if (defaultToolbarLogoResource == -1)
            defaultToolbarLogoResource = t.imageForResourceName("toolbarlogo");

        _addToLayout = findViewById(R.id.addtolayout);

        setTableOfContentsContainer( (RelativeLayout) findViewById(R.id.tableOfContentsContainer) );
        setTableOfContentsPromoSlotContainer( (LinearLayout) tableOfContentsContainer().findViewById(R.id.promoSlotContainer) );

        // Registering before calling promoSlotsChanged means a later change is delivered too; the
        // immediate call fills the ToC promo slot with whatever exists now.
        PromoSlotsManager.sharedInstance().addDelegate(this);
        promoSlotsChanged();


        // Assumes the ToC container's direct parent in the layout is the DrawerLayout; the drawer
        // shadow, lock mode and open and close calls all go through this parent.
        _drawerContainer = (DrawerLayout) tableOfContentsContainer().getParent();

        // A 20-pixel-wide horizontal gradient used as the drawer's edge shadow on the start side.
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {0x20000000,0x06000000});
        gd.setSize(20, 1);
        _drawerContainer.setDrawerShadow(gd, Gravity.START );

        // Only open and close are reported, to analytics as the ToC being hidden or shown; slide
        // and state changes are ignored.
        _drawerContainer.addDrawerListener(new DrawerLayout.DrawerListener() {

            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            public void onDrawerOpened(View drawerView) {

                KGAnalyticsManager.sharedInstance().trackTableOfContentsHidden(false);
            }

            public void onDrawerClosed(View drawerView) {
                KGAnalyticsManager.sharedInstance().trackTableOfContentsHidden(true);
            }

            public void onDrawerStateChanged(int newState) {
            }
        });

        setContainerView(  (FrameLayout) findViewById(R.id.containerView) );
        setBackgroundImage( (ImageView) findViewById(R.id.backgroundImage));

        // Set up table of contents toolbar
        _tableOfContentsToolbar = (PPToolbar) findViewById(R.id.tableOfContentsToolbar);
        _tableOfContentsToolbar.setDelegate(this);


        // ===== Set up page control ===== //

        if (hasPicker) {
            setDocumentActionsView(new PPDocumentActionsView(getContext()));
            PPViewUtils.addSubview(containerView(),
                    (View) documentActionsView(),
                    new Rect(0, 0, containerView().getWidth(), containerView().getHeight()),
                    18);
            // The actions view's archive button runs the shared _archiveAction, the same path as
            // the toolbar's archive confirmation.
            documentActionsView().setArchiveDocumentAction(_archiveAction);

            PPPagedDocControlWithSynopsis pagedDocView = new PPPagedDocControlWithSynopsis(getContext());
            setPageControl( pagedDocView );
            // Synopsis display follows canZoomPages, which is only true when a picker exists, so
            // this branch alone can enable it.
            pagedDocView.setShowSynopsis(canZoomPages);
            PPViewUtils.addSubview(containerView(),
                    (View) pagedDocView,
                    new Rect(0, 0, containerView().getWidth(), containerView().getHeight()),
                    18);
        }
        else {
            PPPagedDocControlWithCover pagedDocView = new PPPagedDocControlWithCover(getContext());
            setPageControl(pagedDocView);
            PPViewUtils.addSubview(containerView(),
                    (View) pagedDocView,
                    new Rect(0, 0, containerView().getWidth(), containerView().getHeight()),
                    18);

            // create thumbnail control
            _thumbnailControl = new PagedDocThumbnailControl(getContext());
            _thumbnailControl.setBackgroundColor(PPColorUtils.colorFromString("#64181818"));
            _thumbnailControl.setVisibility(View.GONE);
            PPViewUtils.addSubview(containerView(),
                    _thumbnailControl,
                    new Rect(0, 0, containerView().getWidth(), t.scaleToDisplayDensity(150)),
                    10);
            _thumbnailControl.setPageSeparation(10);
            Size thumbSize = computeThumbSize();
            // computeThumbSize returns a landscape-shaped size, so swapping width and height gives
            // the portrait thumbnail. For example, 384x216 becomes 216x384.
            _thumbnailControl.setPortraitSize(new Size(thumbSize.height, thumbSize.width));
            _thumbnailControl.setLandscapeSize(new Size(thumbSize.width, thumbSize.height));

            AppDelegate delegate = (AppDelegate)Application.delegate();
            setTableOfContentsRefresh( (Label) tableOfContentsContainer().findViewById(R.id.tableOfContentsRefresh));

            t.styleTableOfContentsRefresh(tableOfContentsRefresh());
            tableOfContentsRefresh().setVisibility(View.VISIBLE);
            // Hands the label to the app delegate, which keeps its "refreshed ago" text up to date
            // after this.
            delegate.refreshedAgoLabel = tableOfContentsRefresh();
            delegate.updateRefreshedAgoLabel();
        }

        // A theme ToC logo replaces the localized header title; 0 means the theme has none.
        int tocLogoResource = t.imageForResourceName("tableofcontentslogo");
        if (tocLogoResource != 0) {
            _tableOfContentsToolbar.setLogo(tocLogoResource);
        }
        else {
            _tableOfContentsToolbar.setTitle( PPStringUtils.getLocalizedString("pugpig_label_tableofcontents_header","___PACKAGENAME___") );
        }

        // Setup document toolbar
        setToolbar( (PPToolbar) findViewById(R.id.documentToolbar));

        _paywall = new PaywallView(getContext());

        // Before Lollipop the paywall is given a top margin equal to the toolbar height, in
        // addition to its frame starting below the toolbar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            _paywall.setMarginTop(toolbar().getHeight());

        PPViewUtils.addSubview(containerView(),
                (View) _paywall,
                new Rect(0, toolbar().getHeight(), containerView().getWidth(), containerView().getHeight() - toolbar().getHeight()),
                10);

        pageControl().setPaywall(_paywall);

        // Skips the logo when the theme lookup gave 0 (no logo); -1 cannot reach here because it
        // was replaced above.
        if (defaultToolbarLogoResource != 0 )
            toolbar().setLogo(defaultToolbarLogoResource);

        // Remembered so each page's header style can override the colour and the next page without
        // an override returns to this value.
        _defaultToolbarColor = toolbar().backgroundColor();

        tableOfContentsContainer().setBackgroundColor(t.colorForKey("TableOfContents.BackgroundColor"));
        containerView().setBackgroundColor(t.colorForKey("Document.BackgroundColor"));
        int backgroundImage = t.imageForKey("Document.BackgroundImage");
        if ( backgroundImage != 0)
            backgroundImage().setImageResource( backgroundImage);

        // Show-all-panes is on only for variable pane partitioning, and scrolling (below) only for
        // single pane partitioning, so the two modes get opposite settings.
        pageControl().setShowAllPanes(pageControl().paneManager() instanceof VariablePanePartitioning);
        pageControl().setShowReflection(false);

        // Fractions of the container height: thumbnails occupy the band between 27.5% and 72.5%,
        // and the actions view reserves the area from the bottom value.
        float top = 0.275f, bottom = 0.725f;


        // Negative left and right insets of 10 pull neighbouring pages 10 units closer instead of
        // adding a gap.
        pageControl().setPageSeparation( new EdgeInsets(0, -10, 0, -10) );

        if ( documentActionsView() != null )
            documentActionsView().setReservedThumbnailAreaWithTop( bottom );

        pageControl().setThumbnailPositionWithTop(top, bottom);
        pageControl().layoutSubviews();

        pageControl().setDelegate(this);
        pageControl().setImageViewingEnabled(true);

        pageControl().setMonitorPageUpdates(true);
        pageControl().setScrollEnabled( pageControl().paneManager() instanceof SinglePanePartitioning );

        pageControl().initFontSizeFromUserDefaults();

        // Set nightmode css sync
        _nightModeEnabled = new UserDefaults().boolForKey("KGNightMode");
        updatePageControlColour();

        if (_nightModeEnabled)
            pageControl().addBodyClass("pp-is-nightmode");

        // Set body class from config
        String bodyClass = PPConfig.sharedConfig().stringForKey("Body Class");
        if (bodyClass != null && bodyClass.length() > 0)
            pageControl().addBodyClass(bodyClass);
        else
            pageControl().addBodyClass("pp-is-android");

        // Add class to indicate phone or tablet interface
        pageControl().addBodyClass( t.isPhone() ? "pp-is-phone" : "pp-is-tablet");

        // Add CSS classes for paywall
        if (PPPurchasesManager.sharedManager().isSubscriber()) {
            pageControl().addBodyClass("pp-is-subscribed");
        }

        // Set user info from the In App Purchases Manager into the content
        Dictionary customDataDictionary = pageControl().customDataDictionary();
        Dictionary userInfo = PPPurchasesManager.sharedManager().userInfo();
        if (userInfo != null) {
            customDataDictionary.setObject(userInfo.map(), "ppUserInfo");
        }
        pageControl().setCustomDataDictionary(customDataDictionary);

        if (_thumbnailControl != null)
            pageControl().innerPagedDocControlEx().setNavigator(_thumbnailControl);

        // Set up as a results list only, with one result per page and no search bar or navigation
        // buttons, because text entry happens in the separate search toolbar. The white background
        // matters: createPopover casts the contained view's background to ColorDrawable.
        _searchControl = new SearchControl(getContext());
        _searchControl.maxResultsPerPage = 1;
        _searchControl.setBackgroundColor(0xFFFFFFFF);
        _searchControl.setPlaceholder(PPStringUtils.getLocalizedString("pugpig_search_placeholder", "Search"));
        _searchControl.setShowSearchBar(false);
        _searchControl.setShowNavigationButtons(false);
        _searchControl.setShowResultList(true);

        // The popover's outside area calls closeSearch by name, so that private method must keep
        // its name.
        _searchPopoverView = createPopover(_searchControl, "closeSearch");
        containerView().addView(_searchPopoverView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END));
        _searchPopoverView.setVisibility(View.GONE);


        _searchToolbar = (PPSearchToolbar) findViewById(R.id.searchToolbar);

        // Pressing search runs a search, while typing only updates the term; the results popover
        // itself is shown by the PPSearchQueryChanged notification via searchQueryChange.
        _searchToolbar.setSearchListener(new PPSearchToolbar.SearchToolbarTextListener() {
            @Override
            public void startSearch(String searchText) { searchControl().searchText(searchText); }
            @Override
            public void searchTextChanged(String newText) { searchControl().setSearchTerm(newText);}
        });

        _searchToolbar.setDelegate(new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String iconName) {
                boolean handled = false;

                switch (iconName) {
                    case "back":
                        closeSearch();
                        handled = true;
                        break;
                }

                return handled;
            }
        });

        // Unlike the search toolbar delegate, this one starts from handled and clears it only for
        // unknown icons. The media cases assume _audioControl is non-null while the sounds toolbar
        // is visible.
        _soundsToolbar = (PPToolbar) findViewById(R.id.soundsToolbar);
        _soundsToolbar.setDelegate(
                new PPToolbarDelegate() {
                    @Override
                    public boolean handleIconClick(String iconName) {
                        boolean handled = true;

                        switch ( iconName ) {
                            case "back":
                                closeAudioPlayer();
                                break;
                            case "mediaprevious":
                                _audioControl.prevButtonClick();
                                break;
                            case "mediaplay":
                                _audioControl.playButtonClick();
                                break;
                            case "medianext":
                                _audioControl.nextButtonClick();
                                break;
                            default:
                                handled = false;
                        }

                        return handled;
                    }
                });

        initSoundPlayerControl();


        // hide toolbar on double tap
        final boolean alwaysVisible = PPConfig.sharedConfig().toolbarVisibility() == PPToolbarVisibility.Always;
        pageControl().innerPagedDocControlEx().addGestureListener(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles the toolbar only when it is not forced visible and the
                // paywall is hidden. It returns false so the page control still receives the
                // gesture.
                if (!alwaysVisible && _paywall.getVisibility() == View.GONE)
                    handleDoubleTap();
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Each scroll step queues updateToolbarForScrollChange by name with distanceY,
                // unless the current page's header style hid the toolbar.
                if (!alwaysVisible && !hiddenToolbarForPage) {
                    PPDispatchUtils.performNewSelectorAfterDelay(ContentViewController.this, "updateToolbarForScrollChange", distanceY, 0.0);
                }
                return false;
            }
        });

        // Runs after the search control exists because addObservers registers on it; the toolbar
        // delegate is set afterwards, so icon clicks are only handled once observers are in place.
        addObservers();
        toolbar().setDelegate(this);


        // Raised over the later-added audio popover and paywall so search results draw on top.
        _searchPopoverView.bringToFront();


    }

    /**
     * Opens the drawer after 500 ms rather than immediately; hideTableOfContents still refuses if
     * the document is not downloaded at that time.
     */
    private void autoOpenTableOfContents() {
        if (shouldAutomaticallyOpenTOC){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideTableOfContents(false);

                }
            }, 500);

        }
    }

    /**
     * Idempotent: a second call while the control exists does nothing. The "playing" observer is
     * registered with old and new values so observeValueForKeyPath can tell whether playback
     * actually changed.
     */
    private void initSoundPlayerControl() {
        if (_audioControl == null) {
            _audioControl = new SoundPlayerControl(getContext());
            _audioControl.initWithPageControl(pageControl().innerPagedDocControlEx());
            _audioControl.setPermissionsProvider(this);
            _audioControl.setMinRowHeight((int) PPTheme.currentTheme().scaleToDisplayDensity(50));
            _audioControl.setShowMediaButtons(false);
            // observe with old and new values
            _audioControl.addObserver(this, "playing", Observable.OptionNew | Observable.OptionOld, null);
            PPTheme.currentTheme().styleSoundPlayer(_audioControl, "Document");

            // The outside area of the audio popover calls closeAudioPlayer by name.
            _audioPopoverView = createPopover(_audioControl, "closeAudioPlayer");
            containerView().addView(_audioPopoverView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END ));
            _audioPopoverView.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the popover before releasing the control, and removes the "playing" observer before
     * release, so no callback reaches this controller for a released player. Calling it twice is
     * harmless because the second call finds null.
     */
    private void destroySoundPlayerControl() {
        closeAudioPlayer();

        if (_audioControl != null) {
            _audioControl.setPlaying(false);
            _audioControl.removeObserver(this, "playing");
            _audioControl.release();
            _audioControl = null;
        }
    }

    /**
     * Builds a full-size click-catching layer holding a right-aligned panel of width popover_width
     * below the toolbar. A click on the layer calls closeSelector by name. The contained view's
     * background must be a ColorDrawable, or the cast throws; the panel copies that colour.
     */
    private RelativeLayout createPopover(final View contained, final String closeSelector){

        PPTheme theme = PPTheme.currentTheme();

        RelativeLayout popoverView = new RelativeLayout(getContext());

        popoverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dispatch.performSelectorAfterDelay(ContentViewController.this, closeSelector, null, 0.0);
            }
        });

        int width = Application.context().getResources().getDimensionPixelSize(R.dimen.popover_width);

        FrameLayout paddedContainer = new FrameLayout(getContext());
        paddedContainer.setBackgroundColor( ((ColorDrawable) contained.getBackground()).getColor() );
        // The id lets the pre-Lollipop shadow view be placed LEFT_OF this panel; without an id
        // that rule has nothing to refer to.
        paddedContainer.setId(R.id.documentPaddedContainer);

        FrameLayout.LayoutParams clp =  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
        clp.setMargins(0, 0, 0, 0);
        contained.setLayoutParams( clp );

        paddedContainer.addView(contained);


        RelativeLayout.LayoutParams plp =  new RelativeLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT );
        // Leaves a 30-pixel left margin only on Lollipop and later when the panel has a fixed
        // width, and always drops the panel by the toolbar height.
        plp.setMargins( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && width > 0) ? 30 : 0, (int) theme.toolbarHeight(),0 ,0);
        plp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paddedContainer.setLayoutParams( plp );

        // A width of 0 or less gets no shadow at all. Lollipop and later use elevation with an
        // outline. Older versions add a 60-pixel gradient view to the left of the panel.
        if (width > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                paddedContainer.setClipToPadding(false);
                DeprecatedUtils.setOutlineProviderBounds( paddedContainer );
                paddedContainer.setElevation( theme.scaleToDisplayDensity(50) );
            } else {
                RelativeLayout shadow = new RelativeLayout(getContext());
                shadow.setBackgroundColor(0);
                DeprecatedUtils.setBackground(shadow, new GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{0, 0x33000000}));
                RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(60, FrameLayout.LayoutParams.MATCH_PARENT);
                llp.addRule(RelativeLayout.LEFT_OF, paddedContainer.getId());
                shadow.setLayoutParams(llp);
                popoverView.addView(shadow);
            }
        }

        popoverView.addView(paddedContainer);

        return popoverView;
    }

    protected String themePrefix;

    /**
     * Package-visible fields not read or written anywhere in this class.
     */
    int trackedPageShuffleGap;
    URL trackedShuffleUrl;

    /**
     * True only when a page's header style with display "none" hid a toolbar that was visible, so
     * moving to a page without that style shows it again. While true, scroll and the fullPageMode
     * observer leave the toolbar alone.
     */
    private boolean hiddenToolbarForPage = false;

    /**
     * Decides which icons exist (validity) before their states, then rebuilds the toolbar. The
     * navigation icon is the ToC for a downloaded document. Otherwise it is "back" on a scrapbook
     * screen opened over a document viewer, and "home" in every other case.
     */
    void refreshToolbarIcons() {
        if (toolbar() == null)
            return;

        boolean showScrapbookToggle;

        if (currentDocumentIsDownloaded()) {
            toolbar().setNavigationIcon("tableofcontents");
        } else {
            if (this instanceof ScrapbookingViewController &&
                    appDelegate().runningActivityOfType(DocumentViewController.class) != null) {
                toolbar().setNavigationIcon("back");
            } else {
                toolbar().setNavigationIcon("home");
            }
        }

        if (this instanceof ScrapbookingViewController) {
            showScrapbookToggle = ((ScrapbookingViewController)this).showScrapbookIcon();
        } else {
            // Outside scrapbooking, scrapbook icons exist only when the data source can map
            // entries to page numbers. That same flag also unlocks search, thumbnails, text resize
            // and night mode for documents that are not downloaded.
            showScrapbookToggle = PPDataSourceUtils.implementsEntryForPageNumber( pageControl().dataSource() );
        }


        toolbar().setIconValidity("share", PPDataSourceUtils.hasShareableContent(pageControl().dataSource()));
        toolbar().setIconValidity("scrapbooktoggle", showScrapbookToggle);
        toolbar().setIconValidity("scrapbookdirecttoggle", showScrapbookToggle);
        toolbar().setIconValidity("audio", currentDocumentIsDownloaded() && _audioControl != null && _audioControl.hasTracks());

        toolbar().setIconValidity("search", showScrapbookToggle || currentDocumentIsDownloaded());
        toolbar().setIconValidity("thumbnails", showScrapbookToggle || currentDocumentIsDownloaded());
        toolbar().setIconValidity("tableofcontents", currentDocumentIsDownloaded());

        // The update icon exists only for a downloaded document whose state value is 1;
        // _currentDocument must be non-null here.
        toolbar().setIconValidity("update", currentDocumentIsDownloaded() && _currentDocument.state() == 1);
        toolbar().setIconValidity("archive", currentDocumentIsDownloaded());

        toolbar().setIconValidity("textresize", showScrapbookToggle || currentDocumentIsDownloaded());
        toolbar().setIconValidity("nightmodetoggle", showScrapbookToggle
                || currentDocumentIsDownloaded()
                || false);

        refreshToolbarIconStates();

        toolbar().resetIcons();
    }

    /**
     * Returns true for every page here. Sharing, scrapbooking and audio permission all pass
     * through it, so a subclass overriding it can gate all three.
     */
    boolean pageNumberIsFree(int pageNumber) {
        return true;
    }

    /**
     * Updates enabled and selected states without changing which icons exist. It covers share,
     * direct scrapbook, the scrapbook toggle as add or remove, night mode and audio. Call it after
     * refreshToolbarIcons, which calls it itself.
     */
    void refreshToolbarIconStates() {

        if (toolbar() == null)
            return;

        // Can share
        boolean sharingEnabled = (pageControl() != null && pageControl().pageNumber() > -1 && pageNumberIsFree(pageControl().pageNumber()) && PPDataSourceUtils.canShareForPageNumber(pageControl().dataSource(), pageControl().pageNumber()));
        toolbar().setIconEnabledState("share", sharingEnabled);

        // Scrapbooking
        toolbar().setIconEnabledState("scrapbookdirecttoggle", canScrapbookPage(pageControl().pageNumber()));

        if (this instanceof ScrapbookingViewController) {
            scrapbookToggleShowRemove();
        }
        else {

            // Maps the displayed page to its URL and then to its page number in the document's own
            // data source, because the page control's source can differ from it. The page counts
            // as scrapbooked when the scrapbook index for that number is not -1. Every link is
            // null-checked so the icon falls back to "add".
            boolean hasPage = appDelegate().scrapbook() != null && pageControl() != null && pageControl().dataSource() != null && pageControl().pageNumber() > -1 && pageControl().pageNumber() < pageControl().numberOfPages() &&
                    _currentDocument != null && _currentDocument.dataSource() != null &&
                    appDelegate().scrapbook().indexForPageNumber(
                            _currentDocument.dataSource().pageNumberForURL(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber())),
                            _currentDocument
                    ) != -1;

            if (hasPage)
                scrapbookToggleShowRemove();
            else
                scrapbookToggleShowAdd();
        }

        // Night mode
        toolbar().setIconSelectedState("nightmodetoggle", _nightModeEnabled);

        // Audio
        updateAudioIcon();
    }

    /**
     * Cleans up before the superclass unload so observers and views are released while this
     * controller's references still exist.
     */
    @Override
    public void viewDidUnload() {

        cleanUpAllReferences();
        super.viewDidUnload();

    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        // Refreshes icons first so analytics in becomeScreen and snapshotting start with the
        // current document state. The soft keyboard is kept hidden on every appearance.
        refreshToolbarIcons();

        becomeScreen();

        if (pageControl() != null && pageControl().dataSource() != null)
            pageControl().startSnapshotting();

        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * Reports the screen to analytics. A page view goes out when content is loaded in full-page
     * mode, the navigator when content is loaded but zoomed out, and the synopsis when no data
     * source is attached.
     */
    protected void becomeScreen() {

        if(pageControl() != null && pageControl().dataSource() != null) {

            if(pageControl().isFullPageMode())
                KGAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentDocument());
            else
                KGAnalyticsManager.sharedInstance().setScreenDocumentNavigator(currentDocument());

        } else
            KGAnalyticsManager.sharedInstance().setScreenDocumentSynopsis(currentDocument());
    }

    @Override
    public void viewWillDisappear () {
        super.viewWillDisappear();

        if (pageControl() != null)
            pageControl().stopSnapshotting();
    }
    /**
     * Passes the memory warning on to the page control, which frees its own caches.
     */
    @Override
    public void didReceiveMemoryWarning() {
        super.didReceiveMemoryWarning();

        if (pageControl() != null)
            pageControl().releaseMemory();
    }

    /**
     * Must be paired with removeObservers: the selectors, notification names, key paths and
     * control-event masks here are repeated there. The mask 33554432 is what routes the inner
     * control's webview to setObserversOnWebview. The selector names must match private methods in
     * this class.
     */
    void addObservers()
    {
        NotificationCenter.addObserver(this, "updateFontSize", "PPTextSizeChangeNotification", null);
        NotificationCenter.addObserver(this, "nightModeChange", "PPNightModeChangeNotification", null);
        NotificationCenter.addObserver(this, "searchQueryChange", "PPSearchQueryChanged", null);
        NotificationCenter.addObserver(this, "refreshProducts", Application.DidBecomeActiveNotification, null);

        pageControl().innerPagedDocControlEx().addActionForControlEvents(this, "setObserversOnWebview", 33554432);

        pageControl().addObserver(this, "fullPageMode", Observable.OptionNew, null);
        pageControl().addObserver(this, "thumbPageNumber", 0, null);
        pageControl().addObserver(this, "pageNumber", 0, null);
        _searchControl.addActionForControlEvents(this, "searchSelectionChanged", 2);
    }
    void removeObservers()
    {
        NotificationCenter.removeObserver(this, "PPTextSizeChangeNotification", null);
        NotificationCenter.removeObserver(this, "PPNightModeChangeNotification", null);
        NotificationCenter.removeObserver(this, "PPSearchQueryChanged", null);
        NotificationCenter.removeObserver(this, Application.DidBecomeActiveNotification, null);

        // The document's "state" and "coverImage" observers are removed here although addObservers
        // does not add them.
        if (_currentDocument != null) {
            _currentDocument.removeObserver(this, "state");
            _currentDocument.removeObserver(this, "coverImage");
        }

        if (pageControl() != null) {

            if ( pageControl().innerPagedDocControlEx() != null )
                pageControl().innerPagedDocControlEx().removeActionForControlEvents(this, "setObserversOnWebview", 33554432);

            pageControl().removeObserver(this, "fullPageMode");
            pageControl().removeObserver(this, "thumbPageNumber");
            pageControl().removeObserver(this, "pageNumber");

            // Also unregisters the page control's load event, which addObservers did not register
            // directly.
            pageControl().unregisterLoadEvent();
        }

        if (_searchControl != null)
            _searchControl.removeActionForControlEvents(this, "searchSelectionChanged", 2);

    }


    /**
     * Called by name through the control-event registration; the webview argument becomes the one
     * whose scroll position drives toolbar hiding.
     */
    private void setObserversOnWebview(WebView webview) {

        setCurrentWebview(webview);
    }

    /**
     * Converts the page number to a page token for the control's current data source so the ToC
     * can highlight the matching entry. It does nothing when any piece is missing.
     */
    private void updateTableOfContentsSelection(int newPageNumber) {
        if (pageControl() != null && pageControl().dataSource() != null && tableOfContentsProvider() != null) {
            PPUniquePageToken uniqueToken = PPUniquePageToken.uniquePageTokenForPageNumber(newPageNumber, pageControl().dataSource());
            tableOfContentsProvider().updateContentsSelectionForPageWithToken(uniqueToken);
        }
    }

    /**
     * Called from the table of contents: logs the click, navigates with animation, then closes the
     * drawer.
     */
    public void selectPageWithToken(PPUniquePageToken token) {
        if (token != null && pageControl() != null && pageControl().dataSource() != null) {
            KGAnalyticsManager.sharedInstance().trackTableOfContentsItemClicked();

            goToPageForUniqueToken(token, true);
            hideTableOfContents(true);
        }
    }

    /**
     * Handles three sources: the page control (pageNumber and fullPageMode), the current
     * document's "state", and any "playing" key, which comes from the audio control. Branches are
     * checked in that order, so a page control key other than these two does nothing.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {

        boolean hideToolbarValue = PPConfig.sharedConfig().toolbarVisibility() == PPToolbarVisibility.Auto;

        if (object == pageControl())
        {
            if (keyPath.equals("pageNumber")){

                // Turning a page in full-page mode brings the toolbar back unless visibility is
                // Auto.
                if (!hideToolbarValue && pageControl().isFullPageMode())
                    hideToolbar(false, true);
                int newPageNumber = pageControl().pageNumber();
                updateTableOfContentsSelection(newPageNumber);
                updateToolbar();
            }
            else if (keyPath.equals("fullPageMode"))
                showToolbar((!hiddenToolbarForPage &&
                                ((!pageControl().isFullPageMode()) ||
                                (PPConfig.sharedConfig().toolbarVisibility() == PPToolbarVisibility.AutoTop && isPageAtTop()) ||
                                (PPConfig.sharedConfig().toolbarVisibility() == PPToolbarVisibility.Always))),
                                true);



        } else if (object == currentDocument() && keyPath.equals("state"))
        {
            // States 5 and 6 are the only ones handled. Both re-evaluate the drawer lock; state 5
            // also auto-opens the ToC and creates the audio control if it is missing.
            if (currentDocument().state() == 5) {
                setTableOfContentsLockMode();
                autoOpenTableOfContents();
                initSoundPlayerControl();
            } else if (currentDocument().state() == 6) {
                setTableOfContentsLockMode();
            }
        }
        else if (keyPath.equals("playing"))
        {
            // Only a real change of the "playing" value refreshes the toolbar and logs a start or
            // stop. The track name is "number - title", for example "3 - Intro".
            if (change.objectForKey("old") != change.objectForKey("new")) {
                updateToolbar();

                String trackName = PPStringUtils.machineFormat("%d - %s", _audioControl.trackNumber(), _audioControl.currentTrackTitle());
                if (_audioControl.playing())
                    KGAnalyticsManager.sharedInstance().trackSoundStarted(trackName);
                else
                    KGAnalyticsManager.sharedInstance().trackSoundStopped(trackName);
            }
        }
    }

    /**
     * Applies the page's header style first, then icon states, then the audio icon.
     */
    private void updateToolbar() {
        if (pageControl() != null)
            updateToolbarForPageNumber(pageControl().pageNumber());
        refreshToolbarIconStates();
        updateAudioIcon();
    }

    /**
     * Reads the page's header style and applies it. Display "none" hides the toolbar; "hide_toc"
     * removes the navigation icon. "display" picks a logo or a title, and "backgroundcolor"
     * overrides the toolbar colour. Without a data source or header style the default logo, title
     * and colour are used.
     */
    private void updateToolbarForPageNumber(int pageNumber) {

        boolean hideTocButton = false;

        final boolean isCompactInterface = false;

        Dictionary headerStyleDict = null;

        DocumentExtendedDataSource ds = (DocumentExtendedDataSource) pageControl().dataSource();
        if (ds != null) {

            ArrayList<String> headerProperties = null;
            // The page number is range-checked before asking for properties; only the first header
            // style value is parsed.
            if (pageNumber > -1 && pageNumber < ds.numberOfPages())
                headerProperties = ds.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/header_style");
            if (headerProperties != null && headerProperties.size() > 0) {
                String headerStyle = headerProperties.get(0);
                headerStyleDict = PPStringUtils.dictionaryFromPugpigPropertyString(headerStyle);
            }

            hideTocButton = (headerStyleDict != null && headerStyleDict.objectForKey("hide_toc") != null);



            // hide toolbar if page says to hide
            if (toolbar() != null) {

                // if page wants the toolbar hiding, hide it now

                if (headerStyleDict != null && "none".equalsIgnoreCase( (String) headerStyleDict.objectForKey("display") ) ){
                    // Stores whether the toolbar was visible before this page hid it; if it was
                    // already hidden, the next page will not force it back.
                    hiddenToolbarForPage = !toolbarIsHidden;
                    hideToolbar(true, true);
                }
                else if (hiddenToolbarForPage) {
                    hiddenToolbarForPage = false;
                    showToolbar( true, true);
                }

                // Show or hide table of contents button
                if (hideTocButton && toolbar().getNavigationIcon() != null)
                    toolbar().setNavigationIcon((String)null);
                else if (!hideTocButton && toolbar().getNavigationIcon() == null)
                    toolbar().setNavigationIcon("tableofcontents");

            }

        }

        // Setup background colour
        int backgroundColor = _defaultToolbarColor;

        // Setup logo/title
        if (!isCompactInterface) {
            int image = defaultToolbarLogoResource;
            String key = "pugpig_title_toolbar";
            // A lookup that returns the key itself is treated as no title.
            String title = PPStringUtils.getLocalizedString(key, null);
            if (title != null && title.equals(key))
                title = null;

            String propDisplay = headerStyleDict != null ? (String) headerStyleDict.objectForKey("display") : null;
            String display = propDisplay;
            if (display != null) {
                display = display.toLowerCase(Locale.getDefault());
                // Case-insensitive match on the prefix, but the name is cut from the original
                // string. For example "IMAGE(Logo-Big.png)" becomes "Logo-Big.png", then
                // "Logo_Big.png" after replacing characters outside letters, digits, underscore
                // and dot, then the resource "Logo_Big".
                if (display.startsWith("image(") && display.endsWith(")")) {
                    String imageName = propDisplay.substring(6, display.length() - 1);
                    imageName = imageName.replaceAll("[^a-zA-Z0-9_\\.]", "_");
                    image = PPTheme.currentTheme().imageForResourceName(PPStringUtils.stringByRemovingFileExtension(imageName));
                } else if (display.equals("image")) {
                    // "image" keeps the cached theme logo, or falls back to the bundled logo
                    // drawable when the theme had none.
                    image = (image != 0) ? image : R.drawable.logo;
                } else if (display.equals("section")) {
                    title = null;
                } else if (display.equals("title")) {
                    title = ds.titleForPageNumber(pageNumber);
                } else if (display.startsWith("text(") && display.endsWith(")")) {
                    // Keeps the text's original case: "Text(Hello)" gives "Hello".
                    title = propDisplay.substring(5, display.length() - 1);
                }
            }

            // With no title by now (including the "section" display), the page's section name is
            // used when the page is in range.
            if (title == null && ds != null && pageNumber > -1 && pageNumber < ds.numberOfPages())
                title = ds.sectionForPageNumber(pageNumber);

            // A positive image id wins and clears the title; otherwise the logo is cleared and the
            // title (possibly null) is shown.
            if (image > 0) {
                toolbar().setLogo(image);
                toolbar().setTitle(null);
            } else {
                toolbar().setLogo(0);
                toolbar().setTitle(title);
            }
        }

        String colorString = (headerStyleDict != null) ? (String)headerStyleDict.objectForKey("backgroundcolor") : null;

        if (colorString != null) {
            int color = PPColorUtils.colorFromString(colorString);
            // A parsed colour of exactly 0x010101 is ignored and the default colour kept.
            if (color != 0x010101)
                backgroundColor = color;
        }

        if (toolbar().backgroundColor() != backgroundColor)
            toolbar().setBackgroundColor(backgroundColor);
    }

    /**
     * Called by name with the scroll distance from onScroll. A visible paywall keeps the toolbar
     * shown. Under AutoTop, being at the top shows it. Overscrolling past -36 dp hides it.
     * Otherwise, inside the page, a step above 1 hides it and a step below -10 dp shows it. For
     * example, at density 2 a delta of -25 shows it, but -15 leaves it unchanged.
     */
    private void updateToolbarForScrollChange(Float delta)
    {
        WebView scrollview = currentWebview();

        if (_paywall != null && _paywall.getVisibility() == View.VISIBLE)
            hideToolbar(false, true);
        else if (scrollview != null) {
            if (PPConfig.sharedConfig().toolbarVisibility() == PPToolbarVisibility.AutoTop && scrollview.getScrollY() <= 0)
                hideToolbar(false, true);
            else if (scrollview.getScrollY() < PPTheme.currentTheme().scaleToDisplayDensity(-36))
                hideToolbar(true, true);
            else if (scrollview.getScrollY() > 0) {
                if (delta > 1.0f)
                    hideToolbar(true, true);
                else if (delta < PPTheme.currentTheme().scaleToDisplayDensity(-10))
                    hideToolbar(false, true);
            }
        }
    }

    /**
     * Clears the ToC selection before its data source, then detaches the page control and the
     * search control.
     */
    void clearDataSource() {
        if (tableOfContentsProvider() != null) {
            tableOfContentsProvider().updateContentsSelectionForPageWithToken(null);
            tableOfContentsProvider().setDataSource(null);
        }

        pageControl().setDataSource(null);
        pageControl().setImageStore(null);
        if (searchControl() != null)
            searchControl().setDataSource(null);
    }

    /**
     * The pane manager and image store are given to the page control before the data source.
     * Search is wired only when both the control and its popover exist. The track list is
     * refreshed so next and previous are enabled only with more than one track.
     */
    void openDataSource(DocumentDataSource dataSource, DocumentImageStore imageStore, DocumentPaneManagement paneManager) {

        pageControl().setPaneManager(paneManager);
        pageControl().setImageStore(imageStore);
        pageControl().setDataSource(dataSource);

        if (_searchControl != null && _searchPopoverView != null) {
            _searchControl.setDataSource(dataSource);
            configureSearchMode();
        }

        if (_audioControl != null) {

            _audioControl.refreshTracklist();

            if (_soundsToolbar != null) {
                _soundsToolbar.setIconEnabledState("medianext", _audioControl.numberOfTracks() > 1);
                _soundsToolbar.setIconEnabledState("mediaprevious", _audioControl.numberOfTracks() > 1);
            }

        }
    }

    /**
     * Returning false lets the page control handle every link itself.
     */
    public boolean documentDidClickLink(PagedDocControl doc, URL url) {
        return false;
    }

    /**
     * The URL host names the command. For "onImageClick" the path minus its leading slash is the
     * image id: "/fig2" gives "fig2". Case-insensitive product commands come next, and anything
     * else is tried as an internal app route before going to the JavaScript bridge.
     */
    public void documentDidExecuteCommand(PagedDocControl doc, URL url) {
        String command = url.getHost();
        if (command.equals("onImageClick")) {
            Class imageViewClass = ImageViewController.class;
            String imageID = url.getPath().substring(1);
            ViewLauncher launcher = ViewLauncher.launcherForClass(imageViewClass, doc, imageID);
            // Runs once the image viewer is created: it styles and initialises it, then logs the
            // file name of the image page it opened.
            launcher.onInit(new RunnableWith<ViewController>() {
                                @Override
                                public void run(ViewController vc) {
                                    ImageViewController iv = (ImageViewController) vc;
                                    PPTheme.currentTheme().styleFullscreenImageView(iv);
                                    iv.init();
                                    URL pageUrl = iv.urlForPageNumber(iv.pageNumber());
                                    String imagefile = URLUtils.URLLastPathComponent(pageUrl);
                                    KGAnalyticsManager.sharedInstance().trackFullScreenImage(imagefile);
                                }
                            }
            );

            presentViewController(launcher);

        } else if (command.equals("trackAnalyticsEvent")) {
            KGAnalyticsManager.sharedInstance().trackCustomHTMLInteraction(url.getQuery());

        } else if (command.equalsIgnoreCase("browseproductlist")) {

            // Product browsing is only attempted in document state 5, and only when a products URL
            // can be derived from the document.
            if (currentDocument().state() == 5) {


                refreshProducts();
                URL productsURL = ShoppingViewController.productURLFromDocument(currentDocument());
                if (productsURL != null) {
                    ViewLauncher launcher = ViewLauncher.launcherForClass(ShoppingViewController.class, currentDocument(), productsURL, url);
                    presentViewController(launcher);
                }
            }
        } else if (command.equalsIgnoreCase("showproducts")) {
            AlertView alert = new AlertView(PPStringUtils.getLocalizedString("pugpig_alert_title_shopping_unsupported","Shopping"),
                    PPStringUtils.getLocalizedString("pugpig_alert_message_shopping_unsupported","Shopping is not yet supported on Android."),
                    null,
                    PPStringUtils.getLocalizedString("pugpig_button_ok","OK"),
                    (String)null);
            alert.show();
        } else {
            if (!appDelegate().routeInternalAppURL(url))
                JavascriptBridge.sharedBridge().didExecuteCommand(doc, url);
        }
    }

    /**
     * Refreshes shopping products only for a document in state 5.
     */
    void refreshProducts() {
        if (_currentDocument != null && _currentDocument.state() == 5)
        ShoppingViewController.refreshProductsForDocument(_currentDocument);
    }

    /**
     * Only acts in full-page mode. Under AutoTop a double tap at the top of the page does nothing.
     * Otherwise it hides a visible toolbar, and also hides it when the page style hid it; any
     * other case shows it.
     */
    private void handleDoubleTap() {
        if (pageControl() != null && toolbar() != null && pageControl().isFullPageMode()) {
            if (PPConfig.sharedConfig().toolbarVisibility() != PPToolbarVisibility.AutoTop ||
                    (currentWebview() != null &&
                            currentWebview().getScrollY() > 0))
                hideToolbar( hiddenToolbarForPage || (pageControl().isFullPageMode() && toolbar().getVisibility() != View.GONE), true);
        }
    }

    boolean tableOfContentsIsOpen() {
        return _drawerContainer.isDrawerOpen(tableOfContentsContainer());
    }

    /**
     * Opens or closes the drawer only when the request differs from its current state. A document
     * that is not downloaded is always closed. Before opening, the ToC selection is moved to the
     * current page.
     */
    void hideTableOfContents(boolean hide) {

        View drawer = tableOfContentsContainer();

        boolean isHidden = !tableOfContentsIsOpen();

        if (!currentDocumentIsDownloaded())
            hide = true;

        if (hide != isHidden)
            if (hide)
                _drawerContainer.closeDrawer(drawer);
            else {
                tableOfContentsProvider().updateContentsSelectionForPageWithToken(_pageControl.uniqueTokenForCurrentPage());
                _drawerContainer.openDrawer(drawer);
            }
    }

    /**
     * Wraps the data source so pages marked hidden for the ToC are left out. It needs both a
     * provider and a data source, and afterwards reselects the current page.
     */
    void setTableOfContentsDataSource(DocumentExtendedDataSource dataSource) {
        if (tableOfContentsProvider() != null && dataSource != null) {
            KGFilteredDataSource _filteredDataSource = new KGFilteredDataSource(dataSource, new KGFilteredDataSource.FilterPredicate() {
                @Override
                public boolean apply(DocumentExtendedDataSource unfilteredDataSource, int pageNumber) {
                    return !PPDataSourceUtils.shouldHidePageNumberInToC(unfilteredDataSource, pageNumber);
                }
            });

            tableOfContentsProvider().setDataSource(_filteredDataSource);
            tableOfContentsProvider().updateContentsSelectionForPageWithToken(pageControl().uniqueTokenForCurrentPage());
        }
    }

    private void showToolbar(boolean show, boolean animated) {
        hideToolbar(!show, animated);
    }

    private boolean toolbarIsHidden = false;

    /**
     * Returns early when the requested state already holds, so repeated calls do not restart
     * animations. The animation listener reads toolbarIsHidden when it fires, so a reversal during
     * the animation decides the final visibility. System bars stay visible unless in full-page
     * mode and hiding.
     */
    void hideToolbar(boolean hide, boolean animated) {
        if (toolbar() == null || (hide == toolbarIsHidden))
            return;

        toolbarIsHidden = hide;



        if (animated) {
            toolbar().animate()
                    .translationY(hide ? -toolbar().getHeight() : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);

                            if (!toolbarIsHidden && toolbar() != null)
                                toolbar().setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            if (toolbarIsHidden && toolbar() != null)
                                toolbar().setVisibility(View.GONE);
                        }
                    });

            PPWindowUtils.showSystemBars( !pageControl().isFullPageMode() || !hide);
        } else if (toolbar() != null) {
            // The non-animated path snaps translation and visibility at once and leaves the system
            // bars unchanged.
            if (!toolbarIsHidden) {
                toolbar().setTranslationY(0);
                toolbar().setVisibility(View.VISIBLE);
            } else {
                toolbar().setTranslationY(-toolbar().getHeight());
                toolbar().setVisibility(View.GONE);


            }
        }
    }

    void returnToDocumentPicker() {
        appDelegate().returnToDocumentPicker();
    }

    private boolean toggleTableOfContents() {
        if (isPageControlNotScrolling()) {
            // Toggles by asking the drawer whether it is open. This only runs once paging has
            // settled.
            hideTableOfContents(tableOfContentsIsOpen());
        }
        return true;
    }

    /**
     * With zoomable pages this flips full-page mode; otherwise it slides the thumbnail strip in or
     * out. The strip is hidden when it is currently visible. Nothing happens while the pages are
     * mid-scroll.
     */
    private boolean toggleThumbnailView() {
        if (isPageControlNotScrolling()) {

            if (canZoomPages) {
                pageControl().setFullPageMode(! pageControl().isFullPageMode() , true );
            }

            else if (_thumbnailControl != null) {
                boolean thumbnailHidden =
                        _thumbnailControl.getVisibility() == View.VISIBLE;

                Animation.setHidden(
                        _thumbnailControl,
                        thumbnailHidden,
                        24,
                        0.5f);

                _thumbnailControl.setHidden(thumbnailHidden);
            }
            wasFullMode = wasFullMode ? false : true;

        }
        return true;
    }

    /**
     * Zooms out only when zoom is possible and in full-page mode, closing the ToC first;
     * mid-scroll it does nothing. In every other case it returns to the document picker.
     */
    void returnToThumbnailView() {
        if (canZoomPages && pageControl().isFullPageMode()) {
            if (isPageControlNotScrolling()) {
                hideTableOfContents(true);
                pageControl().setFullPageMode(false, true);
            }
        } else
            returnToDocumentPicker();
    }

    /**
     * Flips the provider's edit mode and mirrors it in the ToC toolbar's "reorder" icon.
     */
    private boolean toggleTableOfContentsEdit() {
        if (tableOfContentsProvider() != null) {
            boolean editOn = !tableOfContentsProvider().editMode();
            tableOfContentsProvider().setEditMode(editOn);
            if (_tableOfContentsToolbar != null)
                _tableOfContentsToolbar.setIconSelectedState("reorder",editOn);
        }

        return true;
    }

    private boolean toggleSearch() {
        if (_searchPopoverView.getVisibility() != View.VISIBLE)
            showSearch();
        else
            closeSearch();

        return true;
    }

    /**
     * Closes the ToC and shows the search toolbar in the document toolbar's colours. The search
     * field is found as the first child of the toolbar's third child, so it depends on that
     * layout. An empty field takes focus with results hidden; existing text shows the results.
     */
    private void showSearch() {
        hideTableOfContents(true);

        if (_addToLayout != null)
            _addToLayout.setVisibility(View.GONE);

        _searchToolbar.setBackgroundColor(toolbar().backgroundColor());
        _searchToolbar.setTintColor(toolbar().tintColor());
        _searchToolbar.setVisibility(View.VISIBLE);
        EditText searchText = (EditText) ((LinearLayout) _searchToolbar.getChildAt(2)).getChildAt(0);

        if (searchText == null || searchText.getText() == null || searchText.getText().length() == 0) {
            _searchToolbar.takeFocus();
            _searchPopoverView.setVisibility(View.GONE);
        } else {
            _searchToolbar.clearFocus();
            _searchPopoverView.setVisibility(View.VISIBLE);
            _searchPopoverView.bringToFront();
        }

        KGAnalyticsManager.sharedInstance().trackSearchOpened();
    }

    /**
     * Called by name on the PPSearchQueryChanged notification; it reveals the results the first
     * time a query changes.
     */
    private void searchQueryChange() {
        if (_searchPopoverView.getVisibility() != View.VISIBLE) {
            _searchPopoverView.setVisibility(View.VISIBLE);
            _searchPopoverView.bringToFront();
        }
    }

    /**
     * Hides the keyboard using the search control's window token, then hides both popover and
     * toolbar. Also called by name from the popover background.
     */
    private void closeSearch() {

        InputMethodManager imm = (InputMethodManager)Application.context().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_searchControl.getWindowToken(), 0);

        _searchPopoverView.setVisibility(View.GONE);
        _searchToolbar.setVisibility(View.GONE);
    }

    RelativeLayout searchPopoverView() {
        return _searchPopoverView;
    }

    private boolean toggleAudioPlayer() {
        if (_audioPopoverView.getVisibility() != View.VISIBLE) {
            showAudioPlayer();
        }
        else {
            closeAudioPlayer();
        }

        return true;
    }

    /**
     * Styles the sounds toolbar like the document toolbar and rebuilds its icons before showing
     * it, so the play state set by updateAudioIcon is current.
     */
    private void showAudioPlayer() {

        if (_addToLayout != null)
            _addToLayout.setVisibility(View.GONE);

        _soundsToolbar.setBackgroundColor(toolbar().backgroundColor());
        _soundsToolbar.setTintColor(toolbar().tintColor());
        _soundsToolbar.resetIcons();

        _soundsToolbar.setVisibility(View.VISIBLE);
        _audioPopoverView.setVisibility(View.VISIBLE);
        _audioPopoverView.bringToFront();

        KGAnalyticsManager.sharedInstance().trackSoundPlayerOpened();


    }

    /**
     * Null-checked so it can run from destroySoundPlayerControl and back handling before or after
     * the views exist.
     */
    private void closeAudioPlayer() {

        if (_audioPopoverView != null)
            _audioPopoverView.setVisibility(View.GONE);

        if (_soundsToolbar != null)
            _soundsToolbar.setVisibility(View.GONE);
    }

    /**
     * A share image relation, when present, is attached instead of any screenshot; a screenshot is
     * used only when there is no relation and the page allows it. The email body format depends on
     * whether the page shares a URL.
     */
    private boolean showSharingActionSheet() {

        if (_addToLayout != null)
            _addToLayout.setVisibility(View.GONE);

        int pageNumber = pageControl().pageNumber();
        String shareImageRel = PPDataSourceUtils.shareImageRelationForPageNumber(_pageControl.dataSource(), pageNumber);
        boolean shareScreenshot = shareImageRel == null && PPDataSourceUtils.shareScreenshotForPageNumber( pageControl().dataSource(), pageNumber );
        boolean shareURL = PPDataSourceUtils.shareURLForPageNumber( pageControl().dataSource(), pageNumber );
        String emailFormat;

        if (shareURL)
            emailFormat = PPStringUtils.getLocalizedString("pugpig_sharing_email_bodyformat_with_shareurl", "");
        else
            emailFormat = PPStringUtils.getLocalizedString("pugpig_sharing_email_bodyformat", "");

        EmailSharing email = new EmailSharing(pageControl().innerPagedDocControlEx());
        FacebookSharing facebook = new FacebookSharing(pageControl().innerPagedDocControlEx());
        TwitterSharing twitter = new TwitterSharing(pageControl().innerPagedDocControlEx());
        GenericSharing generic = new GenericSharing(pageControl().innerPagedDocControlEx());

        ShareManager sharing = new ShareManager("Share via");

        email.setSubjectFormat( PPStringUtils.getLocalizedString("pugpig_sharing_email_subjectformat", ""));
        email.setBodyFormat(emailFormat);

        twitter.setTweetFormat(PPStringUtils.getLocalizedString("pugpig_sharing_twitter_tweetformat", ""));

        generic.setSubjectFormat(PPStringUtils.getLocalizedString("pugpig_sharing_generic_subjectformat", ""));
        generic.setTextFormat(PPStringUtils.getLocalizedString("pugpig_sharing_generic_textformat", ""));

        if (shareImageRel != null) {
            sharing.attachImageLinkWithRelation(shareImageRel);
        } else {
            sharing.setAttachSnapshot(shareScreenshot);
        }

        sharing.addSharingService(facebook);
        sharing.addSharingService(twitter);
        sharing.addSharingService(email);
        sharing.addSharingService(generic);

        sharing.share();

        KGAnalyticsManager.sharedInstance().trackShareOpened();

        return true;
    }
    /**
     * Each item click is passed, with the item array, to actionSheetClickedButtonAtIndex, which
     * matches on the item text rather than the index.
     */
    AlertDialog createActionSheet(final CharSequence[] items) {
        AlertDialog.Builder actionSheet = new AlertDialog.Builder(this);
        actionSheet.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonIndex) {
                actionSheetClickedButtonAtIndex(items, buttonIndex);
            }
        });

        return actionSheet.create();
    }


    /**
     * Builds add-or-remove plus "go to scrapbook" items when the current page can be scrapbooked,
     * otherwise only "go to scrapbook". With allowOpen the items are shown as a dialog. Without it
     * the first item runs at once, so a page that cannot be scrapbooked does nothing.
     */
    boolean scrapbookPage(boolean allowOpen) {

        int pageNumber = -1;
        int scrapbookNumber = -1;

        if(pageControl() != null && pageControl().pageNumber() >= 0 && pageControl().pageNumber()  < pageControl().numberOfPages() ) {
            // Converts to the document's own page number, as in refreshToolbarIconStates; -1 from
            // the scrapbook means not saved.
            pageNumber = _currentDocument.dataSource().pageNumberForURL(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber()));
            scrapbookNumber = appDelegate().scrapbook().indexForPageNumber(pageNumber, _currentDocument);
        }

        String scrapbookButtonTitle = PPStringUtils.getLocalizedString("pugpig_scrapbooking_scrapbook","Go to scrapbook");
        final CharSequence[] items;

        if(pageNumber != -1 && pageNumberIsFree(pageControl().pageNumber()) && canScrapbookPage(pageControl().pageNumber()))
        {
            if (scrapbookNumber == -1) {
                items= new CharSequence[]{PPStringUtils.getLocalizedString("pugpig_scrapbooking_add", "Add to scrapbook"), scrapbookButtonTitle};
                if (!allowOpen)
                    actionSheetClickedButtonAtIndex(items,0); // add
            }
            else {
                items = new CharSequence[]{PPStringUtils.getLocalizedString("pugpig_scrapbooking_remove", "Remove from scrapbook"), scrapbookButtonTitle};
                if (!allowOpen)
                    actionSheetClickedButtonAtIndex(items, 0); // remove
            }

        }
        else
            items = new CharSequence[]{scrapbookButtonTitle};

        if (allowOpen)
            createActionSheet(items).show();

        return true;
    }

    /**
     * Recomputes the page and scrapbook numbers rather than trusting those from when the menu was
     * built. It picks the action by comparing item text with the localized strings, so the texts
     * must stay identical in both methods. Any text that is not remove or add opens the scrapbook.
     */
    void actionSheetClickedButtonAtIndex(final CharSequence[] actionSheetItems, int buttonIndex) {

        int pageNumber = -1;
        int scrapbookNumber = -1;
        if(pageControl() != null && pageControl().pageNumber() >= 0 && pageControl().pageNumber()  < pageControl().numberOfPages() ) {
            pageNumber = _currentDocument.dataSource().pageNumberForURL(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber()));
            scrapbookNumber = appDelegate().scrapbook().indexForPageNumber(pageNumber, _currentDocument);
        }

        String scrapbookButtonTitle = PPStringUtils.getLocalizedString("pugpig_scrapbooking_scrapbook","Go to scrapbook");
        String removeText = PPStringUtils.getLocalizedString("pugpig_scrapbooking_remove", "Remove from scrapbook") ;
        String addText = PPStringUtils.getLocalizedString("pugpig_scrapbooking_add","Add to scrapbook");

        String chosenAction = actionSheetItems[buttonIndex].toString();

        if ( chosenAction.equals(removeText) )
            scrapbookRemoveItem(scrapbookNumber);
        else if (chosenAction.equals(scrapbookButtonTitle) && !pageNumberIsFree(pageControl().pageNumber()))
            appDelegate().openScrapbook();
        else if (chosenAction.equals(addText))
            scrapbookAddItem(pageNumber);
        else
            appDelegate().openScrapbook();


    }
    /**
     * The overlay appears only when a removal message is localized. The removal runs by name as
     * unsaveScrapbookPage, queued through Dispatch with a 0.01 delay rather than called inline.
     */
    private void scrapbookRemoveItem(final int scrapbookNumber) {

        String removeMessage = PPStringUtils.getLocalizedString("pugpig_label_scrapbook_removing","");
        if (!PPStringUtils.isNullOrEmpty(removeMessage))
            showNoticeOverlay(removeMessage, 0.5f);

        Dispatch.performSelectorAfterDelay(this, "unsaveScrapbookPage", scrapbookNumber, 0.01f);
    }

    /**
     * Always shows the saving overlay, even with an empty message, then queues saveScrapbookPage
     * by name.
     */
    private void scrapbookAddItem(int pageNumber) {
        showNoticeOverlay(
                PPStringUtils.getLocalizedString("pugpig_label_scrapbook_saving",""),
                0.5f);

        Dispatch.performSelectorAfterDelay(this, "saveScrapbookPage", pageNumber, 0.01f);
    }

    /**
     * The text is optional; null leaves the icon's current text unchanged.
     */
    private void setScrapbookToggleState(boolean hasPage, String iconScrapbookToggle, String text) {

        toolbar().setIconSelectedState(iconScrapbookToggle, hasPage);

        if (text != null)
            toolbar().setIconText(iconScrapbookToggle, text);
    }

    private void scrapbookToggleShowRemove() {
        if ( toolbar() != null) {
            setScrapbookToggleState(true, "scrapbooktoggle",null);
            setScrapbookToggleState(true, "scrapbookdirecttoggle", PPStringUtils.getLocalizedString("pugpig_scrapbooking_remove", "Remove from scrapbook"));
        }
    }

    private void scrapbookToggleShowAdd() {
        if ( toolbar() != null) {
            setScrapbookToggleState(false, "scrapbooktoggle",null );
            setScrapbookToggleState(false, "scrapbookdirecttoggle", PPStringUtils.getLocalizedString("pugpig_scrapbooking_add", "Add to scrapbook"));

        }
    }

    private View noticeOverlay = null;

    // used by scrapbooking
    private View buildNoticeOverlay(String message) {

        final Rect frame = new Rect(0,0, view().getWidth(), view().getHeight());

        if (noticeOverlay == null) {
            noticeOverlay = new RelativeLayout(getContext());
            PPViewUtils.setViewFrame(noticeOverlay, frame);
            ((RelativeLayout)noticeOverlay).setBackgroundColor(Color.argb((int)(0.6f * 255), 0, 0, 0));

            Label label = PPTheme.currentTheme().labelWithName("Document.ScrapbookOverlay", 22, Color.BLACK);
            label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            PPViewUtils.setViewFrame(label, frame);
            label.setTextColor(Color.WHITE);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule( RelativeLayout.CENTER_IN_PARENT, -1);
            label.setLayoutParams(layoutParams);
            ((RelativeLayout)noticeOverlay).addView( label, layoutParams);
        }

        Label label = (Label) ((ViewGroup) noticeOverlay).getChildAt(0);
        label.setText(message);

        noticeOverlay.requestLayout();

        return noticeOverlay;
    }

    /**
     * Detaches the reused overlay first because a view can have only one parent. It centres a
     * 300x60 dp frame; at density 2 in a 1080-wide view, x = (1080 - 600) * 0.5 = 240.
     * hideNoticeOverlay is scheduled by name after the duration.
     */
    private void showNoticeOverlay(String message, float duration) {

        PPTheme t = PPTheme.currentTheme();
        final View overlay = buildNoticeOverlay(message);
        if (overlay.getParent() != null)
            PPViewUtils.removeFromSuperView(overlay);

        float w = t.scaleToDisplayDensity( 300 );
        float h = t.scaleToDisplayDensity( 60  );

        Rect frame = new Rect(
                (view().getWidth() - w) * 0.5f,
                (view().getHeight() - h) * 0.5f,
                w, h);

        PPViewUtils.addSubview( view(), overlay, frame, 45 );

        Dispatch.performSelectorAfterDelay(this, "hideNoticeOverlay", null, duration);

    }

    private void hideNoticeOverlay() {
        if (noticeOverlay != null) {
            ViewGroup parent = (ViewGroup) noticeOverlay.getParent();
            if (parent != null)
                parent.removeView(noticeOverlay);
        }
    }

    /**
     * Called by name with a boxed page number. A failure to add reverts the toggle to "add" and is
     * logged instead of thrown.
     */
    private void saveScrapbookPage (Number page) {

        try {
            appDelegate().scrapbook().addPageNumber(page.intValue(), currentDocument());

            KGAnalyticsManager.sharedInstance().trackAddToScrapbook( appDelegate().scrapbook());
            scrapbookToggleShowRemove();

        }
        catch (Exception e) {
            scrapbookToggleShowAdd();
            PPLog.Log("Failed to add page to scrapbook! (%s)", e.getMessage() );
        }
    }

    /**
     * Called by name with the scrapbook index; unlike saving, it does not catch failures.
     */
    private void unsaveScrapbookPage (Number scrapbookNumber) {

        appDelegate().scrapbook().removePageAtIndex(scrapbookNumber.intValue());
        KGAnalyticsManager.sharedInstance().trackRemoveFromScrapbook( appDelegate().scrapbook());
        scrapbookToggleShowAdd();
    }

    /**
     * A scrapbooking screen can always scrapbook; otherwise the data source decides per page.
     */
    private boolean canScrapbookPage(int pageNumber) {
        return this instanceof ScrapbookingViewController ||
                (_pageControl != null && PPDataSourceUtils.canScrapbookPageNumber( _pageControl.dataSource(), pageNumber));
    }

    /**
     * The pages count as settled when the fractional pane number is within 0.00001 of a whole
     * number. 3.0 passes; 2.6 during a swipe does not, so toggles are ignored then.
     */
    private boolean isPageControlNotScrolling() {
        float fpn = pageControl().fractionalPaneNumber();
        return Math.abs(fpn- Math.round(fpn)) <= 0.00001f;
    }

    /**
     * With no webview yet, the page counts as at the top.
     */
    private boolean isPageAtTop() {
        return currentWebview() == null || currentWebview().getScrollY() <= 0;
    }

    /**
     * Re-lays out pages, and resizes a full-width ToC (width -1) to the container's new width.
     */
    public void didRotateFromInterfaceOrientation( int fromInterfaceOrientation ) {
        pageControl().layoutSubviews();

        if(tableOfContentsProvider() != null && tableOfContentsProvider().tableOfContentsWidth() == -1) {
            ViewGroup.LayoutParams toclp = tableOfContentsContainer().getLayoutParams();
            toclp.width = _containerView.getWidth();
            tableOfContentsContainer().setLayoutParams(toclp);
            tableOfContentsContainer().invalidate();
        }
    }

    PPAbstractTableOfContentsProvider tableOfContentsProvider() {
        return _tocProvider;
    }

    /**
     * Setting a provider immediately places its view and styles it, so the provider must already
     * be initialised with its content view.
     */
    private void setTableOfContentsProvider(PPAbstractTableOfContentsProvider tocProvider) {
        _tocProvider = tocProvider;
        positionTocProvider();
        styleTableOfContents();
    }

    /**
     * Swaps the provider's view into the placeholder in the drawer and sizes the drawer, with -1
     * meaning full screen width. It may auto-open for a downloaded document in a document viewer.
     * If the view is not created yet it re-queues itself by name and keeps retrying until it is.
     */
    private void positionTocProvider() {

        View tableOfContentsView = tableOfContentsProvider().tableOfContentsView();

        if(tableOfContentsView != null) {

            if (tableOfContentsView.getParent() != null)
                ((ViewGroup)tableOfContentsView.getParent()).removeView(tableOfContentsView);

            PPViewUtils.replaceViewWithParams(
                    tableOfContentsContainer().findViewById(R.id.tableOfContentsPlaceHolder),
                    tableOfContentsView);

            float tocWidth = tableOfContentsProvider().tableOfContentsWidth();
            ViewGroup.LayoutParams toclp = tableOfContentsContainer().getLayoutParams();
            if (tocWidth == -1) {
                tocWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            }
            toclp.width = (int) tocWidth;
            tableOfContentsContainer().setLayoutParams(toclp);

            if (shouldAutomaticallyOpenTOC && this instanceof DocumentViewController &&
                    currentDocument() != null &&
                    currentDocument().state() == 5) {
                autoOpenTableOfContents();
            }


        } else
        {
            // view not ready yet, try again
            Dispatch.performSelectorAfterDelay(this, "positionTocProvider", null, 0);
        }

    }

    /**
     * Instantiates the class through its no-argument constructor. Failures are logged and leave
     * the current provider unchanged. The ToC "reorder" icon appears only when the new provider
     * supports edit mode.
     */
    private void setTableOfContentsProvider(Class tocProviderClass, PPContentViewTableOfContentsInterface contentView) {

        PPAbstractTableOfContentsProvider abstractTableOfContentsProvider = null;

        try {
            abstractTableOfContentsProvider = (PPAbstractTableOfContentsProvider) tocProviderClass.newInstance();
        }
        catch (IllegalAccessException iae) {
            PPLog.Log("IllegalAccessException: %s", iae.getMessage());
        }
        catch (InstantiationException ie) {
            PPLog.Log("InstantiationException: %s", ie.getMessage());
        }


        if (abstractTableOfContentsProvider != null) {
            setTableOfContentsProvider(abstractTableOfContentsProvider.initWithContentView(contentView));
            if (_tableOfContentsToolbar != null)
            {
                _tableOfContentsToolbar.setIconValidity("reorder", abstractTableOfContentsProvider.hasEditMode());
                _tableOfContentsToolbar.resetIcons();
            }
        }
    }

    /**
     * Resolution order: the document's ToC style "type" mapped through configured providers, then
     * the built-in names "standard"/"sections", "tiled" and "stacked". After that comes the
     * config's default provider class, and finally the standard provider. An unknown type
     * therefore falls through to the config default.
     */
    private static Class tableOfContentsProviderClassForDocument(Document document) {

        Class tocProviderClass = null;

        if (document != null) {
            String tocStyle = document.categoryWithScheme("http://schema.pugpig.com/toc_style");
            if (tocStyle != null) {
                Dictionary tocStyles = PPStringUtils.dictionaryFromPugpigPropertyString(tocStyle);
                if (tocStyles != null && tocStyles.objectForKey("type") != null) {
                    String tocType = (String) tocStyles.objectForKey("type");

                    // Check to see whether there's a matching TOC provider in the config

                    if (tocType != null) {

                        Dictionary tocProviders = PPConfig.sharedConfig().tocProviders();
                        if (tocProviders != null && tocProviders.objectForKey(tocType) != null) {
                            Class candidateTocProviderClass = PPCustomClassHelper.classFromName(
                                    (String) tocProviders.objectForKey(tocType),
                                    "com.altero.pugpig.ui",
                                    PPAbstractTableOfContentsProvider.class);
                            if (candidateTocProviderClass != null)
                                tocProviderClass = candidateTocProviderClass;
                        }

                        // We didn't get a toc provider from the config so if theres a default, use it

                        if (tocProviderClass == null) {
                            if (tocType.equals("standard") || tocType.equals("sections"))
                                tocProviderClass = PPStandardTableOfContentsProvider.class;
                            else if (tocType.equals("tiled"))
                                tocProviderClass = TiledTableOfContents.class;
                            else if (tocType.equals("stacked"))
                                tocProviderClass = StackedTableOfContentsProvider.class;
                        }


                    }
                }

                // Side effect: any "autoopen" key in the style turns on auto-opening for all
                // instances, whatever its value.
                if (tocStyles != null && tocStyles.objectForKey("autoopen") != null)
                    shouldAutomaticallyOpenTOC = true;

            }
        }

        // The document doesn't explicitly nominate a toc provider, look at the config for a default provider
        if (tocProviderClass == null) {
            String overrideClassName = PPConfig.sharedConfig().stringForKey("TableOfContentsProvider Class");
            tocProviderClass = PPCustomClassHelper.classFromName(overrideClassName, "com.altero.pugpig.ui", PPAbstractTableOfContentsProvider.class);
        }

        // Final fallback
        if (tocProviderClass == null)
            tocProviderClass = PPStandardTableOfContentsProvider.class;

        return tocProviderClass;
    }

    private Label tableOfContentsRefresh() {
        return _tableOfContentsRefresh;
    }

    private void setTableOfContentsRefresh(Label textView) {
        _tableOfContentsRefresh = textView;
    }

    FrameLayout containerView() {
        return _containerView;
    }

    private void setContainerView(FrameLayout containerView) {
        _containerView = containerView;
    }

    ImageView backgroundImage() {
        return _backgroundImage;
    }

    private void setBackgroundImage(ImageView backgroundImage) {
        _backgroundImage = backgroundImage;
    }

    PPPagedDocControl pageControl() {
        return _pageControl;
    }

    /**
     * Frees the old control's memory before replacing it, so setPageControl(null) also releases
     * the current one.
     */
    private void setPageControl(PPPagedDocControl pageControl) {
        if (_pageControl != null)
            _pageControl.releaseMemory();
        _pageControl = pageControl;
    }

    private RelativeLayout tableOfContentsContainer() {
        return _tableOfContentsContainer;
    }

    /**
     * The listener returns true for every touch, so touches on the open drawer never reach the
     * pages beneath; a finger lift still counts as a click.
     */
    private void setTableOfContentsContainer(RelativeLayout container) {
        _tableOfContentsContainer = container;
        _tableOfContentsContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    view.performClick();
                return true;
            }
        });
    }

    private PPToolbar toolbar() {
        return _toolbar;
    }

    private void setToolbar(PPToolbar toolbar) {
        _toolbar = toolbar;
    }

    Document currentDocument() {
        return _currentDocument;
    }

    /**
     * The toolbar icons, drawer lock and ToC opening all depend on this check.
     */
    boolean currentDocumentIsDownloaded() {
        return PPDocumentUtils.isDownloaded(currentDocument());
    }

    URL currentPageURL() {
        return _currentPageURL;
    }

    void setCurrentPageURL(URL currentPageURL) {
        _currentPageURL = currentPageURL;
    }

    private void setCurrentWebview(WebView webView)
    {
        _currentWebView = webView;
    }
    private WebView currentWebview()
    {
        return _currentWebView;
    }

    void setAppDelegate(AppDelegate appDelegate){
        _appDelegate = appDelegate;
    }

    private boolean _nightModeEnabled;

    /**
     * Case-insensitive: a pane model of "horizontal" or "Horizontal" also returns true.
     */
    boolean showAllPanesForDocument(Document document) {
        String model = document.categoryWithScheme("http://schema.pugpig.com/pane_model");

        boolean showAll = false;
        if (model != null && model.toUpperCase(Locale.ROOT).equals("HORIZONTAL"))
            showAll = true;

        return showAll;
    }

    /**
     * Thumbnails are a fraction of the landscape screen, at most 20%, scaled by density / 7. At
     * density 2 on 1080x1920, the sides swap to 1920x1080, scale = min(0.20, 0.2857) = 0.20,
     * giving 384x216. At density 1 the scale is 1/7, about 0.143.
     */
    private Size computeThumbSize() {
        float density = getResources().getDisplayMetrics().density;
        float dw = getResources().getDisplayMetrics().widthPixels;
        float dh = getResources().getDisplayMetrics().heightPixels;

        if (dh > dw ){ // swap
            float temp = dh; dh = dw; dw = temp;
        }

        float scale = Math.min(0.20f, density / 7);

        int thumbWidth = (int) (scale * dw);
        int thumbHeight = (int) (scale * dh);
        Size thumbSize = new Size (thumbWidth, thumbHeight);

        return thumbSize;
    }

    boolean goToPageForUniqueToken(PPUniquePageToken token, boolean allowAnimated) {
        return pageControl().goToPageForUniqueToken(token, allowAnimated);
    }

    /* Preferences */

    private void updateFontSize() {

        // Called by name on the text size notification; it applies the stored size only when it
        // differs from the current one.
        float newFontSize = new UserDefaults().floatForKey("fontSize");

        if (newFontSize != pageControl().fontSize())
            pageControl().setFontSize(newFontSize);
    }

    /**
     * Called by name on the night mode notification; it only acts on a real change, toggling the
     * body class and page background together.
     */
    private void nightModeChange() {
        boolean nightMode = new UserDefaults().boolForKey("KGNightMode");

        if (nightMode != _nightModeEnabled) {
            _nightModeEnabled = nightMode;

            if (_nightModeEnabled)
                pageControl().addBodyClass("pp-is-nightmode");
            else
                pageControl().removeBodyClass("pp-is-nightmode");
            updatePageControlColour();
        }
    }

    /**
     * Builds the key from themePrefix: a prefix "P" gives "P.Page.DarkBackgroundColor" in night
     * mode and "P.Page.BackgroundColor" otherwise, falling back to opaque white.
     */
    protected void updatePageControlColour()
    {
        PPTheme t = PPTheme.currentTheme();
        String pageColorKey = PPStringUtils.machineFormat("%s.Page.%sBackgroundColor", themePrefix, _nightModeEnabled ? "Dark" : "");
        _pageControl.setBackgroundColor(t.colorForKey(pageColorKey, 0xFFFFFFFF));
    }

    /* Table of contents */

    void setTableOfContentsForDocument(Document document) {
        // The provider is rebuilt only when the resolved class differs from the current one, so
        // reopening a document of the same style keeps its ToC.
        Class tocProviderClass = tableOfContentsProviderClassForDocument(document);

        if (tableOfContentsProvider() == null || !tableOfContentsProvider().getClass().equals(tocProviderClass))
            setTableOfContentsProvider(tocProviderClass, this);
    }

    /**
     * Only providers whose view is a TableOfContentsControl get icon placement and section
     * settings, and only when a document is set. Placement "left", "right" or "none" maps
     * directly; anything else ends up as None. Type "sections" hides article items. The drawer
     * lock is updated in every case.
     */
    private void styleTableOfContents() {

        if (tableOfContentsProvider().tableOfContentsView() instanceof TableOfContentsControl) {

            PPTableOfContentsDelegate.IconStyle tocStyle = PPTableOfContentsDelegate.IconStyle.Unspecified;
            boolean sectionsOnly = false;

            if (currentDocument() != null) {
                String feedStyle = currentDocument().categoryWithScheme("http://schema.pugpig.com/toc_style");
                if (feedStyle != null) {
                    Dictionary styles = PPStringUtils.dictionaryFromPugpigPropertyString(feedStyle);
                    if (styles != null) {
                        String iconPlacement = (String) styles.objectForKey("iconplacement");
                        if (iconPlacement != null) {
                            iconPlacement = iconPlacement.toLowerCase(Locale.getDefault());
                            switch (iconPlacement) {
                                case "left":
                                    tocStyle = PPTableOfContentsDelegate.IconStyle.Left;
                                    break;
                                case "right":
                                    tocStyle = PPTableOfContentsDelegate.IconStyle.Right;
                                    break;
                                case "none":
                                    tocStyle = PPTableOfContentsDelegate.IconStyle.None;
                                    break;
                            }
                        }

                        String tocType = (String) styles.objectForKey("type");
                        sectionsOnly =  tocType != null && tocType.equals("sections");

                    }
                }

                if (tocStyle == PPTableOfContentsDelegate.IconStyle.Unspecified)
                    tocStyle = PPTableOfContentsDelegate.IconStyle.None;

                TableOfContentsControl toc = (TableOfContentsControl) tableOfContentsProvider().tableOfContentsView();
                PPTableOfContentsDelegate.setupTableOfContents(toc, tocStyle);
                toc.setShowsSectionItems(true);
                toc.setShowsArticleItems(!sectionsOnly);
            }
        }

        setTableOfContentsLockMode();
    }

    /**
     * A document that is not downloaded always locks the drawer closed; otherwise the provider
     * decides, defaulting to unlocked.
     */
    void setTableOfContentsLockMode() {
        _drawerContainer.setDrawerLockMode(
                currentDocumentIsDownloaded() ? tableOfContentsDrawerLockMode() : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Called by name on the search control's selection event. An empty result only logs the search
     * and highlights in the current document. A real result first navigates to its page and
     * highlights only if that succeeded, closing search on phones.
     */
    void searchSelectionChanged() {
        if (_searchControl.currentResult() != null) {

            if (_searchControl.currentResult().isEmptyResult()) {
                KGAnalyticsManager.sharedInstance().trackSearchPerformed(_searchControl);
                _searchControl.currentResult().highlightResultInDocument(pageControl().innerPagedDocControlEx());
            } else {
                boolean wentToPage = goToPageForUniqueToken(PPUniquePageToken.uniquePageTokenForPageNumber(
                        _searchControl.currentResult().pageNumber(),
                        _searchControl.dataSource()),
                        true);

                if (wentToPage) {
                    _searchControl.currentResult().highlightResultInDocument(pageControl().innerPagedDocControlEx());

                    if (PPTheme.currentTheme().isPhone())
                        closeSearch();
                }
            }
        }
    }

    // Is audio enabled
    public boolean canPlayTrackForPageNumber(int pageNumber)
    {
        return pageNumberIsFree(pageNumber);
    }

    /**
     * Removes observers before destroying the page control, since removeObservers reaches through
     * pageControl(). Audio is destroyed last, after the toolbar reference is cleared.
     */
    private void cleanUpAllReferences() {
        PromoSlotsManager.sharedInstance().removeDelegate(this);

        removeObservers();

        if (currentWebview() != null)
            currentWebview().destroy();

        if (documentActionsView() != null)
            documentActionsView().destroy();

        if (pageControl() != null)
            pageControl().destroy();

        if (popoverManager != null)
            popoverManager.destroyAll();

        setPageControl(null);
        setToolbar(null);


        destroySoundPlayerControl();
    }

    SearchControl searchControl() {
        return _searchControl;
    }

    /**
     * Hook run when a data source is attached with search available; it does nothing here.
     */
    protected void configureSearchMode() {
    }

    PagedDocThumbnailControl thumbnailControl() {
        return _thumbnailControl;
    }

    @Override
    public void willRotateToInterfaceOrientation( int toOrientation) {
        super.willRotateToInterfaceOrientation(toOrientation);
        PPWindowUtils.resizeContainerForSystemBars(tableOfContentsContainer(), toOrientation);
    }

    /**
     * Handled only when a confirmation dialog was created; confirming runs _archiveAction.
     */
    private boolean promptToArchiveCurrentDocument() {
        return PPDocumentUtils.confirmArchiveDocument(_currentDocument, _archiveAction) != null;
    }

    /**
     * Clears the currently-reading document and stops audio and search before archiving, then
     * recomputes which icons exist for the archived state.
     */
    private void archiveCurrentDocument() {

        DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
        destroySoundPlayerControl();
        closeSearch();

        PPDocumentUtils.archiveDocument(currentDocument());

        refreshToolbarIcons();
    }

    private boolean updateCurrentDocument() {
        PPDocumentUtils.purchaseDocument(_currentDocument);
        return true;
    }

    /**
     * Maps each toolbar icon name to its action and returns whether it was handled; unknown names
     * return false. "back" goes through the normal back handling, so it reaches
     * hasHandledBackPress.
     */
    @Override
    public boolean handleIconClick(String icon) {

        boolean handled = true;
        switch (icon) {
            case "back":
                onBackPressed();
                break;
            case "tableofcontents":
                handled = toggleTableOfContents();
                break;
            case "scrapbooktoggle":
                handled = scrapbookPage(true);
                break;
            case "scrapbookdirecttoggle":
                handled = scrapbookPage(false);
                break;
            case "search":
                handled = toggleSearch();
                break;
            case "audio":
                handled = toggleAudioPlayer();
                break;
            case "share":
                handled = showSharingActionSheet();
                break;
            case "thumbnails":
                handled = toggleThumbnailView();
                break;
            case "update":
                handled = updateCurrentDocument();
                break;
            case "archive":
                handled = promptToArchiveCurrentDocument();
                break;
            case "reorder":
                handled = toggleTableOfContentsEdit();
                break;
            case "nightmodetoggle": {

                // Snapshotting stops and cached images are cleared before switching, so no
                // snapshot in the old colours is reused. Snapshotting restarts only when the new
                // setting was saved.
                pageControl().stopSnapshotting();
                pageControl().paneManager().imageStore().removeAllImages();

                boolean enabled = PugpigProducts.contentNightMode();
                enabled = !enabled;
                boolean successful = PugpigProducts.setContentNightMode(enabled);
                if (successful) {
                    toolbar().setIconSelectedState(icon, enabled);
                    pageControl().startSnapshotting();;
                }
                handled = successful;
                break;
            }
            case "textresize":
                // get stored index (don't use userDefaults here!)
                int oldSize = PugpigProducts.contentFontSize();
                int newSize = (oldSize + 1) % PPConfig.sharedConfig().fontSizes().size();
                handled = PugpigProducts.setContentFontSize(newSize);
                break;
            case "wishlist": {
                PPPopoverWishlist wl = new PPPopoverWishlist();
                presentPopover(wl, null, "Wishlist");
                break;
            }
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Without a provider the drawer stays unlocked.
     */
    private int tableOfContentsDrawerLockMode() {
        return tableOfContentsProvider() != null ? tableOfContentsProvider().drawerLayoutLockMode() : DrawerLayout.LOCK_MODE_UNLOCKED;
    }

    private PromoSlot _promoSlot;
    private LinearLayout _tableOfContentsPromoSlotContainer;

    private LinearLayout tableOfContentsPromoSlotContainer() {
        return _tableOfContentsPromoSlotContainer;
    }

    private void setTableOfContentsPromoSlotContainer(LinearLayout container) {
        _tableOfContentsPromoSlotContainer = container;
    }

    @Override
    public boolean promoSlotDidClickLink(PromoSlot promoSlot, URL url) {
        return appDelegate().promoSlotClick(promoSlot);
    }

    @Override
    public void promoSlotDidExecuteCommand(PromoSlot promoSlot, URL url) {
        appDelegate().promoSlotExecute(promoSlot);
    }

    /**
     * Uses the first promo with "tocHero" placement, or removes the slot when there is none.
     */
    @Override
    public void promoSlotsChanged() {
        ArrayList <PromoSlot> slots = PromoSlotsManager.sharedInstance().promosWithPlacement("tocHero");
        setPromoSlot( slots != null && slots.size() > 0 ? slots.get(0) : null);
    }

    /**
     * Only acts on a different slot. It detaches the old one, then detaches the new one from any
     * previous parent before adding it. Its height comes from the container width.
     */
    private void setPromoSlot(PromoSlot promoSlot) {
        if (_promoSlot != promoSlot) {
            if (_promoSlot != null)
                PPViewUtils.removeFromSuperView(_promoSlot);

            _promoSlot = promoSlot;

            if (_promoSlot != null) {
                PPViewUtils.removeFromSuperView(_promoSlot);
                float height = _promoSlot.promoHeightForWidth((float)tableOfContentsPromoSlotContainer().getWidth());
                tableOfContentsPromoSlotContainer().addView(_promoSlot);
                PPViewUtils.setViewFrame(_promoSlot, tableOfContentsContainer().getWidth(), height, 0);
            }
        }
    }

    /**
     * Does not restore saved state; it shows the splash screen instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        appDelegate().showSplashScreen();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
        PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Popover calls go to the manager created in viewDidLoad, so they need the view to be loaded.
     */
    @Override
    public String presentPopover(@NonNull Fragment popoverFragment, FrameLayout.LayoutParams initialLayoutParams, String fragmentTag) {
        return popoverManager.present(popoverFragment, initialLayoutParams, fragmentTag);
    }

    @Override
    public void hidePopover(String fragmentTag) {
        popoverManager.hide(fragmentTag);
    }

    @Override
    public void destroyPopover(String fragmentTag) {
        popoverManager.destroy(fragmentTag);
    }
}
