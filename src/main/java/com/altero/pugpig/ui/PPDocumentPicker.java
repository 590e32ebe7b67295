/*
 * Shows documents as cover tiles in a ScrollView that scrolls one way, chosen from the theme, and
 * places promos among them. A DocumentPickerSource owns the documents and their views and calls
 * back here as each is added, refreshed, rendered or removed. Refresh callbacks size each tile and
 * collect the tiles in order; after the last one, placeViews lays out covers, a hero promo and
 * spaced promo slots on a grid, and resizeContent sets the scroll extent. Layout uses a flex axis
 * along the scroll and a fixt axis across it. Observed document changes update each tile's status
 * label and progress view.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPArrayUtils;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 *
 * Document picker.
 *
 * Given a list of items (docs), a bunch of promo pins and grid properties, the
 * layout of everything needs to be calculated in 1-2D space. Following this, the docs
 * and promos are placed in their calculated locations and the scroll view's content size
 * is updated accordingly.
 *
 */
public class PPDocumentPicker extends RelativeLayout implements AbstractDocumentPicker, ScrollViewDelegate, DocumentPickerSourceDelegate, Control {
    /**
     * Size seen at the last full layout; onLayout compares the current size with it so
     * layoutSubviews runs only when the size has actually changed.
     */
    private final Size lastLayoutSize = new Size(0,0);
    /**
     * Scratch size reused by every onLayout pass, so no object is allocated per layout.
     */
    private final Size tempLayoutSize = new Size(0,0);
    private DocumentPickerDelegate _delegate;
    private ScrollView _scrollView;
    private PPDocumentPickerScrollDirections _scrollDirection;
    private DocumentPickerSource _controlsManager;
    /**
     * Status titles indexed directly by document state in statusForDocument, so their order in
     * initControl must match the state numbers.
     */
    private ArrayList<String> _labelTitles;
    private PromoSlot _heroPromo;
    private ArrayList<PromoSlot> _promoSlots;
    private boolean _fullSizeCovers;
    private View _noDocsView;
    private Document _selectedDocument;
    private String _blankErrorMessage;
    /**
     * Cover image of the selected document; resetScrollPosition acts only while it is set, and
     * setSelectedDocument clears it whenever the selection changes.
     */
    private ImageView _selectedCover;

    private final Control.EventManager em = new Control.EventManager(this);

    /**
     * Static, so a restored scroll location outlives a single picker; restorePosition writes it
     * and resetScrollPosition reads and updates it.
     */
    private static Point _storedLocation = new Point(0, 0);
    /**
     * Tile views in document order for the current refresh pass; a refresh of the first document
     * starts a new list, and placeViews walks it.
     */
    private ArrayList<View> _documentViews;
    /**
     * Cross-scroll size of the tile being placed; it and the flex size below are set per tile by
     * updateGridDimsWithView and reset to zero when placeViews ends.
     */
    private float _gridFixtDim;
    private float _gridFlexDim;
    /**
     * Collision regions for promos and covers exist only during placeViews and are null otherwise,
     * so findLocationForA can only run inside that pass.
     */
    private Region _promosRegion;
    private Region _coversRegion;
    private static int columns = -1;
    /**
     * Checked when a document's controls are added; covers added while this is null get no
     * long-click listener, even if it is set later.
     */
    private RunnableWith<Document> coverLongClick = null;

    public PPDocumentPicker(Context context) {
        super(context);
        initControl();
    }

    public PPDocumentPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    public PPDocumentPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }

    @Override
    public void setDocuments(ArrayList docs) {
        // Forwards the list only when its contents differ. The selection is cleared when a
        // non-null list no longer holds it; a null list leaves the selection as it is. Both null
        // and empty lists count as zero, which shows the spinner or the blank message through
        // refreshNoDocuments.
        if (!PPArrayUtils.arraysAreEqual(docs, _controlsManager.documents())) {
            // If the new array does not contain the selected cover...
            if (_selectedDocument != null && docs != null && !docs.contains(_selectedDocument))
                setSelectedDocument(null);
            _controlsManager.setDocuments(docs);
        }
        int documentCount = documents()!=null ? documents().size() : 0;
        if (documentCount == 0)
            refreshNoDocuments();
    }

    @Override
    public ArrayList documents() {
        return _controlsManager.documents();
    }

    /**
     * Selects the given document (which may be null) and clears the stashed
     * cover, unless it is already the selected document.
     *
     * @param document
     */
    public void setSelectedDocument(Document document) {
        // Reference comparison; passing the current document again keeps the stashed cover.
        if (document != _selectedDocument) {
            _selectedDocument = document;
            _selectedCover = null;
        }
    }

    public Document selectedDocument() {
        return _selectedDocument;
    }

    public void setContentOffset(Point offset) {
        _scrollView.setContentOffset(offset);
    }

    public PromoSlot heroPromo() {
        return _heroPromo;
    }

    public void setHeroPromo(PromoSlot item) {
        // The new item is detached from any earlier parent before adding it, because an Android
        // view with a parent cannot be added to another ViewGroup.
        if (item != _heroPromo) {
            if (_heroPromo != null)
                PPViewUtils.removeFromSuperView(_heroPromo);

            if (item != null) {
                PPViewUtils.removeFromSuperView(item);
            }

            _heroPromo = item;

            if (_heroPromo != null) {
                _scrollView.addView(_heroPromo);
            }
        }
    }

    public ArrayList<PromoSlot> promoSlots() {
        return _promoSlots;
    }

    public void setPromoSlots(final ArrayList<PromoSlot> promos) {
        // An identical instance, or a different list with equal contents, changes nothing.
        // Otherwise the old slot views are detached and a shallow copy is kept, so later edits to
        // the caller's list do not affect it. The new slots are added to the scroll view only by
        // placeViews.
        if (promos != _promoSlots) {
            if (!PPArrayUtils.arraysAreEqual(promos, _promoSlots)) {
                // Remove old first.
                if (_promoSlots != null) {
                    for (View promoSlot : _promoSlots) {
                        PPViewUtils.removeFromSuperView(promoSlot);
                    }
                }
                _promoSlots = promos != null ? (ArrayList<PromoSlot>)promos.clone() : null;
            }
        }
    }

    public Document documentForView(View cover) {
        return _controlsManager.documentForView(cover);
    }

    public void setDelegate(DocumentPickerDelegate aDelegate) {
        this._delegate = aDelegate;
    }

    private void setLabelTitles(ArrayList<String> aLabelTitles) {
        this._labelTitles = aLabelTitles;
    }

    private void setScrollView(ScrollView aScrollView) {
        this._scrollView = aScrollView;
    }

    private void setControlsManager(DocumentPickerSource aControlsManager) {
        this._controlsManager = aControlsManager;
    }

    private void setScrollDirection(PPDocumentPickerScrollDirections aScrollDirection) {
        this._scrollDirection = aScrollDirection;
    }

    private void setNoDocsView(View aNoDocsView) {
        this._noDocsView = aNoDocsView;
    }

    public void setBlankErrorMessage(String message) {
        _blankErrorMessage = message;
    }

    /**
     * Expects a Dictionary with the "document" and "location" keys written by currentPosition; a
     * missing location falls back to the origin. The location takes effect at the next
     * resetScrollPosition.
     */
    public void restorePosition(Object aPosition) {
        if (aPosition != null) {
            Dictionary dict = (Dictionary)aPosition;
            Document doc = (Document)dict.objectForKey("document");
            Point point = (Point)dict.objectForKey("location");
            if (point == null)
                point = new Point(0, 0);
            _storedLocation = point;
            setSelectedDocument(doc);
        }
    }

    public Dictionary currentPosition() {
        // Values come before their keys in the array, pairing the selected document with
        // "document" and the current offset with "location".
        return Dictionary.withObjectsAndKeys(new Object[]{_selectedDocument,"document",
                _scrollView.contentOffset(),"location"});
    }

    private void initControl() {
        // Edit mode skips theme access, the scroll view and observers, so the layout and callbacks
        // must not assume these exist there.
        if (isInEditMode()) {
            Application.initialiseInEditModeForView(this);
        } else {
            // Vertical layout defaults to the theme's phone flag unless Picker.VerticalLayout
            // overrides it.
            setScrollDirection(PPTheme.currentTheme().booleanForKey("Picker.VerticalLayout", PPTheme.currentTheme().isPhone()) ? PPDocumentPickerScrollDirections.Vertical : PPDocumentPickerScrollDirections.Horizontal);
            _fullSizeCovers = PPTheme.currentTheme().booleanForKey("Picker.ShowLargeCovers", true);

            lastLayoutSize.width = getWidth();
            lastLayoutSize.height = getHeight();

            // The position in this list is the state number used by statusForDocument: index 3 is
            // also the progress view's text, and index 7 is the fallback when no price is known.
            setLabelTitles(new ArrayList<String>(Arrays.asList(
                    PPStringUtils.getLocalizedString("pugpig_label_docpicker_new", "Free"),
                    PPStringUtils.getLocalizedString("pugpig_label_docpicker_updated", "Updated"),
                    PPStringUtils.getLocalizedString("pugpig_label_docpicker_authorising", "Authorising"),
                    PPStringUtils.getLocalizedString("pugpig_label_docpicker_downloading", "Downloading"),
                    PPStringUtils.getLocalizedString("pugpig_label_docpicker_processing", "Unpacking"),
                    PPStringUtils.getLocalizedString("pugpig_label_docpicker_downloaded", "Read"),
                    PPStringUtils.getLocalizedString("pugpig_label_docpicker_clearing", "Resetting"),
                    PPStringUtils.getLocalizedString("pugpig_label_docpicker_requiresauthorisation", "Buy")
            )));

            setScrollView(new ScrollView(getContext()));
            _scrollView.setId(R.id.documentPickerScrollView);
            // Scroll callbacks come back to this picker, where scrollViewDidScroll schedules a
            // render.
            _scrollView.setDelegate(this);
            ViewUtils.addSubview(this, _scrollView, new Rect(0, 0, -1, -1));

            _scrollView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            _scrollView.setHorizontalScrollBarEnabled(false);
            _scrollView.setVerticalScrollBarEnabled(false);
            setControlsManager((DocumentPickerSource) new DocumentPickerSource().init());
            _controlsManager.setDelegate(this);
            _controlsManager.setContext(getContext());

            // The handler is registered by its string name, so authChangeNotification must keep
            // that name to still receive auth change notifications.
            NotificationCenter.addObserver(this, "authChangeNotification", "KGAuthChangeNotification", null);
        }
    }

    private void authChangeNotification() {
        // Cancels any pending refresh before scheduling a new one after a delay of 0.2, so a burst
        // of auth notifications causes a single refresh.
        Dispatch.cancelPreviousPerformRequestsWithSelector(this,"refresh",null);
        Dispatch.performSelectorAfterDelay(this,"refresh",null,0.2F);
    }

    private void refresh() {
        // With documents present the source refreshes and renders them again; a null or empty list
        // redraws the no-documents view.
        int documentCount = documents()!=null ? documents().size() : 0;
        if (documentCount != 0) {
            _controlsManager.refreshDocuments();
            _controlsManager.renderDocuments();
        }
        else
            refreshNoDocuments();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Skipped in edit mode, where no scroll view exists.
        if (!isInEditMode()) {
            tempLayoutSize.width = getWidth();
            tempLayoutSize.height = getHeight();
            // Re-layout runs only on a real size change; the scroll view is laid out to fill the
            // picker before the content is measured.
            if (!lastLayoutSize.equals(tempLayoutSize)) {
                _scrollView.layout(0, 0, getWidth(), getHeight());
                layoutSubviews();
                lastLayoutSize.width = tempLayoutSize.width;
                lastLayoutSize.height = tempLayoutSize.height;
            }
        }
    }

    private void layoutSubviews() {
        // The picker is resized within its parent first, so later measurements use the new frame.
        resizeDocPicker();
        if (_noDocsView != null)
            refreshNoDocuments();
        else {
            // Run on the next loop cycle
            new android.os.Handler().post(new Runnable() {
                // Posted to run on a later pass of the main loop, after the new frame has been
                // applied, before the content is resized and the documents refreshed.
                public void run() {
                    resizeContent();
                    _controlsManager.refreshDocuments();
                }
            });
        }
    }

    private static int columns() {
        // Column count is an integer resource, so it can change with the device configuration.
        return PPTheme.integerResourceValue(R.integer.doc_picker_columns);
    }

    private void formatHeroView(View view) {
        PPTheme t = PPTheme.currentTheme();
        // Hero tile dimension: in horizontal mode the full picker height; in vertical mode the
        // full width, or one column's width. With width 1000, 3 columns and gutter 20, a column is
        // (1000 - 2*20)/3 = 320.
        float dim = (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal ?
                getHeight() :
                (_fullSizeCovers ?
                        getWidth() :
                        (((getWidth() - ((columns() - 1) * t.gridGutter())) / columns()))));

        formatView(view, dim, 1);
    }

    private void formatView(View view) {
        PPTheme t = PPTheme.currentTheme();
        int columns = columns();
        // Tile dimension across the scroll: the full extent with large covers, or one column's
        // share. With height 700, 2 columns and gutter 20, each tile is (700 - 20)/2 = 340.
        formatView(view, (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal ?
                (_fullSizeCovers ?
                        getHeight() :
                        (((getHeight() - ((columns - 1) * t.gridGutter())) / columns))) :
                (_fullSizeCovers ?
                        getWidth() :
                        (((getWidth() - ((columns - 1) * t.gridGutter())) / columns)))), 2);
    }

    private float formatView(View view, float dim, int type) {
        PPTheme t = PPTheme.currentTheme();
        // Subviews are found by integer tag: 1 cover container, 2 cover image, 3 name label, 7
        // status label, 9 progress view, 6 spinner and 8 description, as set up in
        // documentPickerSourceDidAddControlsForDocument.
        View coverOuter = view.findViewWithTag(1);
        ImageView cover = (ImageView) coverOuter.findViewWithTag(2);
        Label label = (Label) view.findViewWithTag(3);
        Label price = (Label) view.findViewWithTag(7);
        PPProgressView progView = (PPProgressView) view.findViewWithTag(9);
        PPProgressBar spinningWheel = (PPProgressBar) view.findViewWithTag(6);
        Label description = (Label) view.findViewWithTag(8);

        // Hide description for now.
        description.setVisibility(View.INVISIBLE);

        float dimOther = t.documentNameLabelHeight();
        // Covers keep a 3:4 width to height ratio. Horizontal with dim 400 and label height 40
        // gives a cover of 270 by 360; vertical with dim 300 gives 300 by 400 and a tile height of
        // 440.
        Size coverSize = new Size( _scrollDirection == PPDocumentPickerScrollDirections.Horizontal ?
                (dim - dimOther) * 0.75F :
                dim,
                _scrollDirection == PPDocumentPickerScrollDirections.Horizontal ?
                        dim - dimOther :
                        (dim * 1 / 0.75F));
        float height = (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal ? dim : coverSize.height + dimOther);

        // From here on dim holds the tile width, which equals the cover width.
        dim = coverSize.width;

        label.setFont(t.fontForKey("Picker.EditionLabel.Font",14F));
        int color = t.colorForKey("Picker.EditionLabel.TextColor");
        // When the configured text color equals 65793, a color contrasting with the picker
        // background is used instead.
        if (color == 65793)
            color = PPColorUtils.textColorForBackgroundColor(t.colorForKey("Picker.BackgroundColor"));
        label.setTextColor(color);

        ViewUtils.setViewFrame(view, new Rect(0, 0, dim, height));
        ViewUtils.setViewFrame(coverOuter, new Rect(0, 0, coverSize.width, coverSize.height));
        ViewUtils.setViewFrame(cover, new Rect(0,0,coverSize.width, coverSize.height));
        ViewUtils.setViewFrame(label, new Rect(0, coverSize.height, coverSize.width, dimOther));

        float wheelWidth = PPTheme.currentTheme().scaleToDisplayDensity(40F);
        // The spinner is a 40 density-scaled square centred on the cover.
        ViewUtils.setViewFrame(spinningWheel, new Rect(dim/2F - wheelWidth/2F,coverSize.height/2F - wheelWidth/2F,wheelWidth,wheelWidth));

        // The status text is set before formatPrice, which sizes the label from that text.
        price.setText(statusForDocument(_controlsManager.documentForView(view)));
        formatPrice(price, progView,coverSize.width,coverSize.height);

        // Type 1 selects the hero colors and any other type selects the edition colors.
        int priceBgColor = type == 1 ?
                t.colorForKey("Picker.HeroStatusLabel.BackgroundColor") :
                t.colorForKey("Picker.EditionStatusLabel.BackgroundColor");

        int priceTextColor = type == 1 ?
                t.colorForKey("Picker.HeroStatusLabel.TextColor") :
                t.colorForKey("Picker.EditionStatusLabel.TextColor");

        if (priceTextColor == 65793)
            priceTextColor = PPColorUtils.textColorForBackgroundColor(priceBgColor);

        price.setBackgroundColor(priceBgColor);
        price.setTextColor(priceTextColor);
        int margin = (int) t.scaleToDisplaySize(5F);
        price.setPadding(margin,margin,margin,margin);

        progView.setBackgroundColor(priceBgColor);
        progView.setTrackImage(PPColorUtils.highlightColorForColor(priceBgColor));
        progView.setTextColor(priceTextColor);

        // Frames set here are provisional: placeViews later reads this width and height as the
        // grid size and sets the final frame.
        view.measure(view.getWidth(),view.getHeight());
        PPViewUtils.setViewFrame(view, new Rect(view.getLeft(),(_scrollView.getHeight()-view.getHeight())*0.5F + view.getTop(),view.getWidth(),view.getHeight()));
        return (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal ? dim : height);
    }

    private void formatPrice(Label price, PPProgressView progressView, float coverWidth, float coverHeight) {
        float margin = PPTheme.currentTheme().scaleToDisplaySize(10F);
        // The two-character sample measures one line's height, so the status label never grows
        // past a single line.
        Size originalSize = PPStringUtils.stringSizeWithLabel("jP", price, new Size(Float.MAX_VALUE, Float.MAX_VALUE));
        Size size = PPStringUtils.stringSizeWithLabel(price.getText(), price, new Size(coverWidth-3F*margin, originalSize.height));
        // The label sits near the bottom-right corner of the cover. With cover width 270, margin
        // 10 and text 60 by 20, the frame is 80 wide at x 191 and 30 high, placed 45 above the
        // cover's bottom edge.
        Rect frame = new Rect(coverWidth-(size.width+margin*2F)+1F, coverHeight-(size.height+margin)*1.5F, size.width+margin*2F, size.height+margin);
        ViewUtils.setViewFrame(price, frame);
        // The progress view shares the status label's frame so the two overlay each other.
        ViewUtils.setViewFrame(progressView,frame);
    }

    private void resizeContent() {
        PPTheme t = PPTheme.currentTheme();
        // Accumulate the rect of all subviews
        Rect R = new Rect();
        // Unites the frames of every scroll view child: covers, promos and the hero.
        int count = _scrollView.numberOfSubviews();
        for (int i = 0; i < count; i++) {
            View v = _scrollView.subviewAtIndex(i);
            R = PPViewUtils.rectUnion(R, new Rect(v.getX(), v.getY(), v.getWidth(), v.getHeight()));
        }
        // Only the scroll axis grows: the union extent plus the outer gutter, never less than the
        // viewport. A union width of 1500 with gutter 20 in an 800 viewport gives 1520.
        if (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal) {
            _scrollView.setContentSize(new Size(
                    Math.max((R.size.width + t.outerGutter()), _scrollView.getWidth()),
                    _scrollView.getHeight()));
        } else {
            _scrollView.setContentSize(new Size(
                    _scrollView.getWidth(),
                    Math.max((R.size.height + t.outerGutter()), _scrollView.getHeight())));

        }
        // Rendering after the resize lets each view's visibility be recomputed against the new
        // content size.
        _controlsManager.renderDocuments();
    }

    private boolean shouldShowView(View view) {
        Rect bounds = new Rect(0, 0, getWidth(), getHeight());
        // Negative insets enlarge the picker bounds by twice its size around it, so tiles within
        // two screens of the view stay visible and farther ones are hidden.
        bounds = PPViewUtils.rectInset(bounds, bounds.size.width * -2.0F, bounds.size.height * -2.0F);
        // The tile frame is converted between the scroll view's coordinates and the picker's, so
        // the scroll offset is taken into account.
        Rect frame = PPViewUtils.convertRect(this,new Rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight()),_scrollView);
        return PPViewUtils.rectIntersectsRect(bounds, frame);
    }

    private void placeViews() {
        // Promo views are detached first; this pass adds back only the promos it places.
        if (promoSlots() != null) {
            for (View o : promoSlots()) {
                PPViewUtils.removeFromSuperView(o);
            }
        }

        PPTheme t = PPTheme.currentTheme();

        // Grid walk a and b coordinates, for covers and promos. There are separate collision
        // detection regions for covers and promos.
        FloatRef aCover = new FloatRef();
        // Grid cursors: a runs along the scroll axis and b across it. Tiles fill the cross axis
        // and then wrap to a new line, advancing a by the gutter plus the previous tile's flex
        // size.
        FloatRef bCover = new FloatRef();
        FloatRef aPromo;
        FloatRef bPromo;
        float maxFixtDim;
        float fixtDimPromo;
        float flexDimPromo;

        int coverItr = 0; // idx of the cover we're dealing with
        int promoItr = 0; // idx of the promo we're dealing with
        int promoRelItr = 0;
        float prevGridFlexDim = 0; // the grid flex dim of the last cover

        // Fresh regions per pass; covers avoid any area recorded in the promo region.
        setPromosRegion(new Region());
        setCoversRegion(new Region());

        if (documentViews() != null) {
            for (View view : documentViews()) {
                updateGridDimsWithView(view); // Updates grid flex & fixt dims based on current doc element

                // Handle hero slot, if specified
                if (heroPromo() != null) {
                    // The hero is laid out once, at the first cover, at the outer gutter with b 0.
                    // It goes into both regions, so covers move past it.
                    if (view == documentViews().get(0)) {
                        fixtDimPromo = fixtDimForPromo(heroPromo());
                        flexDimPromo = flexDimForPromo(heroPromo(), fixtDimPromo);
                        ViewUtils.setViewFrame(heroPromo(), realignedRectWithRect(new Rect(
                                t.outerGutter(),
                                0,
                                flexDimPromo,
                                fixtDimPromo)));
                        promosRegion().addRect(new Rect(heroPromo().getLeft(), heroPromo().getTop(), heroPromo().getWidth(), heroPromo().getHeight()));
                        coversRegion().addRect(new Rect(heroPromo().getLeft(), heroPromo().getTop(), heroPromo().getWidth(), heroPromo().getHeight()));
                    }
                }

                // Loops so that several promos whose spacing is already met can go in before the
                // same cover.
                boolean moreInserts = true; // cleared when nothing is inserted in an iteration
                while (moreInserts) {
                    moreInserts = false;

                    if ((promoSlots() != null) && (coverItr != 0)) { // no pins before the first cover
                        if (promoItr < promoSlots().size()) {
                            PromoSlot promo = promoSlots().get(promoItr);
                            // Spacing counts covers since the previous promo, or since the start
                            // for the first. Spacing 3 puts the first promo before the cover at
                            // index 3; a next spacing of 2 puts the second before index 5.
                            if (promo.spacing() <= (coverItr - promoRelItr)) {
                                moreInserts = true;
                                fixtDimPromo = fixtDimForPromo(promo);
                                flexDimPromo = flexDimForPromo(promo, fixtDimPromo);
                                // These are the same objects as the cover cursors, so placing a
                                // promo also moves the position where the next cover starts.
                                aPromo = aCover;
                                bPromo = bCover;
                                maxFixtDim = maxFixtDim();

                                // A promo that would overflow the cross axis wraps to a new line
                                // first.
                                if (bPromo.value + fixtDimPromo > maxFixtDim) {
                                    bPromo.value = 0;
                                    aPromo.value += t.gridGutter() + prevGridFlexDim;
                                }

                                Rect promoRect = findLocationForA(aPromo, bPromo, flexDimPromo, fixtDimPromo);
                                promosRegion().addRect(promoRect);
                                scrollView().addView(promo);
                                ViewUtils.setViewFrame(promo, promoRect);
                                promoRelItr = coverItr;
                                promoItr++;
                            }
                        }
                    }
                }

                maxFixtDim = maxFixtDim();
                // Wraps to the next line when this tile would pass the cross-axis extent. With
                // extent 700, tile 340, gutter 20: b 0 fits, b 360 fits (700), b 720 wraps.
                if (bCover.value + gridFixtDim() > maxFixtDim) {
                    bCover.value = 0;
                    aCover.value += t.gridGutter() + prevGridFlexDim;
                }

                Rect rect = findLocationForA(aCover,bCover,gridFlexDim(),gridFixtDim());
                coversRegion().addRect(rect);
                ViewUtils.setViewFrame(view, rect);

                // Advances across the line and remembers this tile's flex size for the next wrap.
                bCover.value += gridFixtDim() + t.gridGutter();
                prevGridFlexDim = gridFlexDim();

                coverItr++;
            }
        }

        // The regions and grid sizes are valid only during this pass; clearing them keeps stale
        // values out of later calls.
        setPromosRegion(null);
        setCoversRegion(null);
        setGridFixtDim(0F);
        setGridFlexDim(0F);
    }

    private void updateGridDimsWithView(View view) {
        // Horizontal mode maps width to the scroll axis and height to the cross axis; vertical
        // mode swaps them.
        if (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal) {
            setGridFlexDim(view.getWidth());
            setGridFixtDim(view.getHeight());
        } else {
            setGridFlexDim(view.getHeight());
            setGridFixtDim(view.getWidth());
        }
    }

    private Rect findLocationForA(FloatRef aVal, FloatRef bVal, float flexDim, float fixtDim) {
        Rect frame;
        PPTheme t = PPTheme.currentTheme();

        // Walks cover-sized steps through the grid until the frame clears every promo, changing
        // the caller's cursors as it goes.
        frame = realignedRectWithRect(new Rect(aVal.value, bVal.value, flexDim, fixtDim));
        while (promosRegion().intersectsWithRect(frame)) {
            bVal.value += gridFixtDim() + t.gridGutter();
            if (bVal.value + gridFixtDim() > maxFixtDim()) {
                bVal.value = 0;
                aVal.value += gridFlexDim() + t.gridGutter();
            }
            frame = realignedRectWithRect(new Rect(aVal.value, bVal.value, flexDim, fixtDim));
        }

        float margin = t.gridGutter();
        // At the start of a line, a is pulled back to just past the promos' far edge, then pushed
        // forward past the covers' far edge and to at least the outer gutter. Since the max comes
        // last, it never overlaps covers: covers ending at 500 with gutter 20 give at least 520.
        if (bVal.value == 0) {
            if (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal) {
                aVal.value = Math.min(aVal.value, promosRegion().getMaxX() + margin);
                aVal.value = Math.max(Math.max(aVal.value, coversRegion().getMaxX() + margin), t.outerGutter());
                frame.origin.x = aVal.value;
            } else {
                aVal.value = Math.min(aVal.value, promosRegion().getMaxY() + margin);
                aVal.value = Math.max(Math.max(aVal.value, coversRegion().getMaxY() + margin), t.outerGutter());
                frame.origin.y = aVal.value;
            }
        }
        return frame;
    }

    private float maxFixtDim() {
        // The scroll view's size across the scroll axis, which bounds every line.
        return (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal ? scrollView().getHeight() : scrollView().getWidth());
    }

    private int fixtDimForPromo(PromoSlot promo) {
        PPTheme t = PPTheme.currentTheme();
        float margin = t.gridGutter();

        int fixtDimLayout = (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal ? promo.layoutHeight() : promo.layoutWidth());
        // A layout size of 0 uses the full cross extent; n units take n tiles plus n-1 gutters.
        // Two units of 340 with gutter 20 give 700, capped to the scroll view's extent and
        // truncated to an int.
        float fixtDimPromo = (fixtDimLayout == 0 ? maxFixtDim() : fixtDimLayout * gridFixtDim() + (fixtDimLayout - 1) * margin);
        if (fixtDimPromo > maxFixtDim())
            fixtDimPromo = maxFixtDim();

        return (int)fixtDimPromo;
    }

    private int flexDimForPromo(PromoSlot promo, float fixtDimPromo) {
        PPTheme t = PPTheme.currentTheme();
        float margin = t.gridGutter();

        int flexDimLayout = (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal ? promo.layoutWidth() : promo.layoutHeight());
        // A layout size of 0 asks the promo for its length in proportion to the cross size; n
        // units take n tiles plus n-1 gutters along the scroll.
        float flexDimPromo = flexDimLayout == 0 ?
                (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal ?
                        promo.promoWidthForHeight(fixtDimPromo) : promo.promoHeightForWidth(fixtDimPromo)) :
                flexDimLayout * gridFlexDim() + (flexDimLayout - 1) * margin;

        return (int) flexDimPromo;
    }

    private Rect realignedRectWithRect(Rect aRect) {
        // The layout is worked out once in horizontal terms; vertical mode swaps x with y and
        // width with height.
        return scrollDirection() == PPDocumentPickerScrollDirections.Horizontal ? aRect : new Rect(aRect.origin.y,aRect.origin.x,aRect.size.height,aRect.size.width);
    }

    @Override
    public void documentPickerSourceDidAddControlsForDocument(DocumentPickerSource connector, Document item, View view) {
        // Remove the initial "no docs" view.
        if (_noDocsView != null) {
            ((ViewGroup) _noDocsView.getParent()).removeView(_noDocsView);
            setNoDocsView(null);
        }

        PPTheme t = PPTheme.currentTheme();

        // Observing state and download progress feeds observeValueForKeyPath;
        // documentPickerSourceDidRemoveDocument removes both observers.
        item.addObserver(this,"state",0,null);
        item.addObserver(this,"downloadProgress",0,null);

        // Add it to the content view
        _scrollView.addView(view);

        // Replace with custom progress view
        View activityIndicatorView = view.findViewWithTag(6);
        // The source's activity indicator is replaced by the custom progress bar, still found by
        // tag 6 in formatView.
        PPViewUtils.replaceViewWithParams(activityIndicatorView,new PPProgressBar(getContext()));

        // Hook up the tap handler
        ViewGroup cover = (ViewGroup) view.findViewWithTag(1);

        // The tap handler sits on the cover container, so coverTapped receives the container view.
        cover.setBackgroundColor(0);
        cover.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                coverTapped(v);
            }
        });

        if(coverLongClick!=null) {
            cover.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return coverLongClick(view);
                }
            });
        }

        ImageView coverImage = (ImageView) view.findViewWithTag(2);
        if (Build.VERSION.SDK_INT >= 21) {
            // Swap the cover image for one that shows a ripple on touch
            ViewGroup parent = (ViewGroup) coverImage.getParent();
            // The ripple image takes over tag 2, the layout params and the child index, so tag
            // lookups and drawing order stay as before; this is done only on API 21 and above.
            int index = parent.indexOfChild(coverImage);
            RippleImageView newCoverImage= new RippleImageView(getContext());
            newCoverImage.setTag(2);
            newCoverImage.setLayoutParams(coverImage.getLayoutParams());
            newCoverImage.setForegroundResource(R.drawable.ripple_image);
            parent.removeView(coverImage);
            parent.addView(newCoverImage,index);
            coverImage=newCoverImage;
        }

        coverImage.setBackgroundColor(0);

        Label label = (Label) view.findViewWithTag(3);
        label.setGravity(Gravity.START);
        label.setShadowLayer(0,0,0,0);
        // The cover is described for accessibility by the document's name label.
        coverImage.setContentDescription(label.getText());

        Font labelFont = t.fontForKey("Picker.EditionStatusLabel.Font");
        Label price = new Label(getContext());
        price.setFont(labelFont);
        price.setGravity(Gravity.CENTER);
        price.setTag(7);
        price.setMaxLines(1);
        price.setEllipsize(TextUtils.TruncateAt.END);
        ViewUtils.addSubview(cover, price,new Rect(0,0,100,100));
        // The tag 5 view is removed; tag 7 now holds the status label created above.
        PPViewUtils.removeFromSuperView(view.findViewWithTag(5));

        PPProgressView progressView = new PPProgressView(getContext());
        progressView.setTag(9);
        progressView.setFont(labelFont);
        // Progress text is the fourth status title; the view is shown only while the document's
        // state is 3.
        progressView.setText(_labelTitles.get(3));
        progressView.setGravity(Gravity.CENTER);
        ViewUtils.addSubview(cover, progressView, new Rect(0,0,100,100));
        progressView.setVisibility(View.GONE);

        Label description = t.labelWithName("Picker.Description", 12, t.colorForKey("Picker.BackgroundColor"));
        description.setMaxLines(0);
        description.setGravity(Gravity.START);
        description.setBackgroundColor(0);
        description.setTag(8);
        ((ViewGroup)view).addView(description);
        description.setText(item.description());
        // The description is added but hidden, and formatView later keeps it invisible.
        description.setVisibility(View.GONE);

        // Remove any default button
        Button darkButton = (Button) view.findViewWithTag(4);
        if (darkButton != null) {
            ((ViewGroup)darkButton.getParent()).removeView(darkButton);
        }

        // The delegate is told last, so it sees the final tag structure.
        if (_delegate != null)
            _delegate.documentPickerDidAddControlsForDocument(this, item, view);

    }

    @Override
    public void documentPickerSourceDidRefreshDocument(DocumentPickerSource connector, Document item, View view) {
        // The index decides the tile's role: 0 is the hero-sized tile and starts a new list, so a
        // refresh pass must begin at the first document and go in order.
        int index = _controlsManager.documents().indexOf(item);

        if (index==0) {
            formatHeroView(view);
            setDocumentViews(new ArrayList<View>(Collections.singletonList(view)));
        } else {
            formatView(view);
            documentViews().add(view);
        }

        // Tiles far outside the visible area are hidden, which keeps drawing cheap on long lists.
        view.setVisibility(shouldShowView(view) ? View.VISIBLE : View.GONE);

        // Refreshing the last document ends the pass; only then are all tile sizes known for
        // placeViews. A single document is both first and last.
        if (index == _controlsManager.documents().size() - 1) { // Then we're done standing up covers; locate them all.
            placeViews();
            resizeContent();
        }

        // Now we want to make sure we're in the same "place" we were last time someone
        // was looking at the doc picker -- i.e. restore state.
        if (item == _selectedDocument) {
            // Stashes the selected cover and shows the document's cover image in it, so
            // resetScrollPosition can restore the scroll position.
            _selectedCover = (ImageView) view.findViewWithTag(2);
            _selectedCover.setImageBitmap(_selectedDocument.coverImage());
        }

        if (_delegate!=null)
            _delegate.documentPickerDidRefreshDocument(this, item, view);

        // Scroll reset runs after placement and the delegate call, so the content size is final.
        if (index == _controlsManager.documents().size() - 1)
            resetScrollPosition();
    }

    private void resetScrollPosition() {
        // Acts only when a selected cover was stashed. The offset comes from the stored location
        // along the scroll axis, with the cross axis at 0, and is capped at content length minus
        // viewport: stored 2000, content 2500 and viewport 800 give 1700. The offset actually
        // applied is stored again.
        if (_selectedCover != null) {
            Rect bounds = PPViewUtils.bounds(_scrollView);
            bounds.origin.x = _scrollView.contentOffset().x;
            bounds.origin.y = _scrollView.contentOffset().y;
            Point centre = new Point(
                    _selectedCover.getLeft() + _selectedCover.getWidth()*0.5F,
                    _selectedCover.getTop() - _selectedCover.getHeight()*0.5F);

            if (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal) {
                centre.y = 0.0f;
                centre.x = _storedLocation.x;
                centre.x = Math.min(centre.x, _scrollView.contentSize().width - PPViewUtils.bounds(_scrollView).size.width);
            }
            else {
                centre.x = 0.0f;
                centre.y = _storedLocation.y;
                centre.y = Math.min(centre.y, _scrollView.contentSize().height - PPViewUtils.bounds(_scrollView).size.height);
            }

            _scrollView.setContentOffset(centre);
            _storedLocation = _scrollView.contentOffset();
        }
    }

    @Override
    public void documentPickerSourceWillRenderDocument(DocumentPickerSource connector, Document item, View view) {
        // Run as the source renders, so visibility follows scrolling.
        view.setVisibility(shouldShowView(view) ? View.VISIBLE : View.GONE);

        if (_delegate != null)
            _delegate.documentPickerWillRenderDocument(this, item, view, 0F);
    }

    @Override
    public void documentPickerSourceDidRemoveDocument(DocumentPickerSource connector, Document item, View view) {
        // Stop observing the removed document
        item.removeObserver(this,"state");
        item.removeObserver(this, "downloadProgress");

        View cover = view.findViewWithTag(1);
        // A tap listener is attached to the removed view's cover container again.
        cover.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                coverTapped(v);
            }
        });

        // The delegate can keep the view by returning false; by default it is removed.
        // removeViewInLayout removes it without requesting a new layout.
        boolean shouldRemove = true;
        if (_delegate != null)
            shouldRemove = _delegate.documentPickerDidRemoveDocument(this, item, view);

        if (shouldRemove)
            _scrollView.removeViewInLayout(view);
    }

    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        // The observed object is cast to Document before the key path is checked.
        Document document = (Document) object;

        // A state change redraws the status text and frame from the cover container's current
        // size, and shows the progress view only in state 3.
        if (keyPath.equals("state")) {
            View view = controlsManagerViewForDocument(document);
            if (view != null) {
                Size size = new Size(view.findViewWithTag(1).getWidth(),view.findViewWithTag(1).getHeight());

                Label label = (Label) view.findViewWithTag(7);
                PPProgressView progView = (PPProgressView) view.findViewWithTag(9);

                label.setText(statusForDocument(document));
                formatPrice(label,progView,size.width,size.height);
                progView.setVisibility(document.state() == 3 ? View.VISIBLE : View.GONE);
            }
        } else if (keyPath.equals("downloadProgress")) {
            Document theDocument = (Document) object;
            refreshProgressForDocument(theDocument);
        } else {
            // Any other observed key path triggers a full refresh.
            refresh();
        }
    }

    private void refreshProgressForDocument(Document aDocument) {
        View view = controlsManagerViewForDocument(aDocument);
        // Documents with no view yet, and views without a progress view, are ignored.
        if (view != null) {
            PPProgressView progView = (PPProgressView) view.findViewWithTag(9);

            if (progView != null) {
                progView.setVisibility(aDocument.state() == 3 ? View.VISIBLE : View.GONE);
                progView.setProgress(aDocument.downloadProgress());
            }
        }
    }

    private View controlsManagerViewForDocument(Document item) {
        ArrayList<View> views = _controlsManager.views();
        ArrayList<Document> items = _controlsManager.documents();

        // Views and documents are parallel lists matched by position, with documents compared by
        // reference.
        if (views != null) {
            for (int i = 0; i < items.size(); i++) {
                if (item == items.get(i))
                    return views.get(i);
            }
        }

        return null;
    }

    private String statusForDocument(Document doc) {
        String status = null;
        int state = doc.state();

        // Priority: draft (state 0 or 5), then, for state 0 documents that need authorisation:
        // purchased, preview, log in when a single purchase is not possible, and otherwise the
        // store price.
        if (doc.isDraft() && (doc.state() == 0 || doc.state() == 5))
            status = PPStringUtils.getLocalizedString("pugpig_label_docpicker_isdraft", "Draft");
        else if (doc.state() == 0 && doc.requiresAuthorisation()) {
            if (doc.isPurchased())
                status = PPStringUtils.getLocalizedString("pugpig_label_docpicker_isauthorised", "Download");
            else if (PPDocumentUtils.hasPreview(doc))
                status = PPStringUtils.getLocalizedString("pugpig_label_docpicker_preview", "Preview");
            else if (!PPPurchasesManager.sharedManager().canBuySingleDocument(doc)
                    && PPPurchasesManager.sharedManager().canLogin())
                status = PPStringUtils.getLocalizedString("pugpig_label_docpicker_login", "Log In");
            else {
                // With the price path chosen, state 7 makes an empty price fall back to the eighth
                // title, whose default text is "Buy".
                state = 7;
                status = PPPurchasesManager.sharedManager().priceStringForDocument(doc);
            }
        }

        // A null or blank status uses the title at the state index: a non-draft document in state
        // 2 shows the third title.
        if (status == null || status.trim().equals(""))
            status = _labelTitles.get(state);

        return status;
    }

    @Override
    public void scrollViewWillBeginDragging(ScrollView scrollView) {
        // Do nothing
    }

    @Override
    public void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerate) {
        // Do nothing
    }

    @Override
    public void scrollViewWillBeginDecelerating(ScrollView scrollView) {
        // Do nothing
    }

    @Override
    public void scrollViewDidEndDecelerating(ScrollView scrollView) {
        // Do nothing
    }

    @Override
    public void scrollViewDidScroll(ScrollView scrollView) {
        // Rendering is deferred with a zero delay rather than run inside the scroll callback.
        Dispatch.performSelectorAfterDelay(_controlsManager,"renderDocuments",null,0);
    }

    private void coverTapped(Object sender) {
        // The sender is the tapped cover container; the document is looked up from it.
        Document clickedDoc = _controlsManager.documentForView((View)sender);
        setSelectedDocument(clickedDoc);

        // Stash for later
        _selectedCover = (ImageView)((View)sender).findViewWithTag(2);
        // Fires control event 2 to every target registered through addActionForControlEvents,
        // after the selection is updated.
        sendActionsForControlEvents(2);
    }

    private boolean coverLongClick(Object sender) {
        // Returning true consumes the long click, so Android does not also deliver a click.
        coverLongClick.run(_controlsManager.documentForView((View)sender));
        return true;
    }

    private void refreshNoDocuments() {
        PPTheme t = PPTheme.currentTheme();

        // Clear the existing "no docs" view
        if (_noDocsView != null) {
            ((ViewGroup)_noDocsView.getParent()).removeView(_noDocsView);
            setNoDocsView(null);
        }

        // A null list means documents are still loading: a 40 density-scaled spinner is centred in
        // the picker.
        if (documents() == null) { // show progress view
            PPProgressBar progView = new PPProgressBar(getContext());
            progView.setId(R.id.documentPickerNoDocsProgress);
            Rect barRect = new Rect();
            barRect.size = new Size(
                    PPTheme.currentTheme().scaleToDisplayDensity(40F),
                    PPTheme.currentTheme().scaleToDisplayDensity(40F));
            barRect.origin.x = (getWidth() - barRect.size.width)/2F;
            barRect.origin.y = (getHeight() - barRect.size.height)/2F;
            ViewUtils.addSubview(this, progView, barRect, 45);
            setNoDocsView(progView);
        }

        // A non-empty list with a blank message, or any non-null list with a null or empty
        // message, shows nothing.
        if ((documents() != null) && (_blankErrorMessage != null) && (_blankErrorMessage.length() > 0)) { // If so told, and if the document list is empty, show the "no docs" message.
            Rect bounds = new Rect(0,0,getWidth(),getHeight());
            float heroSpace = 0F;

            // The message box moves right past the hero promo, but only if some width remains.
            // Width 1000, hero 300 and gutter 20 leave 680 of bounds, a text width of 544, and a
            // box x of (680 - box width)/2 + 320.
            if (_heroPromo != null)
                heroSpace = _heroPromo.getWidth() + t.gridGutter();

            if (heroSpace < bounds.size.width)
                bounds.size.width -= heroSpace;

            float h = bounds.size.height;
            float w = (bounds.size.width * 0.8F); // leave a margin at the sides
            int fillColor = android.graphics.Color.argb(63, 0, 0, 0);
            Font noDocsFont = t.fontForKey("Picker.NoDocumentsMessage.Font", 22);
            String noDocsMessage = _blankErrorMessage;

            // Padding grows with the height but is never below 14: a height of 600 gives 19.2.
            float margin = Math.max(h*0.032F,14F);
            Size noDocsSize = new Size(w,h);

            noDocsSize = StringUtils.stringSizeWithFont(noDocsMessage, noDocsFont, noDocsSize);

            Rect bgRect = new Rect();
            bgRect.size.width = (noDocsSize.width + (2 * margin));
            bgRect.size.height = (noDocsSize.height + (2 * margin));
            bgRect.origin.x = ((bounds.size.width - bgRect.size.width)/2F) + heroSpace;
            bgRect.origin.y = ((bounds.size.height - bgRect.size.height)/2F);

            RelativeLayout bgView = new RelativeLayout(this.getContext());
            bgView.setId(R.id.documentPickerErrorBackground);
            ViewUtils.setViewFrame(bgView,bgRect);
            ViewUtils.addSubview(this, bgView, bgRect, 45);
            bgView.setBackgroundColor(fillColor);
            bgView.setGravity(Gravity.CENTER);
            ViewUtils.setCornerRadius(bgView,margin/2F);

            Label errorLabel = new Label(getContext());
            ViewUtils.setViewFrame(errorLabel,new Rect(margin,margin,noDocsSize.width,noDocsSize.height));
            bgView.addView(errorLabel);
            errorLabel.setText(noDocsMessage);
            errorLabel.setBackgroundColor(0);
            errorLabel.setTextColor(-1);
            errorLabel.setGravity(Gravity.CENTER);
            errorLabel.setEllipsize(TextUtils.TruncateAt.END);
            errorLabel.setMaxLines(0);
            errorLabel.setFont(noDocsFont);
            setNoDocsView(bgView);
        }

        // Content size is recomputed so the scroll view fits whatever remains.
        resizeContent();
    }

    private void resizeDocPicker() {
        float h, w, hj;
        View theParent;

        // The parent must be a laid-out View, since its size decides this picker's frame.
        theParent = (View) getParent();
        w = theParent.getWidth();
        h = theParent.getHeight();

        if (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal) {
            float ratio;
            // Horizontal mode insets the top and bottom by 5% in landscape and 10% in portrait,
            // capping height at width divided by 0.75. A 1024 by 768 parent gives y 38.4 and
            // height 691.2.
            if (w > h)
                ratio = 0.05F;
            else
                ratio = 0.1F;

            hj = h - (2.0F * (h * ratio));
            if (hj > (w / 0.75f))
                hj = (w / 0.75f);
            PPViewUtils.setViewFrame(this,new Rect(0,h*ratio,w,hj));
        } else {
            // Vertical mode keeps 5% side margins and passes -1 as the height.
            float ratio = 0.05F;
            PPViewUtils.setViewFrame(this,new Rect(w * ratio,0,w - (2.0F * (w * ratio)),-1));
        }
    }

    private ArrayList<View> documentViews() {
        return _documentViews;
    }

    private void setDocumentViews(ArrayList<View> aDocumentViews) {
        this._documentViews = aDocumentViews;
    }

    private Region promosRegion() {
        return _promosRegion;
    }

    private void setPromosRegion(Region aPromosRegion) {
        this._promosRegion = aPromosRegion;
    }

    private Region coversRegion() {
        return _coversRegion;
    }

    private void setCoversRegion(Region aCoversRegion) {
        this._coversRegion = aCoversRegion;
    }

    private ScrollView scrollView() {
        return _scrollView;
    }

    private float gridFixtDim() {
        return _gridFixtDim;
    }

    private void setGridFixtDim(float aGridFixtDim) {
        this._gridFixtDim = aGridFixtDim;
    }

    private float gridFlexDim() {
        return _gridFlexDim;
    }

    private void setGridFlexDim(float aGridFlexDim) {
        this._gridFlexDim = aGridFlexDim;
    }

    private PPDocumentPickerScrollDirections scrollDirection() {
        return _scrollDirection;
    }

    /*
     * Event delegation, adapted from Control class
     */

    public void addActionForControlEvents(Object target, String action, int events) {
        // Targets registered here receive event 2 when a cover is tapped.
        em.addActionForControlEvents(target, action, events);
    }

    public void removeActionForControlEvents(Object target, String action, int events) {
        em.removeActionForControlEvents(target, action, events);
    }

    public void sendActionsForControlEvents(int events) {
        em.sendActionsForControlEvents(events,this);
    }

    public void sendActionsForControlEvent(int events, Object owner) {
        // Unlike sendActionsForControlEvents, this passes a caller-chosen owner instead of the
        // picker.
        em.sendActionsForControlEvents(events,owner);
    }

    public void destroy() {
        // Empties the source's list and removes its reachability and auth observers before the
        // picker's own auth observer.
        if (_controlsManager != null) {
            _controlsManager.setDocuments(null);
            NetworkReachability.removeObserver(_controlsManager);
            NotificationCenter.removeObserver(_controlsManager, "KGAuthChangeNotification", null);
        }
        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
        // Detaches the hero and slot views from their parents and drops the references.
        setHeroPromo(null);
        setPromoSlots(null);
        if (_selectedDocument != null)
            setSelectedDocument(null);
    }

    public void setCoverLongClick(RunnableWith<Document> coverLongClick) {
        this.coverLongClick = coverLongClick;
    }

    /**
     * Mutable float box, because Java passes primitives by value; it lets findLocationForA advance
     * the caller's grid cursors.
     */
    private static class FloatRef {
        public float value = 0;
    }
}
