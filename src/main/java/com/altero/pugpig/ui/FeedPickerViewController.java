/*
 * Shows a themed screen where the user picks one of the configured content endpoints from a list.
 * init locks orientation and loads the endpoint list from PPConfig. onCreate adds the background,
 * an optional logo, optional intro text, the title and the table, all with a placeholder frame.
 * viewDidLoad applies theme colors and fonts and measures the row height, and viewWillAppear and
 * each finished rotation run layoutSubviews to place everything. The controller is its own table
 * delegate and data source, and it reads each row's "Name" and "URL" from the same feeds list.
 */
package com.altero.pugpig.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

public class FeedPickerViewController extends AppCompatViewController implements TableView.Delegate, TableView.DataSource {

	private RelativeLayout view;
	private TableView feedListView;
	private Label titleLabel;
	private Label introLabel;
	/**
	 * Endpoint entries from PPConfig, each read as a Dictionary with "Name" (the row text) and
	 * "URL" (passed on when the row is chosen); the row count, the cell text and selection all
	 * read this one list.
	 */
	private ArrayList feeds;
	/**
	 * Row height, set in viewDidLoad; layoutSubviews also derives its vertical margin and the
	 * minimum table height from it.
	 */
	private float cellHeight;
	private AppDelegate appDelegate;
	private ImageView backgroundImage;
	private ImageView logoImage;
	/**
	 * Tag put on each cell's label so that a reused cell can find its label again.
	 */
	private static final int cellLabelId = 1;
	private static final float textFontSize = 24.0f;

	public FeedPickerViewController() {
		super(R.layout.plainview);
	}

	@Override
	public void init() {
		PPTheme.currentTheme().setOrientation(this, "Splash.LockOrientation");
		setup();
	}

	private void setup() {
		PPConfig config = PPConfig.sharedConfig();
		appDelegate = (AppDelegate)Application.delegate();
		feeds = config.endpoints();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = (RelativeLayout) findViewById(R.id.root);
		PPTheme theme = PPTheme.currentTheme();
		// Every subview first gets this display-scaled 1024 square frame; layoutSubviews later
		// sets the real frames.
		float w = theme.scaleToDisplaySize(1024.0f);
		float h = theme.scaleToDisplaySize(1024.0f);
		Rect frame = new Rect(0.0f, 0.0f, w, h);
		backgroundImage = new ImageView(getContext());
		PPViewUtils.addSubview(view, backgroundImage, frame, 18);

		// The logo is optional: a zero resource id means the theme has none, so logoImage stays
		// null and layoutSubviews then reserves no logo space.
		int logo = PPTheme.sharedInstance.imageForResourceName("feedlogo");
		if (logo != 0) {
			logoImage = new ImageView(getContext());
			logoImage.setImageResource(logo);
            logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            PPViewUtils.addSubview(view, logoImage, frame, 18);
		}

		String introText =
			PPStringUtils.getLocalizedString("pugpig_copy_feeds", "");
		// The intro label is created only when the localized copy is non-empty; otherwise
		// introLabel stays null and is skipped in styling and layout.
		if (introText != null && ! introText.isEmpty()) {
			introLabel = new Label(getContext());
			introLabel.setText(introText);
			PPViewUtils.addSubview(view, introLabel, frame, 18);
		}

		titleLabel = new Label(getContext());
        titleLabel.setId(R.id.feedPickerTitleLabel);

		PPViewUtils.addSubview(view, titleLabel, frame, 10);

		feedListView = new TableView(getContext());
        feedListView.setId(R.id.feedPickerTableView);
        feedListView.setScrollbarFadingEnabled(false);
        feedListView.setVerticalScrollBarEnabled(false);
        PPViewUtils.addSubview(view, feedListView, frame, 13);
		feedListView.setShadowWidth(0);
	}

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();
		PPTheme theme = PPTheme.currentTheme();
		view.setBackgroundColor(theme.colorForKey("Feeds.BackgroundColor"));


		if (introLabel != null) {
			introLabel.setGravity(Gravity.CENTER);
			int introTextColor = theme.colorForKey("Feeds.Copy.TextColor");
			// When the theme returns 0x00010101 for this key, opaque black is used instead.
			introLabel.setTextColor((introTextColor == 0x00010101) ? 0xff000000 : introTextColor);
			introLabel.setFont(theme.fontForKey("Feeds.Copy.Font", 0.8f * textFontSize));
			introLabel.setMaxLines(0);
		}

		titleLabel.setGravity(Gravity.CENTER);
		int titleTextColor = theme.colorForKey("Feeds.Title.TextColor");
		// The title gets the same substitution as the intro: 0x00010101 becomes opaque black.
		titleLabel.setTextColor((titleTextColor == 0x00010101) ? 0xff000000 : titleTextColor);
		titleLabel.setFont(theme.fontForKey("Feeds.Title.Font", textFontSize));
		titleLabel.setText(PPStringUtils.getLocalizedString("pugpig_title_feeds", "Choose your content"));


		feedListView.setBackgroundColor(theme.colorForKey("Feeds.List.BackgroundColor"));

		feedListView.setDelegate(this);
		feedListView.setDataSource(this);

		// Get size of a cell label with text
		// We really just want the height, but...
		Size fontDimensions = PPStringUtils.stringSizeWithFont("Mj", theme.fontForKey("Feeds.List.Font", textFontSize), new Size(32767, 32767));
		// Adds 40% of the measured text height as row padding, so a 30-pixel line gives rows 42
		// pixels high.
		cellHeight = fontDimensions.height * 1.4f;
	}

	@Override
	public void viewWillAppear() {
		super.viewWillAppear();
		layoutSubviews();
		KGAnalyticsManager.sharedInstance().setScreenFeedPicker();
	}

	private void layoutSubviews() {
		PPTheme theme = PPTheme.currentTheme();

		// outerMargin keeps the views away from the screen edges, and margin (half a row)
		// separates the stacked views.
		float outerMargin = theme.scaleToDisplayDensity(theme.isPhone() ? 20.0f : 40.0f);
		float margin = cellHeight * 0.5f;
		// A positive NumberOfLines caps the visible rows and turns the scroll bar on; the default
		// 0 means no cap.
		int maxRows = theme.intForKey("Feeds.List.NumberOfLines", 0);

		int rows = feeds.size();
		boolean showScroll = false;
		if (maxRows > 0 && rows > maxRows) {
			rows = maxRows;
			showScroll = true;
		}

		Rect f = PPViewUtils.getViewFrame(view);
		// The table is as wide as the screen minus both outer margins, capped at 400
		// density-scaled units.
		float tableWidth = Math.min(f.size.width - 2 * outerMargin, theme.scaleToDisplayDensity(400.0f));
		float tableHeight = cellHeight * rows;
		// When there is a logo, it takes the top half of the screen and is pushed down by the
		// status bar height plus one margin.
		float logoHeight = (logoImage != null) ? f.size.height * 0.5f : 0.0f;
		float logoSpace = (logoImage != null) ? margin + PPTheme.dimenResourceValueInPixels(R.dimen.status_bar_height) : 0.0f;
		float introHeight = (introLabel != null) ? PPStringUtils.stringSizeWithLabel(introLabel.getText(), introLabel, new Size(f.size.width - (2 * outerMargin), 32767)).height : 0.0f;
		float titleHeight = PPStringUtils.stringSizeWithLabel("Mj", titleLabel, new Size(f.size.width - (2 * outerMargin), 32767)).height;

		float minLogoHeight = logoHeight * 0.5f;
		float minTableHeight = cellHeight * 2.5f;
		// This is the height left for the table after the margins, the title, the optional intro
		// with its gap, and the logo. Example: height 800, outerMargin 40, margin 20, title 30, no
		// intro, logo 400 with 70 of top space gives 800-80-20-30-400-70 = 200.
		float availableTableHeight = f.size.height - (2 * outerMargin) - margin - titleHeight - introHeight - ((introHeight > 0.0f) ? margin : 0.0f) - logoHeight - logoSpace;
		float missingTableHeight = minTableHeight - availableTableHeight;
		// If fewer than 2.5 rows fit, the logo shrinks by the shortfall. At height 500 with the
		// same values, 50 is left against a minimum of 100, so the 250 logo drops to 200 and the
		// table gets exactly 100.
		if (missingTableHeight > 0.0f) {
			logoHeight -= missingTableHeight;
			// A logo that would fall below half its full height is dropped instead, and its whole
			// original height and its top space go back to the table.
			if (logoHeight < minLogoHeight) {
				availableTableHeight += logoHeight + logoSpace + missingTableHeight;
				logoHeight = 0.0f;
				logoSpace = 0.0f;
			} else
				availableTableHeight = minTableHeight;
		}
		// When the rows need more than the space left, the table is clipped to what fits and
		// scrolls; in the 800 example, six 40-pixel rows (240) become 200.
		if (tableHeight > availableTableHeight) {
			tableHeight = availableTableHeight;
			showScroll = true;
		}

		PPViewUtils.setViewFrame(backgroundImage, new Rect(0.0f, 0.0f, f.size.width, f.size.height));
		setBackground(Application.orientation());

		// Views stack from the bottom up: the table sits against the bottom margin, the title goes
		// above it and the intro above the title, each one margin apart, while the logo is placed
		// from the top.
		PPViewUtils.setViewFrame(feedListView, new Rect((f.size.width - tableWidth) / 2.0f, f.size.height - outerMargin - tableHeight, tableWidth, tableHeight));
		PPViewUtils.setViewFrame(titleLabel, new Rect(0.0f, PPViewUtils.getViewFrame(feedListView).origin.y - margin - titleHeight, f.size.width, titleHeight));
		if (introLabel != null)
			PPViewUtils.setViewFrame(introLabel, new Rect(0.0f, PPViewUtils.getViewFrame(titleLabel).origin.y - margin - introHeight, f.size.width, introHeight));
		if (logoImage != null)
			PPViewUtils.setViewFrame(logoImage, new Rect(0.0f, logoSpace, f.size.width, logoHeight));

		feedListView.setVerticalScrollBarEnabled(showScroll);
	}

    @Override
    public float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath) {
        return cellHeight;
    }

    @Override
    public Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
        return indexPath;
    }

    @Override
    public void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
        // Selecting a row hands that entry's URL to the app delegate.
        appDelegate.resetActiveEndpoint((String) ((Dictionary) feeds.get(indexPath)).objectForKey("URL"));
    }

	@Override
	public void willRotateToInterfaceOrientation(int toInterfaceOrientation) {
		// The background is swapped before rotating, using the target orientation, while the full
		// relayout waits for didRotateFromInterfaceOrientation.
		setBackground(toInterfaceOrientation);
		super.willRotateToInterfaceOrientation(toInterfaceOrientation);
	}

	@Override
	public void didRotateFromInterfaceOrientation(int fromOrientation) {
		super.didRotateFromInterfaceOrientation(fromOrientation);
		layoutSubviews();
	}

	private void setBackground(int orientation) {
		PPTheme theme = PPTheme.currentTheme();
		// Any orientation other than portrait uses the landscape image, and a zero id leaves the
		// current image in place.
		int backgroundImageRes = theme.imageForKey((orientation == Configuration.ORIENTATION_PORTRAIT) ? "Feeds.BackgroundImage.Portrait" : "Feeds.BackgroundImage.Landscape");
		if (backgroundImageRes != 0)
			backgroundImage.setImageResource(backgroundImageRes);
	}

	// Datasource methods
    @Override
	public int tableViewNumberOfRowsInSection(TableView tableView, int section) {
        return feeds.size();
    }

    @Override
    public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath) {
		final String cellIdentifier = "FeedCell";
		// A FeedCell is reused when the table has one, and only new cells get the themed label
		// built and attached.
		ViewGroup cell = tableView.dequeueReusableCellWithIdentifier(cellIdentifier);
		Label textLabel;
		if (cell == null) {
			PPTheme theme = PPTheme.currentTheme();
            cell = tableView.cellWithIdentifier(cellIdentifier);
			cell.setBackgroundColor(Color.TRANSPARENT);
			((RelativeLayout) cell).setGravity(Gravity.CENTER);
			textLabel = new Label(this);
			textLabel.setTextColor(theme.colorForKey("Feeds.List.TextColor"));
			textLabel.setFont(theme.fontForKey("Feeds.List.Font", textFontSize));
			textLabel.setGravity(Gravity.CENTER);
			textLabel.setTag(cellLabelId);
			textLabel.setMaxLines(1);
            textLabel.setEllipsize(TextUtils.TruncateAt.END);
			cell.addView(textLabel);
		}
		else
			textLabel = (Label) cell.findViewWithTag(cellLabelId);
		textLabel.setText((String) ((Dictionary)feeds.get(indexPath)).objectForKey("Name"));
        return cell;
		
    }

    @Override
    public void  tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer forRowAtIndexPath) {
        // Do nothing
    }

 	@Override
	public void viewWillDisappear() {
		super.viewWillDisappear();
	}
}
