/*
 * Styles a table-of-contents control from the current theme and then acts as its delegate for
 * per-item customisation. setupTableOfContents stores the icon style in a static field, widens the
 * gutter on the icon side, applies theme fonts and colours, and installs one shared, lazily
 * created delegate instance. The control then calls contentsDidAddControlsForItemType to add an
 * icon view to a new item, contentsWillRenderItemType to apply ripple backgrounds, page icons and
 * per-page style overrides, and contentsHeightForItemType to measure rows. All three callbacks
 * read the static currentIconStyle, so they follow whatever icon style the most recent setup call
 * stored.
 */
package com.altero.pugpig.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;

public class PPTableOfContentsDelegate implements TableOfContentsDelegate {

    public static class KGTableOfContentsTagsAdditions {
        public static final int KGTableOfContentsSelectedLine = 6;
        /**
         * Tag set on the icon ImageView when it is created, and used again at render time to find
         * that same view inside the item.
         */
        public static final int PPPTableOfContentsIconTag = 9863;
    }

    // Marker value meaning "no color specified"
    private static final int NO_COLOR = 0x010101;

    /**
     * Single shared delegate instance, created on first use by currentDelegate and then reused by
     * every setup call.
     */
    private static PPTableOfContentsDelegate _delegate = null;

    /**
     * Set by setupTableOfContents and read by every delegate callback; None means no icon view is
     * added or filled.
     */
    private static IconStyle currentIconStyle = IconStyle.None;

    private static PPTableOfContentsDelegate currentDelegate()
    {
        if (_delegate == null)
            _delegate = new PPTableOfContentsDelegate();
        return _delegate;
    }

    /**
     * Only the gutter on the icon side is widened, by the icon size plus its margin. For example,
     * with icon size 40, margin 8 and gutter 16, Left gives left 64 and right 16, and Right gives
     * the reverse. None and Unspecified leave both gutters at 16.
     */
    public static void setupTableOfContents(TableOfContentsControl toc, IconStyle iconStyle)
    {
        currentIconStyle = iconStyle;
        PPTheme theme = PPTheme.currentTheme();

        float imageSizeOffset = theme.tocIconSize() + theme.tocIconMargin();
        float leftGutter = theme.tocGutter() + (currentIconStyle == IconStyle.Left ? imageSizeOffset : 0);
        float rightGutter = theme.tocGutter() + (currentIconStyle == IconStyle.Right ? imageSizeOffset : 0);

        toc.setSectionEdgeInsets(new EdgeInsets((int)theme.scaleToDisplayDensity(15),(int)leftGutter,(int)theme.scaleToDisplayDensity(5), (int) rightGutter));
        toc.setArticleEdgeInsets(new EdgeInsets((int)theme.scaleToDisplayDensity(10),(int)leftGutter,(int)theme.scaleToDisplayDensity(10), (int) rightGutter));

        toc.setHidesFirstArticleBorderInSection(true);
        toc.setHidesLastArticleBorderInSection(true);
        toc.setHidesUnsectionedItems(false);

        {
            int backgroundColor = theme.colorForKey("TableOfContents.Article.BackgroundColor");
            int color = theme.colorForKey("TableOfContents.Article.TextColor");

            // A theme key that yields the marker gets a text colour derived from the background,
            // so it stays readable against whatever background the theme sets.
            if (color == NO_COLOR)
                color = PPColorUtils.textColorForBackgroundColor(backgroundColor);
                
            toc.articleTitleLabel.setFont(theme.fontForKey("TableOfContents.Article.Font"));
            toc.articleTitleLabel.setTextColor(color);
            toc.articleTitleLabel.setBackgroundColor(backgroundColor);
            toc.articleTitleLabel.setMaxLines(Integer.MAX_VALUE);
            toc.articleTitleLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // The border colour is derived from the article background. The borders are then given
            // zero dimensions, and the first and last borders in each section are hidden above.
            toc.setArticleBorderColor(PPColorUtils.highlightColorForColor(backgroundColor));
            toc.setArticleBorderDimensions(new EdgeInsets(0,0,0,0));
        }

        {
            int backgroundColor = theme.colorForKey("TableOfContents.Section.BackgroundColor");
            int color = theme.colorForKey("TableOfContents.Section.TextColor");

            if (color == NO_COLOR)
                color = PPColorUtils.textColorForBackgroundColor(backgroundColor);

            toc.sectionTitleLabel.setFont(theme.fontForKey("TableOfContents.Section.Font"));
            toc.sectionTitleLabel.setTextColor(color);
            toc.sectionTitleLabel.setBackgroundColor(backgroundColor);
            toc.sectionTitleLabel.setMaxLines(Integer.MAX_VALUE);
            toc.sectionTitleLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        }

        {
            int backgroundColor = theme.colorForKey("TableOfContents.SelectionBackgroundColor");
            int color = theme.colorForKey("TableOfContents.SelectionTextColor");

            if (color == NO_COLOR)
                color = PPColorUtils.textColorForBackgroundColor(backgroundColor);

            toc.setSelectedBackgroundColor(backgroundColor);
            toc.setSelectedTextColor(color);
        }

        // The whole control uses the article background, so the area around the rows matches the
        // article rows.
        toc.setBackgroundColor(theme.colorForKey("TableOfContents.Article.BackgroundColor"));
        toc.setShadowWidth(0);

        toc.setDelegate(PPTableOfContentsDelegate.currentDelegate());
    }


    /**
     * This runs once for each new article or section view and assumes that view is a
     * RelativeLayout. With Unspecified the icon view is still added, but it is only centred
     * vertically and gets no left or right alignment rule.
     */
    @Override
    public void contentsDidAddControlsForItemType(final TableOfContentsControl contentsControl, TableOfContentsItemType itemType, View itemView) {

        if (currentIconStyle == IconStyle.None) return;

        if (itemType == TableOfContentsItemType.Article || itemType == TableOfContentsItemType.Section) {
            PPTheme theme = PPTheme.currentTheme();
            ImageView iconView = new ImageView(itemView.getContext());
            iconView.setScaleType(ImageView.ScaleType.FIT_START);
            iconView.setTag(KGTableOfContentsTagsAdditions.PPPTableOfContentsIconTag);
            // The icon is a square of tocIconSize with tocIconMargin on both sides, which matches
            // the gutter widening done in setupTableOfContents.
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams((int)theme.tocIconSize(), (int)theme.tocIconSize());
            iconParams.setMargins((int) theme.tocIconMargin(),0, (int) theme.tocIconMargin(), 0);
            iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
            if (currentIconStyle == IconStyle.Left)
                iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            else if (currentIconStyle == IconStyle.Right)
                iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ((RelativeLayout) itemView).addView(iconView, iconParams);
        }
    }


    /********************************************************************************************************
     *
     *  Public TableOfContentsDelegate Implementation
     *
     ********************************************************************************************************/

    @Override
    public void contentsWillRenderItemType(TableOfContentsControl contentsControl, TableOfContentsItemType itemType, int pageNumber, View itemView) {

        // The view tagged 5 inside the item is used as the title Label for both the ripple and the
        // colour overrides below.
        if (itemType == TableOfContentsItemType.Article || itemType == TableOfContentsItemType.Section) {

            Label label = (Label)itemView.findViewWithTag(5);

            // Set up the ripple effects with colors determined by style
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // The label's plain colour is read before its background is swapped for the ripple
                // drawable, and then put back through setMaterialBackgroundColor so the ripple
                // keeps the themed colour.
                if (label.getBackground() instanceof ColorDrawable)
                {
                    int backgroundResColor = ((ColorDrawable)label.getBackground()).getColor();
                    label.setBackgroundResource(R.drawable.ripple);
                    PPTheme.setMaterialBackgroundColor(label, backgroundResColor);
                }
            }

            // Page icon
            if (currentIconStyle != IconStyle.None) {
                Bitmap labelBitmap = null;
                // Icons are loaded only when the data source is a KGFilteredDataSource. For any
                // other source the bitmap stays null and any earlier icon is cleared.
                if (contentsControl.dataSource() instanceof KGFilteredDataSource) {
                    KGFilteredDataSource features = (KGFilteredDataSource) contentsControl.dataSource();
                    AtomEntry entry = features.entryForPageNumber(pageNumber);

                    // The icon address comes from the href of the entry's atom link whose rel is
                    // icon. A missing link, or data that fails to load, leaves the bitmap null.
                    URL url = entry.urlFromQuery("atom:link[@rel='icon']/@href");
                    if (url != null) {
                        byte[] data = DataUtils.dataWithContentsOfURL(url);
                        if (data != null)
                            labelBitmap = BitmapUtils.decodeByteArray(data);
                    }
                }

                // Setting to null will remove the icon
                ImageView iconView = (ImageView) itemView.findViewWithTag(KGTableOfContentsTagsAdditions.PPPTableOfContentsIconTag);
                if (iconView != null)
                    iconView.setImageBitmap(labelBitmap);
            }

            // Item status
            {
                boolean isSelectedSection = (contentsControl.selectedPageNumber == pageNumber);
                boolean isSection = itemType == TableOfContentsItemType.Section;

                // Overrides are skipped only for the selected article, which keeps the selection
                // colours. Sections always get their overrides, even when selected.
                if (!isSelectedSection || isSection) {

                    // Only the first toc_style property value is used; it is parsed into a key and
                    // value dictionary.
                    ArrayList<String> properties = contentsControl.dataSource().propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/toc_style");

                    if (properties != null && properties.size() > 0) {
                        String pugpigStyle = properties.get(0);
                        Dictionary stylesDictionary = PPStringUtils.dictionaryFromPugpigPropertyString(pugpigStyle);

                        int textColor;
                        int backgroundColor;

                        // Sections check sectioncolor and sectionbackgroundcolor first and fall
                        // back to color and backgroundcolor. Articles read only the generic keys.
                        // For example, a style with sectioncolor red and color blue gives red
                        // section text and blue article text.
                        String textColorCode = isSection ? (String)stylesDictionary.objectForKey("sectioncolor") : null;
                        String backgroundColorCode = isSection ? (String)stylesDictionary.objectForKey("sectionbackgroundcolor") : null;

                        if (textColorCode == null)
                            textColorCode = (String)stylesDictionary.objectForKey("color");
                        if (backgroundColorCode == null)
                            backgroundColorCode = (String)stylesDictionary.objectForKey("backgroundcolor");


                        // A missing key becomes the marker, so that attribute keeps the colour
                        // already set by the theme.
                        textColor = (textColorCode == null) ? NO_COLOR : PPColorUtils.colorFromString(textColorCode);
                        backgroundColor = (backgroundColorCode == null) ? NO_COLOR : PPColorUtils.colorFromString(backgroundColorCode);

                        if (textColor != NO_COLOR) {
                            label.setTextColor(textColor);
                        }

                        if (backgroundColor != NO_COLOR) {
                            // The background is applied to both the row and the label, so the full
                            // row shows the style colour and not just the text area.
                            PPTheme.setMaterialBackgroundColor(itemView, backgroundColor);
                            PPTheme.setMaterialBackgroundColor(label, backgroundColor);
                        }

                    }
                }
            }
        }
    }

    /**
     * Only articles and sections are measured; any other item type returns a height of 0.
     */
    @Override
    public float contentsHeightForItemType(TableOfContentsControl contentsControl, TableOfContentsItemType itemType, int pageNumber, float maxWidth) {

        float height = 0;

        if (itemType == TableOfContentsItemType.Article) {
            // Before the control has a width, the available width starts at Float.MAX_VALUE. The
            // left and right insets are then subtracted, and the title is measured with the same
            // label that renders it, so the height matches the row's font and line settings.
            Size maxSize = new Size((contentsControl.getWidth() > 0) ? contentsControl.getWidth() : Float.MAX_VALUE,Float.MAX_VALUE);
            maxSize.width -= contentsControl.articleEdgeInsets.left + contentsControl.articleEdgeInsets.right;

            Size size = StringUtils.stringSizeWithLabel(contentsControl.dataSource.titleForPageNumber(pageNumber),contentsControl.articleTitleLabel,maxSize);
            height = size.height;

        } else if (itemType == TableOfContentsItemType.Section) {
            Size maxSize = new Size((contentsControl.getWidth() > 0) ? contentsControl.getWidth() : Float.MAX_VALUE,Float.MAX_VALUE);
            maxSize.width -= contentsControl.sectionEdgeInsets.left + contentsControl.sectionEdgeInsets.right;

            Size size = StringUtils.stringSizeWithLabel(contentsControl.dataSource.sectionForPageNumber(pageNumber),contentsControl.sectionTitleLabel,maxSize);
            height = size.height;
        }

        return height;
    }


    /**
     * Unspecified is treated like None for the gutters, but unlike None it still gets an icon view
     * added and filled.
     */
    public static enum IconStyle {None, Left, Right, Unspecified};

}
