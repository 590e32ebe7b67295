/*
 * Shows one document's details and actions: issue name, subtitle or date, the current page's title
 * and summary, download size, and a row of buttons with a download progress bar. Setting a
 * document registers observers for its state, download progress and data source. Their changes,
 * auth notifications and size changes schedule updateDescriptions. That method fills the labels
 * from the page data source or the document, then runs refreshItems, which places the labels and
 * calls refreshButtons to pick and lay out the visible buttons. Button titles come from a list
 * indexed by the document's integer state.
 */
package com.altero.pugpig.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.URLUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * A RelativeLayout whose children are placed by explicit frames computed in refreshItems and
 * refreshButtons, not by layout rules. It also acts as a Control, passing target/action
 * registrations to its EventManager.
 */
public class PPDocumentActionsView extends RelativeLayout implements Control {

    // Properties
    private DocumentExtendedDataSource _dataSource;

    /**
     * Observed for "state", "downloadProgress" and "dataSource" while set; destroy must run before
     * the view is dropped so those registrations are removed.
     */
    private Document _currentDocument;

    /**
     * Index into the data source's pages; setCurrentPageNumber keeps it at zero or above, and
     * updateDescriptions resets it to 0 when there is no data source.
     */
    int _currentPageNumber;

    /**
     * Fraction of the view height reserved above the text; refreshItems turns it into minTop, e.g.
     * height 1000 and 0.5 give 500 plus the scaled 24 gap.
     */
    private float _bottom;

    /**
     * Titles indexed by document state, built by setupPrimaryActionButtonTitles;
     * buttonTitleForState reads it directly, so each state passed in must be below its size of
     * eight.
     */
    private ArrayList _buttonTitles;

    /**
     * Shares the primary action button's frame and is added after it, so while visible it draws
     * over that button.
     */
    private PPProgressView _downloadProgress;

    private Button _primaryActionButton;

    Button _subscribeButton;

    Button _loginButton;

    private Button _previewButton;

    Button _archiveButton;

    Button _cancelButton;

    // Visible components
    Label _titleLabel;

    Label _summaryLabel;

    Label _issueLabel;

    Label _dateLabel;

    private Label _downloadSizeLabel;

    private ImageView _logo;

    // Init
    public PPDocumentActionsView(Context context) {
        super(context);
        initControl();
    }

    public PPDocumentActionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    public PPDocumentActionsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }

    /**
     * Returns the document without checking it, so callers may get null before setCurrentDocument
     * is first called.
     */
    private Document currentDocument() {
        return _currentDocument;
    }

    /**
     * The identity check makes re-setting the same document a no-op, so observers are never
     * registered twice. A new document drops the cached preview flag, moves the three observers
     * from the old document to the new one, refreshes the primary title, and fills the issue, date
     * and size labels. The page-level text waits for the deferred updateDescriptions.
     */
    public void setCurrentDocument(Document currentDocument) {
        if (currentDocument != _currentDocument) {
            // The preview answer belongs to the previous document; clearing it makes
            // currentDocumentHasPreview ask PPDocumentUtils again.
            _currentDocumentHasPreview = null;

            if (_currentDocument != null) {
                _currentDocument.removeObserver(this, "state");
                _currentDocument.removeObserver(this, "downloadProgress");

                _currentDocument.removeObserver(this, "dataSource");
            }

            _currentDocument = currentDocument;

            // The key strings must match the cases in observeValueForKeyPath and the removals in
            // destroy, or updates go unhandled or registrations leak.
            _currentDocument.addObserver(this, "state", 0,
                    null);
            _currentDocument.addObserver(this, "downloadProgress", 0,
                    null);

            _currentDocument.addObserver(this, "dataSource", 0,
                    null);

            refreshButton(primaryActionButton(), _currentDocument);
            _issueLabel.setText(currentDocument.name());

            // A subtitle category on the document takes priority over the issue date in the date
            // label.
            String subtitle =
                    _currentDocument.categoryWithScheme("http://schema.pugpig.com/subtitle");
            if (subtitle != null) {
                _dateLabel.setText(subtitle);
            } else {
                // Formats as day number, full month name and four-digit year in UK English, so the
                // label does not follow the device locale.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("d MMMM yyyy", Locale.UK);
                _dateLabel.setText(dateFormatter.format(currentDocument.issueDate()));
            }

            // The size string is shown as given; updateDescriptions later hides this label
            // whenever a page data source is attached.
            String size = _currentDocument.categoryWithScheme("http://schema.pugpig.com/download_size");


            _downloadSizeLabel.setText(size);

            updateDescriptionsAsync();
        }
    }

    /**
     * The comparison uses the raw value, so a negative number when the page is not 0 still clamps
     * to 0 and schedules a refresh.
     */
    public void setCurrentPageNumber(int currentPageNumber) {
        if (currentPageNumber != _currentPageNumber) {
            _currentPageNumber =
                    (currentPageNumber < 0)
                            ? 0
                            : currentPageNumber;
            updateDescriptionsAsync();
        }
    }

    private void setBottom(float bottom) {
        _bottom = bottom;
    }

    /**
     * Despite the parameter name, the value is stored as the height fraction used for minTop; it
     * takes effect on the next refreshItems.
     */
    public void setReservedThumbnailAreaWithTop(float bottom) {
        setBottom(bottom);

    }

    private void setButtonTitles(ArrayList buttonTitles) {
        _buttonTitles = buttonTitles;
    }

    private void setPrimaryActionButton(Button primaryActionButton) {
        _primaryActionButton = primaryActionButton;
    }

    private void setSubscribeButton(Button subscribeButton) {
        _subscribeButton = subscribeButton;
    }

    private void setPreviewButton(Button previewButton) {
        _previewButton = previewButton;
    }

    private void setArchiveButton(Button archiveButton) {
        _archiveButton = archiveButton;
    }

    private void setDownloadProgress(PPProgressView downloadProgress) {
        _downloadProgress = downloadProgress;
    }

    private void setIssueLabel(Label issueLabel) {
        _issueLabel = issueLabel;
    }

    private void setDateLabel(Label dateLabel) {
        _dateLabel = dateLabel;
    }

    private void setTitleLabel(Label titleLabel) {
        _titleLabel = titleLabel;
    }

    private void setSummaryLabel(Label summaryLabel) {
        _summaryLabel = summaryLabel;
    }

    private void setLogo(ImageView logo) {
        _logo = logo;
    }

    /**
     * List order is the state-to-title mapping that buttonTitleForState and the progress view's
     * index 3 rely on. Reordering or inserting entries changes which title each state shows. Each
     * entry is looked up in localized strings with the English text as the fallback.
     */
    private void setupPrimaryActionButtonTitles() {
        final String BUTTON_TITLE_NEW =
                PPStringUtils.getLocalizedString("pugpig_button_docview_new", "Download");
        final String BUTTON_TITLE_UPDATED =
                PPStringUtils.getLocalizedString("pugpig_button_docview_updated", "Update");
        final String BUTTON_TITLE_AUTHORIZING =
                PPStringUtils.getLocalizedString("pugpig_button_docview_authorising", "Authorising");
        final String BUTTON_TITLE_DOWNLOADING =
                PPStringUtils.getLocalizedString("pugpig_button_docview_downloading", "Downloading");
        final String BUTTON_TITLE_PROCESSING =
                PPStringUtils.getLocalizedString("pugpig_button_docview_processing", "Processing");
        final String BUTTON_TITLE_DOWNLOADED =
                PPStringUtils.getLocalizedString("pugpig_button_docview_downloaded", " ");
        final String BUTTON_TITLE_CLEARING =
                PPStringUtils.getLocalizedString("pugpig_button_docview_clearing", "Resetting");
        final String BUTTON_TITLE_REQUIRESAUTHORIZATION =
                PPStringUtils.getLocalizedString("pugpig_button_docview_requiresauthorisation", "Buy");

        ArrayList buttonTitles = new ArrayList<>(Arrays.asList(
                BUTTON_TITLE_NEW, BUTTON_TITLE_UPDATED,
                BUTTON_TITLE_AUTHORIZING, BUTTON_TITLE_DOWNLOADING,
                BUTTON_TITLE_PROCESSING,  BUTTON_TITLE_DOWNLOADED,
                BUTTON_TITLE_CLEARING,
                BUTTON_TITLE_REQUIRESAUTHORIZATION
                ));
        setButtonTitles(buttonTitles);
    }

    /**
     * The one-argument form exists so subclasses or callers can supply another label background;
     * this form takes the theme's document background.
     */
    void initControl() {
        final int backgroundColor =
                PPTheme.currentTheme().colorForKey("Document.BackgroundColor");
        initControl(backgroundColor);
    }

    /**
     * Builds every label from the theme, adds the labels and buttons as children, and registers
     * for auth notifications via setupButtons. It runs from every constructor, so each instance
     * owns one auth registration that destroy removes.
     */
    void initControl(int bgColor) {
        // In a layout editor preview the application is not running, so it is initialised for this
        // view before the theme is read.
        if (isInEditMode()) {
            Application.initialiseInEditModeForView(this);
        }

        final PPTheme theme = PPTheme.currentTheme();

        setIssueLabel(theme.labelWithName("Document.TitleLabel", 18, bgColor));
        setDateLabel(theme.labelWithName("Document.DateLabel", 14, bgColor));
        setTitleLabel(theme.labelWithName("Document.PageTitleLabel", 14, bgColor));
        setSummaryLabel(theme.labelWithName("Document.DescriptionLabel", 14, bgColor));
        setDownloadSizeLabel(theme.labelWithName("Document.DownloadSizeLabel", 13, bgColor));

        _titleLabel.setGravity(Gravity.CENTER);
        _summaryLabel.setMaxLines(4);
        _summaryLabel.setGravity(Gravity.CENTER);
        _downloadSizeLabel.setGravity(Gravity.CENTER);

        setLogo(new ImageView(getContext()));
        logo().setImageResource(R.drawable.logo);

        addView(_issueLabel);
        addView(_dateLabel);
        addView(_titleLabel);
        addView(_summaryLabel);
        addView(_downloadSizeLabel);

        setupButtons();

        // Records the size at construction so onLayout only runs layoutSubviews when the measured
        // size first differs from it.
        lastLayoutSize = new Size(getWidth(), getHeight());
    }

    /**
     * Defers the update by 0.1 through PPDispatchUtils, so several triggers in quick succession
     * each schedule a call. The method is named by string, so renaming updateDescriptions needs
     * this string changed too.
     */
    public void updateDescriptionsAsync()  {
        PPDispatchUtils.performNewSelectorAfterDelay(this, "updateDescriptions", null, 0.1f);
    }

    /**
     * With a data source, the page title and summary come from it only when the page index is
     * within numberOfPages; otherwise the old text stays. Without one, the page resets to 0 and
     * the summary shows the document's description. refreshItems then runs at once on the same
     * pass.
     */
    void updateDescriptions() {
        if (dataSource() != null) {
            if (_currentPageNumber >= 0 && _currentPageNumber < dataSource().numberOfPages()) {
                _titleLabel.setText(dataSource().titleForPageNumber(_currentPageNumber));
                _summaryLabel.setText(dataSource().summaryForPageNumber(_currentPageNumber));
            }

            // Page-level text replaces the download size, so the size label only shows for the
            // document-level description.
            _downloadSizeLabel.setVisibility(GONE);
        } else {
            _currentPageNumber = 0;
            _titleLabel.setText("");
            _summaryLabel.setText((_currentDocument == null) ? "" : _currentDocument.description());

            _downloadSizeLabel.setVisibility(VISIBLE);
        }

        refreshItems();
    }

    /**
     * Compared against tempLayoutSize in onLayout; it is reused rather than replaced so layout
     * passes do not allocate.
     */
    private Size lastLayoutSize = new Size(0, 0);
    private final Size tempLayoutSize = new Size(0, 0);
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        tempLayoutSize.width = getWidth();
        tempLayoutSize.height = getHeight();

        // Layout passes happen often; only a real size change (such as rotation) recomputes
        // frames, which otherwise would schedule two deferred refreshes on each pass.
        if (!lastLayoutSize.equals(tempLayoutSize)) {
            layoutSubviews();

            lastLayoutSize.width = tempLayoutSize.width;
            lastLayoutSize.height = tempLayoutSize.height;
        }
    }

    private void layoutSubviews() {
        updateDescriptionsAsync();
        refreshItemsAsync();
    }

    /**
     * Called for the three keys registered in setCurrentDocument. State and data source changes
     * only schedule a refresh, while progress is copied at once so the bar tracks downloads
     * without waiting for the delay. Other keys are ignored.
     */
    public void observeValueForKeyPath(String keyPath, Object object,
            Dictionary change, Object context) {
        switch (keyPath) {
            case "state":
                updateDescriptionsAsync();
                break;
            case "downloadProgress":
                downloadProgress().setProgress(_currentDocument.downloadProgress());
                break;
            case "dataSource":
                updateDescriptionsAsync();
                break;
        }
    }

    /**
     * Same deferral as updateDescriptionsAsync; "refreshItems" must match the method name.
     */
    private void refreshItemsAsync() {
        PPDispatchUtils.performNewSelectorAfterDelay(this, "refreshItems", null, 0.1f);
    }

    /**
     * Stacks the labels from the top: issue, date, optional page title, then summary. The download
     * size label is pinned just above the button row, and refreshButtons runs last. Positions
     * depend on the current width and height, so it must run after the view has been sized.
     */
    void refreshItems() {
        final PPTheme theme = PPTheme.currentTheme();

        // Assemble the bounds
        float limit = theme.scaleToDisplayDensity(191f - 2);
        // Lower bound for the text block below the reserved area, e.g. height 1000 with _bottom
        // 0.5 gives 500 plus the scaled 24.
        float minTop =
                getHeight() * _bottom + theme.scaleToDisplayDensity(24f);

        float labelWidth = getWidth()- theme.outerGutter() * 2;

        // One line of the issue font, measured on the sample "Tj", plus 10% becomes the height
        // bound for measuring every single-line label below.
        float minHeight = 1.1F * PPStringUtils.stringSizeWithLabel("Tj", _issueLabel,
                new Size(labelWidth, 1000)).height;

        Size issueLabelTextSize = PPStringUtils.stringSizeWithLabel(_issueLabel.getText(), _issueLabel,
                new Size(labelWidth, minHeight));
        Size dateLabelTextSize = PPStringUtils.stringSizeWithLabel(_dateLabel.getText(), _dateLabel,
                new Size(labelWidth, minHeight));
        Size titleLabelTextSize = PPStringUtils.stringSizeWithLabel(_titleLabel.getText(), _titleLabel,
                new Size(labelWidth, minHeight));
        Size downloadSizeLabelTextSize = PPStringUtils.stringSizeWithLabel(_downloadSizeLabel.getText(), _downloadSizeLabel,
                new Size(labelWidth, minHeight));

        float gap = theme.actionsViewSpacing();

        float y = (float)getHeight() - theme.upperGutter();

        // Fit logo in to the gap size
        final Rect logoFrame = new Rect();

        // The logo frame has zero size, so top starts at the toolbar height plus the scaled 8 plus
        // one gap.
        logoFrame.size.width = 0;
        logoFrame.size.height = 0;

        float maxHeight = y;
        if (logoFrame.size.height > maxHeight) {
            logoFrame.size.width = logoFrame.size.width * maxHeight / logoFrame.size.height;
            logoFrame.size.height = maxHeight;
        }

        logoFrame.origin.x = theme.outerGutter();
        logoFrame.origin.y = theme.toolbarHeight() + theme.scaleToDisplayDensity(8f);

        float top = logoFrame.origin.y + logoFrame.size.height + gap;
        // When the issue and date labels would pass limit, the block restarts at minTop plus three
        // gaps, below the reserved area.
        if ((top + dateLabelTextSize.height + issueLabelTextSize.height) > limit) {
            top = minTop + 3.0f * gap;
        }

        float left =   theme.outerGutter();

        ViewUtils.setViewFrame(_issueLabel, new Rect(left, top, issueLabelTextSize.width, issueLabelTextSize.height));

        // Each next label starts at the bottom of the one above, read back from the child view
        // after its frame is set.
        top = (float)_issueLabel.getTop() + (float)_issueLabel.getHeight();
        left =   theme.outerGutter();

        ViewUtils.setViewFrame(_dateLabel, new Rect(left, top, dateLabelTextSize.width, dateLabelTextSize.height));

        top = _dateLabel.getTop() + _dateLabel.getHeight();

        float titleWidth = titleLabelTextSize.width;
        left = 0.5f * (float)getWidth() - 0.5f * titleWidth;

        // Keeps the page title below the reserved area: two gaps under minTop in landscape, four
        // in portrait.
        if (top < minTop) {
            top = minTop + (getWidth() > getHeight() ? 2 : 4) * gap;
        }

        top -= theme.documentButtonsSpace();

        // An empty page title gets no new frame and adds no height, so the summary moves up into
        // its place.
        if (_titleLabel.getText() != null && !_titleLabel.getText().equals("")) {
            ViewUtils.setViewFrame(_titleLabel, new Rect(left, top, titleWidth, titleLabelTextSize.height));
            top += _titleLabel.getHeight();
        }

        // Set the max lines based on device type, orientation and download size label
        int lines;
        // Summary line count per case: tablet landscape 2 when the size label has text height,
        // else 3. Tablet portrait 6. Phone landscape 1. Phone portrait 3 when the size label has
        // text height, else 4.
        if (theme.isTablet()) {
            if (getWidth() > getHeight()) {
                lines = (downloadSizeLabelTextSize.height > 0) ? 2 : 3;
            } else {
                lines = 6;
            }
        } else {
            if (getWidth() > getHeight()) {
                lines = 1;
            } else {
                lines = (downloadSizeLabelTextSize.height > 0) ? 3 : 4;
            }
        }

        _summaryLabel.setMaxLines(lines);

        // Summary should fill most the screen width
        float width = getWidth() * 0.7f;
        Size summaryTextSize = PPStringUtils.stringSizeWithLabel(_summaryLabel.getText(),
                _summaryLabel, new Size(width, Integer.MAX_VALUE));
        top += theme.scaleToDisplaySize((getWidth() > getHeight()) ? 5 : 10);
        left = 0.5f * (float)getWidth() - 0.5f * width;
        ViewUtils.setViewFrame(_summaryLabel, new Rect(left, top, width, summaryTextSize.height));

        width = downloadSizeLabelTextSize.width;
        left = 0.5f * (float)getWidth() - 0.5f * width;
        // Anchors the size label one and a half of its own line heights above the button row,
        // independent of the text stacked above.
        float top2 = getHeight() - theme.buttonHeight() - theme.documentButtonsSpace() - 1.5F * downloadSizeLabelTextSize.height;
        ViewUtils.setViewFrame(_downloadSizeLabel, new Rect(left, top2, width,
                downloadSizeLabelTextSize.height));

        refreshButtons();
    }

    /**
     * Cached preview lookup for the current document; null means not asked yet, and
     * setCurrentDocument resets it.
     */
    private Boolean _currentDocumentHasPreview = null;

    private boolean currentDocumentHasPreview() {
        if (_currentDocumentHasPreview == null) {
            _currentDocumentHasPreview =
                    PPDocumentUtils.hasPreview(_currentDocument);
        }

        return _currentDocumentHasPreview;
    }

    /**
     * Decides each button's visibility from the document state, purchase and authorisation flags
     * and the purchases manager. It then orders the visible buttons and spaces them in one row
     * centred along the bottom. With no document, only buttons that default to hidden stay hidden.
     */
    private void refreshButtons() {
        boolean currentDocumentAvailable = (_currentDocument != null);

        boolean showPreviewButton = false;
        boolean showPrimaryActionButton = currentDocumentAvailable;
        boolean showProgressButton = false;
        boolean showDownloadButton = false;
        boolean showSubscribeButton = false;
        boolean showLoginButton = false;
        boolean isDownloaded = false;

        if (_currentDocument != null) {
            // States 5 and 1 count as downloaded here; they drive the archive button and the
            // hiding of synopsis details.
            isDownloaded = (_currentDocument.state() == 5 || _currentDocument.state() == 1);

            // Refresh the main button
            refreshButton(primaryActionButton(), _currentDocument);

            // Should we show the preview button?
            if (!(_currentDocument.requiresAuthorisation() && currentDocumentHasPreview() &&
                    !_currentDocument.hasAuthorisation() && !_currentDocument.isPurchased() &&
                    _currentDocument.state() != 5 && _currentDocument.state() != 3 &&
                    _currentDocument.state() != 2 && _currentDocument.state() != 4)) {
                // The preview button shows only for a document that needs authorisation, has a
                // preview, is neither authorised nor purchased, and is not in state 2, 3, 4 or 5.
                showPreviewButton = false;
            } else {
                showPreviewButton = true;
            }

            // Should we show the primary button?
            if (_currentDocument.state() == 0) {
                // In state 0 a document that needs authorisation keeps the primary button only if
                // it is purchased or can be bought on its own.
                if (_currentDocument.requiresAuthorisation()) {
                    if (!_currentDocument.isPurchased() &&
                            !PPPurchasesManager.sharedManager().canBuySingleDocument(_currentDocument)) {
                        showPrimaryActionButton = false;
                    } else {
                        showPrimaryActionButton = true;
                    }
                }
            } else if (_currentDocument.state() == 5) {
                // In state 5 the primary button stays only to sell a previewed document that can
                // still be bought on its own; otherwise it is hidden.
                if (PPDocumentUtils.hasPreview(_currentDocument) && _currentDocument.requiresAuthorisation() && !_currentDocument.isPurchased() &&
                        PPPurchasesManager.sharedManager().canBuySingleDocument(_currentDocument)) {
                    showPrimaryActionButton = true;
                } else {
                    showPrimaryActionButton = false;
                }
            }

            showProgressButton = (_currentDocument.state() == 3);
            showDownloadButton = isDownloaded;

            if (!PPPurchasesManager.sharedManager().canBuySubscription()) {
                showSubscribeButton = false;
            } else {
                showSubscribeButton = true;
            }
        }

        boolean showLoginButtonConditions = (_currentDocument != null) &&
                (PPPurchasesManager.sharedManager().canLogin() && _currentDocument.requiresAuthorisation() && !_currentDocument.isPurchased());

        // A document with a preview also needs to lack authorisation before the login button
        // shows; without a preview, canLogin, needing authorisation and not being purchased are
        // enough.
        if (PPDocumentUtils.hasPreview(_currentDocument)) {
            boolean shouldNeedToLoginForPreview =
                (_currentDocument.requiresAuthorisation() && !_currentDocument.hasAuthorisation() && !_currentDocument.isPurchased());

            if (shouldNeedToLoginForPreview && showLoginButtonConditions) {
                showLoginButton = true;
            } else {
                showLoginButton = false;
            }
        } else if (_currentDocument != null){
            if (!showLoginButtonConditions) {
                showLoginButton = false;
            } else {
                showLoginButton = true;
            }
        }

        // When pages cannot be zoomed, a downloaded document hides the synopsis labels and most
        // buttons.
        boolean shouldHideSynopsisDetails =
                ((!PPConfig.sharedConfig().enableCanZoomPages()) && isDownloaded);
        // Phones in landscape have little height, so the date and summary are dropped there. The
        // issue and size labels are dropped only for downloaded documents.
        boolean isLandscapeOnSmallScreen = (!PPTheme.currentTheme().isTablet()) && getWidth() > getHeight();

        _issueLabel.setVisibility(shouldHideSynopsisDetails || (isLandscapeOnSmallScreen && isDownloaded) ? GONE : VISIBLE);
        _dateLabel.setVisibility(shouldHideSynopsisDetails || isLandscapeOnSmallScreen ? GONE : VISIBLE);
        _summaryLabel.setVisibility(shouldHideSynopsisDetails || isLandscapeOnSmallScreen  ? GONE : VISIBLE);
        _downloadSizeLabel.setVisibility(shouldHideSynopsisDetails || (isLandscapeOnSmallScreen && isDownloaded) ? GONE : VISIBLE);
        _titleLabel.setVisibility(shouldHideSynopsisDetails ? GONE : VISIBLE);
        _previewButton.setVisibility(shouldHideSynopsisDetails || !showPreviewButton ? GONE : VISIBLE);
        primaryActionButton().setVisibility(!shouldHideSynopsisDetails && !showPrimaryActionButton ? GONE : VISIBLE);
        downloadProgress().setVisibility(shouldHideSynopsisDetails || !showProgressButton ? GONE : VISIBLE);
        _archiveButton.setVisibility(shouldHideSynopsisDetails || !showDownloadButton ? GONE : VISIBLE);
        // The cancel button ignores the synopsis flag, so an active download can always be
        // cancelled.
        _cancelButton.setVisibility(showProgressButton ? VISIBLE : GONE);
        _subscribeButton.setVisibility(shouldHideSynopsisDetails || !showSubscribeButton ? GONE : VISIBLE);
        _loginButton.setVisibility(shouldHideSynopsisDetails || !showLoginButton ? GONE : VISIBLE);

        // Set preview button title
        if ((_previewButton.getVisibility() == VISIBLE) && (_currentDocument.state() == 1)){
            _previewButton.setText(
                    PPStringUtils.getLocalizedCharSequence("pugpig_button_docview_updated", "Update"));
        } else {
            _previewButton.setText(
                    PPStringUtils.getLocalizedCharSequence("pugpig_button_docview_preview", "Preview"));
        }

        // Now layout the buttons
        PPTheme theme = PPTheme.currentTheme();
        // Order of the checks below is the left-to-right order of the row: preview, primary,
        // subscribe, login, archive, cancel.
        ArrayList<Button> visibleButtons = new ArrayList<Button>();

        if (_previewButton.getVisibility() == VISIBLE) {
            visibleButtons.add(_previewButton);
        }
        if (primaryActionButton().getVisibility() == VISIBLE) {
            visibleButtons.add(primaryActionButton());
        }
        if (_subscribeButton.getVisibility() == VISIBLE) {
            visibleButtons.add(_subscribeButton);
        }
        if (_loginButton.getVisibility() == VISIBLE) {
            visibleButtons.add(_loginButton);
        }
        if (_archiveButton.getVisibility() == VISIBLE) {
            visibleButtons.add(_archiveButton);
        }
        if (_cancelButton.getVisibility() == VISIBLE) {
            visibleButtons.add(_cancelButton);
        }

        float buttonWidth = theme.buttonWidth();
        float buttonHeight = theme.buttonHeight();
        int buttonCount = visibleButtons.size();
        float buttonSpacing = theme.buttonSpacing();
        // Centres the row using the count of gaps, e.g. width 1080, button 300, spacing 20 and 3
        // buttons: 900 + 40 = 940, so x = 540 - 470 = 70.
        float realButtonCount = (buttonCount > 0) ? (buttonCount - 1) : 0;
        float x = 0.5F * (float)getWidth() - 0.5F *
                ( (realButtonCount * buttonSpacing) + (buttonWidth * buttonCount) );
        // When the row is wider than the view, buttons shrink to fit with spacing at both edges.
        // For example, 4 buttons of 300 in 1080 give x = 20 and width floor((1080 - 40 - 60) / 4)
        // = 245.
        if (x < 0) {
            x = buttonSpacing;
            buttonWidth = (float)Math.floor((getWidth() - (2 * buttonSpacing) - ((buttonCount - 1) * buttonSpacing)) / (buttonCount));
        }

        // Buttons sit documentButtonsSpace above the bottom. In portrait the navigation bar height
        // is also kept clear.
        final float y = getHeight() - theme.documentButtonsSpace() - buttonHeight -
                (getWidth() > getHeight() ? 0 : PPWindowUtils.getNavigationBarHeight());

        final Rect frame = new Rect(x, y, buttonWidth, buttonHeight);

        for (final Button button : visibleButtons) {
            ViewUtils.setViewFrame(button, frame);

            if (button == primaryActionButton()) {
                // The progress bar takes the primary button's frame so it covers that button
                // during a download.
                ViewUtils.setViewFrame(downloadProgress(), frame);
            }

            button.invalidate();

            // Advance the frame pos to the next button
            frame.origin.x +=  (frame.size.width) + (theme.buttonSpacing());
        }
    }

    /**
     * Creates the six themed buttons and the progress view, wires each click to its handler, and
     * adds them as children in z-order, with the progress view on top. The title list is built
     * first because the progress view reads from it.
     */
    private void setupButtons() {
        final PPTheme theme = PPTheme.currentTheme();
        int backgroundColor = theme.colorForKey("Document.BackgroundColor");

        // Listen to auth notifications so the buttons can be refreshed
        NotificationCenter.addObserver(this, "refreshAuthStatus", "KGAuthChangeNotification", null);

        setupPrimaryActionButtonTitles();

        final Rect frame = new Rect(0, 0, theme.buttonWidth(), theme.buttonHeight());

        setPrimaryActionButton(theme.buttonWithName("Document.ActionButton", frame, backgroundColor));
        setSubscribeButton(theme.buttonWithName("Document.SubscribeButton", frame, backgroundColor));

        _loginButton = theme.buttonWithName("Document.LoginButton", frame, backgroundColor);

        setPreviewButton(theme.buttonWithName("Document.PreviewButton", frame, backgroundColor));
        setArchiveButton(theme.buttonWithName("Document.ArchiveButton", frame, backgroundColor));
        _cancelButton = theme.buttonWithName("Document.CancelButton", frame, backgroundColor);

        setDownloadProgress(new PPProgressView(getContext()));


        // Style the download progress view like the primary button
        String title = (String)buttonTitles().get(3); //"pugpig_button_docview_downloading
        int progressProgressBarColor = theme.colorForKey("Document.ActionButton.BackgroundColor");
        downloadProgress().setTrackImage(PPColorUtils.highlightColorForColor(progressProgressBarColor));
        downloadProgress().setGravity(Gravity.CENTER);
        downloadProgress().setBackgroundColor(progressProgressBarColor);
        downloadProgress().setFont(theme.fontForKey("Document.ActionButton.Font"));
        downloadProgress().setAllCaps(theme.booleanForKey("Document.ActionButton.AllCaps", true));
        // Copies the primary button's text colour so the progress view reads as the same button.
        downloadProgress().setTextColor(primaryActionButton().getTextColors().getDefaultColor());

        // setElevation exists from Lollipop (API 21) onward, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            downloadProgress().setElevation(primaryActionButton().getElevation());
        }

        if (title != null && !title.equals("")) {
            downloadProgress().setText(title);
        }

        ViewUtils.setViewFrame(downloadProgress(), frame);

        // Hook up the button actions
        primaryActionButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                primaryButtonPressed();
            }
        });

        _subscribeButton.setText(PPStringUtils.getLocalizedString("pugpig_button_docview_subscribe", "Subscribe"));
        _subscribeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                subscribeButtonPressed();
            }
        });

        _loginButton.setText(PPStringUtils.getLocalizedString("pugpig_button_docview_login", "Log In"));
        _loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                loginButtonPressed();
            }
        });




        _previewButton.setText(PPStringUtils.getLocalizedString("pugpig_button_docview_preview", "Preview"));
        _previewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                previewButtonPressed();
            }
        });

        _archiveButton.setText(PPStringUtils.getLocalizedString("pugpig_button_docview_archive", "Archive"));
        _archiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                archiveButtonPressed();
            }
        });

        _cancelButton.setText(PPStringUtils.getLocalizedString("pugpig_button_cancel", "Cancel"));
        _cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelButtonPressed();
            }
        });

        addView(primaryActionButton());
        addView(_subscribeButton);
        addView(_loginButton);
        addView(_previewButton);
        addView(_archiveButton);
        addView(_cancelButton);
        addView(downloadProgress());
    }

    /**
     * Earlier branches win. States 6, 3, 4 and 2 show their own titles and disable the button,
     * even for unpaid documents. State 5 without a preview shows its title and stays enabled.
     * Otherwise, an unpurchased document that needs authorisation shows its price, or index 7's
     * title when there is none. Any other state leaves the title empty and the enabled flag as it
     * was.
     */
    private void refreshButton(Button button, Document doc) {
        String title = "";

        if (doc.state() == 6) {
            title = buttonTitleForState(doc.state());
            button.setEnabled(false);
        } else if (doc.state() == 3) {
            title = buttonTitleForState(doc.state());
            button.setEnabled(false);
        } else if (doc.state() == 4) {
            title = buttonTitleForState(doc.state());
            button.setEnabled(false);
        } else if (doc.state() == 2) {
            title = buttonTitleForState(doc.state());
            button.setEnabled(false);
        } else if (doc.state() == 5 &&
            !PPDocumentUtils.hasPreview(doc)) {

            title = buttonTitleForState(5);
            button.setEnabled(true);
        } else if (doc.requiresAuthorisation() && !doc.isPurchased()) {
            // A null or empty price falls back to the title at index 7, whose default is "Buy".
            title = PPPurchasesManager.sharedManager().priceStringForDocument(doc);
            if (title == null || title.length() == 0) {
                title = buttonTitleForState(7);
            }
            button.setEnabled(true);
        } else if (doc.state() == 1) {
            title = buttonTitleForState(doc.state());
            button.setEnabled(true);
        } else if (doc.state() == 0) {
            title = buttonTitleForState(doc.state());
            button.setEnabled(true);
        }

        button.setText(title);
        button.setGravity(Gravity.CENTER);
    }

    /**
     * The primary button always goes through purchaseDocument, whatever title refreshButton gave
     * it.
     */
    private void primaryButtonPressed() {
        PPDocumentUtils.purchaseDocument(_currentDocument);
    }

    /**
     * Holds the archive confirmation so repeated taps do not open a second dialog while one is
     * showing.
     */
    private AlertDialog activeDialog;
    private void previewButtonPressed() {
        PPDocumentUtils.downloadDocument(_currentDocument);
    }

    private void archiveButtonPressed() {
        // A new confirmation opens only when none was made or the last one has been closed.
        // _archiveDocumentAction may still be null if setArchiveDocumentAction was not called.
        if (activeDialog == null || !activeDialog.isShowing()) {
            activeDialog = PPDocumentUtils.confirmArchiveDocument(_currentDocument,
                    _archiveDocumentAction);
        }
    }

    private void cancelButtonPressed() {
        PPDocumentUtils.cancelDownloading(currentDocument());
    }

    private void subscribeButtonPressed() {
        PPPurchasesManager.sharedManager().buySubscription();
    }

    /**
     * Sends the login route through the app delegate, so Application.delegate() must be an
     * AppDelegate or the cast throws.
     */
    private void loginButtonPressed() {
        ((AppDelegate)Application.delegate()).routeInternalAppURL(URLUtils.URLWithString("pugpig://login"));
    }

    /**
     * Uses the state directly as the list index, so a state of eight or more throws
     * IndexOutOfBoundsException.
     */
    private String buttonTitleForState(int state) {
        return (String)buttonTitles().get(state);
    }

    // Notifications
    private void refreshAuthStatus() {
        updateDescriptionsAsync();
    }

    // Events

    private final EventManager em = new EventManager(this);

    /**
     * Registrations are held by em, which was created with this view as its owner.
     */
    @Override
    public void addActionForControlEvents(Object target, String action, int controlEvents) {
        em.addActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void removeActionForControlEvents(Object target, String action,
            int controlEvents) {
        em.removeActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void sendActionsForControlEvents(int controlEvents) {
        // Sends with this view as the sender; sendActionsForControlEvent below lets the caller
        // name another sender.
        em.sendActionsForControlEvents(controlEvents, this);
    }

    public void sendActionsForControlEvent(int controlEvents, Object sender) {
        em.sendActionsForControlEvents(controlEvents, sender);
    }

    // Accessors
    private ArrayList buttonTitles() {
        return _buttonTitles;
    }

    PPProgressView downloadProgress() {
        return _downloadProgress;
    }

    Button primaryActionButton() {
        return _primaryActionButton;
    }

    private ImageView logo() {
        return _logo;
    }

    private DocumentExtendedDataSource dataSource() {
        return _dataSource;
    }

    /**
     * Only stores the source. No refresh is scheduled, so the labels change on the next update
     * triggered by a state, page, auth or size change.
     */
    public void setDataSource(DocumentExtendedDataSource _dataSource) {
        this._dataSource = _dataSource;
    }

    private void setDownloadSizeLabel(Label _downloadSizeLabel) {
        this._downloadSizeLabel = _downloadSizeLabel;
    }

    // Archive document action passed on to the archive confirmation
    private Runnable _archiveDocumentAction = null;

    /**
     * Passed to the archive confirmation dialog when the archive button is pressed.
     */
    public void setArchiveDocumentAction(Runnable runnable) {
        _archiveDocumentAction = runnable;
    }

    /**
     * Undoes the observers from setCurrentDocument and the auth registration from setupButtons.
     * The view should not be used for document updates afterwards, since the observers no longer
     * call it.
     */
    public void destroy() {
        if (_currentDocument != null) {
            _currentDocument.removeObserver(this, "state");
            _currentDocument.removeObserver(this, "downloadProgress");

            _currentDocument.removeObserver(this, "dataSource");
        }

        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
    }
}
