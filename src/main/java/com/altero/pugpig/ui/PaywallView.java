/*
 * Draws a paywall overlay over locked content: a see-through dark backdrop holding a centred
 * container with a header bar and message, a scrollable description (title, authors, summary and
 * snapshot image) and a row of action buttons. initView builds the whole view tree once and leaves
 * the view hidden. The setters change text or images and request layout. onLayout hands off to
 * layoutSubviews, which computes every frame by hand. refreshButtons asks PPPurchasesManager which
 * purchase and login actions apply, and layoutSubviews spaces only the buttons that are still
 * visible.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

public class PaywallView extends RelativeLayout {

    /**
     * Static, so all instances share it, and each initView overwrites it with the theme-scaled
     * 128. The 130 only lasts until the first view is built. It is the default button width, and
     * times 0.3 it gives every button's height.
     */
    private static float buttonW = 130;

    private RelativeLayout	_paywallContainer;
    private Label	_titleLabel;
    private Label _authorsLabel;
    private Label _summaryLabel;
    private ImageView _snapshotView;
    private Label _paywallHeader;
    private Label _paywallMessage;
    private ScrollView _pageDescription;
    /**
     * Keeps the buttons in the order initView adds them (custom, subscribe, login, buy), which is
     * also their left-to-right order on screen.
     */
    private ArrayList _buttons;
    private Bitmap _snapshot;
    private Button buyButton;
    private Button loginButton;
    private Button buySubButton;
    private Document _document;
    /**
     * Pixels taken off the parent's height when layoutSubviews resizes this view; a new value from
     * setMarginTop only shows on the next layout pass.
     */
    private float _marginTop = 0;

    public PaywallView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public PaywallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PaywallView(Context context) {
        super(context);
        initView();
    }

    /**
     * Sets the frame of every subview from the current width and height, working top to bottom:
     * container, header, message, description area, snapshot, labels, then buttons. It folds each
     * label and the snapshot into contentsFrame so the scroll view knows how far it can scroll.
     */
    public void layoutSubviews() {

        if (getWidth() == 0) {
            // A width of 0 means the view has not been measured yet, so the same method is
            // scheduled again after 0.2 and nothing is placed. The retry names this method by
            // string, so the two must match.
            Dispatch.performSelectorAfterDelay(this, "layoutSubviews", null, 0.2f); //repeat if not laid out yet
            return;
        }
        // Make sure that we're the correct size
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)getLayoutParams();
        // The cast above means the parent must supply FrameLayout.LayoutParams. The height becomes
        // the parent's height minus _marginTop.
        if (layoutParams != null) {
            layoutParams.height = ((View)getParent()).getHeight() - (int)_marginTop;
            setLayoutParams(layoutParams);
        }

        PPTheme theme = PPTheme.currentTheme();
        int orientation = PPViewUtils.orientationForSize(new Size(getWidth(), getHeight()));
        float margin = theme.scaleToDisplaySize(20);

        Rect paywallContainerFrame = new Rect();
        paywallContainerFrame.origin = new Point(0, 0);
        Point center = new Point(getWidth()/2f, getHeight()/2f);
        // Landscape example at margin 20 on a 1280x720 view: width is min(960, 500) = 500 and
        // height is min(360, 600) = 360.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            paywallContainerFrame.size = new Size(Math.min(getWidth()*0.75f,margin*25),
                    Math.min(getHeight()*0.5f,margin*30));
        }
        else {
            // Portrait example at margin 20 on a 720x1280 view: width is min(396, 600) = 396 and
            // height is min(960, 500) = 500.
            paywallContainerFrame.size = new Size(Math.min(getWidth()*0.55f,margin*30),
                    Math.min(getHeight()*0.75f,margin*25));

            // gap of half the toolbar height so we don't overlay the toolbar
            float tbHeight = PPTheme.dimenResourceValueInPixels(R.dimen.toolbar_height);
            center.y += tbHeight/2f;
        }
        ViewUtils.setViewFrame(paywallContainer(), paywallContainerFrame);
        PPViewUtils.setCenter(paywallContainer(), center);
        // header is just a bar with label inside
        Size paywallHeaderSize = new Size(paywallContainerFrame.size.width,  margin*3);
        // The header spans the full container width and is 3 margins tall, at the container's top.
        ViewUtils.setViewFrame(paywallHeader(), new Rect(0, 0,paywallHeaderSize.width, paywallHeaderSize.height));

        Rect paywallMessageFrame = new Rect(0,0,0,0);
        paywallMessageFrame.size = PPStringUtils.stringSizeWithFont(paywallMessage().getText(), paywallMessage()
                .getFont(), paywallHeaderSize);
        // The message is a sibling of the header and is centred over it. Example: a 396x60 header
        // with 200x20 text puts the message at (98, 20).
        paywallMessageFrame.origin.x = paywallHeaderSize.width*0.5f - paywallMessageFrame.size.width*0.5f;
        paywallMessageFrame.origin.y = paywallHeaderSize.height*0.5f - paywallMessageFrame.size.height*0.5f;
        ViewUtils.setViewFrame(paywallMessage(), paywallMessageFrame);
        // this tells us what the largest subview that we need fits inside

        Size pageDescriptionSize = new Size(paywallContainerFrame.size.width, paywallContainerFrame.size.height - margin*6);
        // The description area starts below the header, and its height is the container height
        // minus 6 margins. That leaves 3 margins at the bottom, where the buttons begin 2.5
        // margins above the container's bottom edge.
        ViewUtils.setViewFrame(pageDescription(), new Rect(0,paywallHeaderSize.height,pageDescriptionSize.width, pageDescriptionSize.height));
        // make sure we're at the top
        pageDescription().scrollTo(0,0);

        Rect contentsFrame = new Rect();
        Rect snapshotFrame = new Rect();

        if (snapshotView() != null) {

            // Loads a bundled image chosen by orientation when no image has been set yet.
            if(snapshotView().getDrawable() == null)
                snapshotView().setImageBitmap(BitmapFactory.decodeResource(getResources(), orientation == Configuration.ORIENTATION_PORTRAIT ? R.drawable.paywall_snapshot_landscape : R.drawable.paywall_snapshot_portrait));

            int snapshotWidth = (int)(paywallContainer().getWidth() * 0.4f);
            // The snapshot is a square 40% as wide as the container view. It is zero-sized while
            // no _snapshot bitmap was given, so the labels can use the full width.
            snapshotFrame.size = _snapshot == null ? new Size(0, 0) : new Size(snapshotWidth, snapshotWidth);

            // Pins the snapshot to the top-right corner of the description area, one margin in
            // from the right edge.
            snapshotFrame.origin = new Point( pageDescriptionSize.width - margin - snapshotFrame.size.width, margin);

            ViewUtils.setViewFrame(snapshotView(), snapshotFrame);

            contentsFrame = PPViewUtils.rectUnion(contentsFrame, snapshotFrame);
        }

        float snapshotMargin = (snapshotFrame.size.width != 0) ? snapshotFrame.size.width + margin : 0;
        // Example: description width 396, margin 20, snapshot 158 gives snapshotMargin 178, so
        // labelWidth = 396 - 40 - 178 = 178. A zero width falls back to 600 before the margins are
        // taken off.
        float labelWidth = pageDescriptionSize.width == 0 ? 600 : pageDescriptionSize.width;
        labelWidth -= 2*margin;
        labelWidth -= snapshotMargin;
        // A hundred line heights gives a very tall limit, so the measured label sizes depend
        // mainly on the width.
        float labelHeight = titleLabel().getLineHeight() * 100;

        if (labelWidth < 0) {
            labelWidth = 0;
        }
        if (labelHeight < 0) {
            labelHeight = 0;
        }

        Rect titleFrame = new Rect();
        titleFrame.origin= new Point(margin, margin);
        Size scrollViewContentForTitle = new Size(labelWidth, labelHeight);

        titleFrame.size = PPStringUtils.stringSizeWithFont(titleLabel().getText(), titleLabel().getFont(), scrollViewContentForTitle);
        ViewUtils.setViewFrame(titleLabel(), titleFrame);

        contentsFrame = PPViewUtils.rectUnion(contentsFrame, titleFrame);

        Rect authorsFrame = new Rect();
        // The authors label is placed only when it has text. Otherwise authorsFrame stays a zero
        // rect at the origin.
        if (authorsLabel().getText().length() > 0) {
            authorsFrame.origin = new Point(margin, titleFrame.origin.y + titleFrame.size.height + margin*0.5f);
            Size scrollViewContentForAuthors = new Size(labelWidth, labelHeight);

            authorsFrame.size = PPStringUtils.stringSizeWithFont(authorsLabel().getText(), authorsLabel().getFont(), scrollViewContentForAuthors);
            ViewUtils.setViewFrame(authorsLabel(), authorsFrame);

            contentsFrame = PPViewUtils.rectUnion(contentsFrame, authorsFrame);
        }

        Rect summaryFrame = new Rect();
        // If the authors label was skipped, its bottom is 0, so the max picks the title's bottom
        // and the summary sits half a margin below the title.
        summaryFrame.origin= new Point(margin, Math.max(authorsFrame.origin.y + authorsFrame.size.height,titleFrame.origin.y + titleFrame.size.height) + margin*0.5f);
        summaryFrame.size = PPStringUtils.stringSizeWithFont(summaryLabel().getText(), summaryLabel().getFont(), new Size(labelWidth, labelHeight));
        ViewUtils.setViewFrame(summaryLabel(), summaryFrame);

        contentsFrame = PPViewUtils.rectUnion(contentsFrame, summaryFrame);

        // Adds one margin of padding below the lowest item so it does not touch the scroll view's
        // bottom edge.
        contentsFrame.size.height += margin;

        // set the scroll view content size correctly
        pageDescription().setContentSize(contentsFrame.size);

        // Only buttons left visible by refreshButtons count, so hidden ones take no room in the
        // row.
        int bc = 0;
        for (Button button: (ArrayList<Button>)_buttons){
            if (button.getVisibility() == VISIBLE) {
                bc++;
            }
        }

        float buttonHeightOrigin = paywallContainerFrame.size.height - margin*2.5f;

        float buttonWidth = buttonW;
        // This centres the row. Example: container 396, width 128, margin 20, 3 buttons: 384 + 20
        // = 404, so left = (396 - 404) / 2 = -4, and the fallback below is used.
        float buttonLeft = (paywallContainerFrame.size.width - (bc*buttonWidth) - (bc-1)*margin*0.5f)*0.5f;
        if (buttonLeft < 0) {
            buttonLeft = margin*0.5f;
            // Fallback when the row is too wide: half-margin gaps on both ends and between
            // buttons, with the width shared equally. With the numbers above, floor((396 - 40) /
            // 3) = 118. This line is reached only when bc is above 0.
            buttonWidth = (float)Math.floor((paywallContainerFrame.size.width - (bc+1)*margin*0.5f)/bc);
        }

        float buttonX = buttonLeft;

        for(int i = 0; i < buttons().size(); i++) {
            Button button = (Button)buttons().get(i);
            if (button.getVisibility() == VISIBLE) {
                // The height stays buttonW * 0.3 even when the width was shrunk above.
                ViewUtils.setViewFrame(button, new Rect(buttonX, buttonHeightOrigin, buttonWidth, buttonW*0.3f));
                button.invalidate();

                buttonX += buttonWidth + margin*0.5f;
            }
        }
    }

    /**
     * Each of these three buttons shows only when it has text and the purchases manager allows its
     * action. The custom URL button is not touched here and keeps the visibility it was created
     * with.
     */
    public void refreshButtons() {

        buyButton.setVisibility((buyButton.getText().length() > 0 && PPPurchasesManager.sharedManager().canBuySingleDocument(_document)) ? VISIBLE : GONE);
        loginButton.setVisibility((loginButton.getText().length() > 0 && PPPurchasesManager.sharedManager().canLogin()) ? VISIBLE : GONE);
        buySubButton.setVisibility((buySubButton.getText().length() > 0 && PPPurchasesManager.sharedManager().canBuySubscription()) ? VISIBLE : GONE);

        requestLayout();
    }

    private Label titleLabel() {
        return _titleLabel;
    }

    public void setTitle(String title) {
        titleLabel().setText(title);
        requestLayout();
    }

    private Label authorsLabel() {
        return _authorsLabel;
    }

    public void setAuthors(String authors) {
        authorsLabel().setText(authors);
        // Null or empty text hides the label, and layoutSubviews skips placing it.
        authorsLabel().setVisibility(authors == null || authors.length() == 0 ? GONE : VISIBLE);
        requestLayout();
    }

    private Label summaryLabel() {
        return _summaryLabel;
    }

    public void setSummary(String summary) {
        summaryLabel().setText(summary);
        requestLayout();
    }

    private ImageView snapshotView() {
        return _snapshotView;
    }

    private Label paywallHeader() {
        return _paywallHeader;
    }

    private Label paywallMessage() { return _paywallMessage; }

    /**
     * A bitmap with zero area is not shown, and any earlier image stays, but the view is still
     * made visible. Null hides the view. layoutSubviews sizes the snapshot from _snapshot.
     */
    public void setSnapshot(Bitmap snapshot) {
        _snapshot = snapshot;
        if (_snapshot != null && _snapshot.getWidth()*snapshot.getHeight() > 0) {
            snapshotView().setImageBitmap(_snapshot);
        }
        snapshotView().setVisibility(_snapshot == null ? GONE : VISIBLE);
    }

    private RelativeLayout paywallContainer() {
        return _paywallContainer;
    }

    private ScrollView pageDescription() {
        return _pageDescription;
    }

    private ArrayList buttons() {
        return _buttons;
    }

    /**
     * These fields are reused on every pass, so onLayout allocates no new Size objects.
     */
    private final Size lastLayoutSize = new Size(0, 0);
    private final Size tempLayoutSize = new Size(0, 0);

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        tempLayoutSize.width = getWidth();
        tempLayoutSize.height = getHeight();
        // layoutSubviews runs only when the size differs from the last pass. A requestLayout at
        // the same size leaves the frames as they were.
        if (!lastLayoutSize.equals(tempLayoutSize)) {
            layoutSubviews();
            lastLayoutSize.width = tempLayoutSize.width;
            lastLayoutSize.height = tempLayoutSize.height;
        }
    }

    /**
     * Builds the whole view tree once, before any layout. The order buttons are added to the list
     * decides their screen order, and refreshButtons runs before any document is set.
     */
    private void initView() {
        PPTheme theme = PPTheme.currentTheme();
        buttonW = theme.scaleToDisplaySize(128);

        RelativeLayout paywallContainer = new RelativeLayout(getContext());
        paywallContainer.setBackgroundColor(theme.colorForKey("Paywall.BackgroundColor"));
        RelativeLayout.LayoutParams paywallContainerLayoutParams = new RelativeLayout.LayoutParams((int)theme.scaleToDisplaySize(300),(int)theme
                .scaleToDisplaySize(300));
        paywallContainerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(paywallContainer,paywallContainerLayoutParams);
        _paywallContainer = paywallContainer;

        Label paywallHeader = new Label(getContext());
        ViewUtils.setViewFrame(paywallHeader, new Rect());
        paywallHeader.setBackgroundColor(theme.colorForKey("Paywall.Header.BackgroundColor"));
        paywallHeader.setTextColor(theme.colorForKey("Paywall.Header.TextColor", Color.GRAY));
        paywallHeader.setFont(theme.fontForKey("Paywall.Header.Font", 16));
        paywallHeader.setGravity(Gravity.CENTER);
        paywallContainer.addView(paywallHeader);
        _paywallHeader = paywallHeader;

        _paywallMessage = new Label(getContext());
        ViewUtils.setViewFrame(_paywallMessage, new Rect());
        _paywallMessage.setTextColor(theme.colorForKey("Paywall.Message.TextColor", Color.GRAY));
        _paywallMessage.setFont(theme.fontForKey("Paywall.Message.Font", 16));
        _paywallMessage.setMaxLines(3);
        // Uses the localized HTML string under this key, or the English text as a fallback, and
        // shows at most 3 lines.
        PPStringUtils.setHTML(_paywallMessage, "pugpig_paywall_message", "This content is available exclusively to subscribers.");
        _paywallMessage.setGravity(Gravity.CENTER);
        paywallContainer.addView(_paywallMessage);

        // this tells us what the largest subview that we need fits inside
        final ScrollView pageDescription = new ScrollView(getContext());
        ViewUtils.setViewFrame(pageDescription, new Rect());
        int pageDescriptionBackgroundColor = theme.colorForKey("Paywall.Description.BackgroundColor", Color.WHITE);
        pageDescription.setBackgroundColor(pageDescriptionBackgroundColor);

        Label articleTitle = new Label(getContext());
        ViewUtils.setViewFrame(articleTitle, new Rect());
        articleTitle.setTextColor(theme.colorForKey("Paywall.ArticleTitle.TextColor", Color.GRAY));
        articleTitle.setFont(theme.fontForKey("Paywall.ArticleTitle.Font", 19));
        articleTitle.setMaxLines(0);
        pageDescription.addView(articleTitle);
        _titleLabel = articleTitle;

        Label authors = new Label(getContext());
        ViewUtils.setViewFrame(authors, new Rect());
        authors.setMaxLines(1);
        authors.setTextColor(Color.GRAY);
        authors.setTextColor(theme.colorForKey("Paywall.Authors.TextColor", Color.GRAY));
        authors.setFont(theme.fontForKey("Paywall.Authors.Font", 16));

        pageDescription.addView(authors);
        _authorsLabel = authors;

        Label summary = new Label(getContext());
        ViewUtils.setViewFrame(summary, new Rect());
        summary.setTextColor(theme.colorForKey("Paywall.Summary.TextColor", Color.GRAY));
        summary.setFont(theme.fontForKey("Paywall.Summary.Font", 16));
        summary.setMaxLines(0);
        pageDescription.addView(summary);
        _summaryLabel = summary;

        ImageView snapshotView = new ImageView(getContext());

        ViewUtils.setViewFrame(snapshotView, new Rect());
        snapshotView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        snapshotView.setAdjustViewBounds(false);
        pageDescription.addView(snapshotView);
        _snapshotView = snapshotView;

        ArrayList buttons = new ArrayList();

        // The custom button is created only when both the localized title is non-empty and the
        // localized URL parses. Otherwise the row has no custom button at all.
        final CharSequence customTitle = PPStringUtils.getLocalizedCharSequence("pugpig_paywall_button_custom", "");
        final URL customActionURL = URLUtils.URLWithString(PPStringUtils.getLocalizedString("pugpig_paywall_button_custom_url", ""));

        if (customTitle.length()!=0 && customActionURL != null) {
            Button custom = theme.buttonWithName("Paywall.ActionButton", new Rect(0, 0, buttonW, buttonW*0.3f), pageDescriptionBackgroundColor );
            custom.setText(customTitle);
            custom.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PPBrowserHelper.openURL(customActionURL);
                }
            });
            paywallContainer.addView(custom);
            buttons.add(custom);

        }

        buySubButton = theme.buttonWithName("Paywall.ActionButton", new Rect(0, 0, buttonW, buttonW*0.3f), pageDescriptionBackgroundColor );
        buySubButton.setText(PPStringUtils.getLocalizedCharSequence("pugpig_paywall_button_subscribe", "Subscribe"));
        buySubButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PPPurchasesManager.sharedManager().buySubscription();
            }
        });
        paywallContainer.addView(buySubButton);
        buttons.add(buySubButton);

        loginButton = theme.buttonWithName("Paywall.ActionButton", new Rect(0, 0, buttonW, buttonW*0.3f), pageDescriptionBackgroundColor );
        loginButton.setText(PPStringUtils.getLocalizedCharSequence("pugpig_paywall_button_login", "Login"));
        // The login action casts Application.delegate() to AppDelegate, so the app's delegate must
        // be an AppDelegate.
        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppDelegate) Application.delegate()).showAccount();
            }
        });
        paywallContainer.addView(loginButton);
        buttons.add(loginButton);

        buyButton = theme.buttonWithName("Paywall.ActionButton", new Rect(0, 0, buttonW, buttonW*0.3f), pageDescriptionBackgroundColor );
        buyButton.setText(PPStringUtils.getLocalizedCharSequence("pugpig_paywall_button_buysingleissue", "Buy"));
        buyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the document when tapped, so the most recent setDocument value is the one
                // purchased.
                PPDocumentUtils.purchaseDocument(document());
            }
        });
        paywallContainer.addView(buyButton);
        buttons.add(buyButton);
        _buttons = buttons;
        refreshButtons();

        paywallContainer.addView(pageDescription);
        _pageDescription = pageDescription;


        // Black with alpha 0xBB, so the content behind stays partly visible.
        setBackgroundColor(Color.parseColor("#BB000000"));
        setVisibility(GONE);
    }

    public void setFormattedIntentInfo(String[] intentInfo){}


    /**
     * The web view takes input only while the paywall is GONE, and is scrolled back to the top
     * while it is VISIBLE. When INVISIBLE, input is off and no scroll happens.
     */
    public void setWebViewUserInteraction(PagedDocControl pageControl) {
        if(pageControl==null || pageControl.mainWebView == null)
            return;

        pageControl.mainWebView.setUserInteractionEnabled(getVisibility() == View.GONE);

        if(getVisibility() == View.VISIBLE) {
            pageControl.mainWebView.scrollTo(0, 0);
        }
    }

    public void setMarginTop(float margin) {
        _marginTop = margin;
    }

    /**
     * A null document is ignored. A non-empty price string replaces the buy button's text;
     * otherwise the previous text stays.
     */
    public void setDocument(Document document) {
        if(buyButton == null || document == null)
            return;

        _document = document;
        String price = PPPurchasesManager.sharedManager().priceStringForDocument(document);
        if(price != null && price.length() > 0)
            buyButton.setText(price);
    }

    private Document document() {
        return _document;
    }
}
