/*
 * Loads a visual theme from a property-list asset and turns its entries into colours, fonts,
 * sizes, booleans, integers and drawable ids that screens apply to Android views. A lookup first
 * tries a "~phone" or "~tablet" variant of a key, then the plain key, then an ordered chain of
 * fallback keys from a built-in map, so specific keys such as "Settings.RestoreButton.TextColor"
 * can inherit from general ones such as "PrimaryButton.TextColor". Resolved colours and fonts are
 * cached per theme instance, and density, scale and font-scale factors are computed once and
 * reused. The styling helpers combine these lookups, deriving contrasting text colours when a
 * theme colour is absent. Resources come from a context found at call time, preferring the top
 * activity, so most calls need the application to be running.
 */
package com.altero.pugpig.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.PPFileURLCache;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.sounds.SoundPlayerControl;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.URLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * A process-wide theme object: the static accessor hands out one shared instance, and the static
 * styling helpers read from that instance rather than from any instance they are called on.
 */
public class PPTheme {
    // MARK: Theme

    /// The shared instance for the app's current theme
    /// Implicitly loaded from a plist.
    static PPTheme sharedInstance;

    /**
     * Builds the shared theme from the "Theme" asset on first use and returns that same object
     * afterwards; it is rebuilt only if setCurrentTheme has set the field back to null.
     */
    public static PPTheme currentTheme() {
        if (sharedInstance == null) {
            sharedInstance = new PPTheme().init();
        }
        return sharedInstance;
    }

    /**
     * Point size used when a font size key resolves to nothing usable; it is multiplied by
     * FontScale and the display factors before use.
     */
    public static final float DEFAULT_FONT_SIZE = 16;

    // Sentinel colour value meaning no colour was found in the theme
    private static final int colorAuto = 65793;

    /**
     * Default setup that loads the asset named "Theme"; it returns this so currentTheme can create
     * and load the instance in one expression.
     */
    private PPTheme init() {
        return initWithListNamed("Theme");
    }

    /**
     * Replaces the instance that currentTheme returns; passing null makes the next currentTheme
     * call load the "Theme" asset again.
     */
    public static void setCurrentTheme(PPTheme value) {
        sharedInstance = value;
    }

    /**
     * Parsed theme entries keyed by name; setThemeDict swaps in a small default dictionary when
     * loading yields null, so lookups can dereference it without a null check.
     */
    private Dictionary _themeDict;
    /**
     * Key to ordered fallback-key list; built lazily by keysMap and kept for the life of the
     * instance.
     */
    private Dictionary _keysMap;
    /**
     * Theme key to resolved colour Integer, including the "no colour" sentinel, so a key that
     * resolves to nothing is not looked up again.
     */
    private Dictionary _colorCache;
    /**
     * Font cache keyed by the font key plus the final pixel size, so one font key at two default
     * sizes yields two entries.
     */
    private Dictionary _fontCache;
    /**
     * Screen density, filled on the first displayDensity call that finds a context; null means not
     * yet computed.
     */
    private Float _displayDensity = null;
    /**
     * Phone/tablet size factor, filled on first displayScale call; null means not yet computed.
     */
    private Float _displayScale = null;
    /**
     * Global font multiplier read from the "FontScale" entry on first use; null means not yet
     * read.
     */
    private Float _fontScale = null;

    /**
     * Returns the fallback table used by entryForKey. Each key maps to the keys tried in order
     * when it has no value of its own; an empty array means no fallback. Fallbacks chain because
     * entryForKey resolves each fallback key recursively, so "Splash.ProgressMessage.TextColor"
     * falls to "Loading.ProgressMessage.TextColor" and from there to "PrimaryColor". The table has
     * to stay free of cycles, or that recursion never returns.
     */
    private Dictionary keysMap() {
        if (_keysMap == null) {
                // Arguments alternate between a key String and its String[] of fallbacks;
                // DictionaryFromKeysAndObjects reads them in pairs, so an entry with a missing or
                // misplaced array breaks its casts.
                setKeysMap(DictionaryFromKeysAndObjects(
                    "FontScale", new String[]{},
                    "PrimaryButton.BackgroundColor", new String[]{"ButtonColor", "PrimaryColor"},
                    "PrimaryButton.Font", new String[]{"BoldFontName"},
                    "PrimaryButton.OutlineColor", new String[]{"ButtonColor", "PrimaryColor"},
                    "PrimaryButton.AllCaps", new String[]{},

                    "SecondaryButton.OutlineColor", new String[]{"ButtonColor", "PrimaryColor"},
                    "SecondaryButton.Font", new String[]{"BoldFontName"},
                    "SecondaryButton.AllCaps", new String[]{"PrimaryButton.AllCaps"},

                    "LockOrientation", new String[]{},

                    "Toolbar.NavigationIcon", new String[]{},
                    "Toolbar.Icons", new String[]{},
                    "Toolbar.BackgroundColor", new String[]{"ToolbarColor"},
                    "Toolbar.TintColor", new String[]{"SecondaryColor"},
                    "Toolbar.TextColor", new String[]{},
                    "Toolbar.Font", new String[]{"BoldFontName"},
                    "Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.TintColor"},

                    "ScrapbookOverlay.TextColor", new String[]{},
                    "ScrapbookOverlay.Font", new String[]{"FontName"},
                    "ScrapbookOverlay.FontSize", new String[]{},
                    
                    "Feeds.BackgroundImage.Landscape", new String[]{"Feeds.BackgroundImage", "BackgroundImage"},
                    "Feeds.BackgroundImage.Portrait", new String[]{"Feeds.BackgroundImage", "BackgroundImage"},
                    "Feeds.BackgroundColor", new String[]{"PrimaryBackgroundColor"},
                    
                    "Feeds.Title.TextColor", new String[]{"Feeds.TextColor"},
                    "Feeds.Title.Font", new String[]{"FontName"},
                    "Feeds.Title.FontSize", new String[]{},
                    
                    "Feeds.List.TextColor", new String[]{"SecondaryColor"},
                    "Feeds.List.BackgroundColor", new String[]{},
                    "Feeds.List.SelectionTextColor", new String[]{"PrimaryColor"},
                    "Feeds.List.SelectionBackgroundColor", new String[]{},
                    "Feeds.List.Font", new String[]{"BoldFontName"},
                    "Feeds.List.FontSize", new String[]{},
                    "Feeds.List.NumberOfLines", new String[]{},

                    "Splash.LockOrientation", new String[]{"LockOrientation"},

                    "Loading.ProgressMessage.TextColor", new String[]{"PrimaryColor"},
                    "Loading.ProgressMessage.Font", new String[]{"FontName"},
                    "Loading.ProgressMessage.FontSize", new String[]{},
                    "Loading.ProgressBarColor", new String[]{"PrimaryButton.BackgroundColor"},

                    "Splash.ProgressMessage.TextColor", new String[]{"Loading.ProgressMessage.TextColor"},
                    "Splash.ProgressMessage.Font", new String[]{"Loading.ProgressMessage.Font"},
                    "Splash.ProgressMessage.FontSize", new String[]{"Loading.ProgressMessage.FontSize"},
                    "Splash.ProgressBarColor", new String[]{"Loading.ProgressBarColor"},

                    "Picker.LockOrientation", new String[]{"LockOrientation"},
                    "Picker.VerticalLayout", new String[]{},
                    "Picker.BackgroundImage", new String[]{"BackgroundImage"},
                    "Picker.BackgroundColor", new String[]{"PrimaryBackgroundColor"},
                    "Picker.IconColor", new String[]{"SecondaryColor"},

                    "Picker.Description.TextColor", new String[]{"Picker.TextColor"},
                    "Picker.Description.Font", new String[]{"FontName"},
                    "Picker.Description.FontSize", new String[]{},

                    "Picker.EditionLabel.TextColor", new String[]{"Picker.TextColor"},
                    "Picker.EditionLabel.Font", new String[]{"FontName"},
                    "Picker.EditionLabel.FontSize", new String[]{},

                    "Picker.HeroStatusLabel.BackgroundColor", new String[]{"Picker.EditionStatusLabel.BackgroundColor"},
                    "Picker.HeroStatusLabel.TextColor", new String[]{"Picker.EditionStatusLabel.TextColor"},

                    "Picker.EditionStatusLabel.BackgroundColor", new String[]{"PrimaryColor"},
                    "Picker.EditionStatusLabel.TextColor", new String[]{},
                    "Picker.EditionStatusLabel.Font", new String[]{"BoldFontName"},
                    "Picker.EditionStatusLabel.FontSize", new String[]{},

                    "Picker.NoDocumentsLabel.Font", new String[]{"FontName"},
                    "Picker.NoDocumentsLabel.FontSize", new String[]{},

                    "Picker.Toolbar.NavigationIcon", new String[]{},
                    "Picker.Toolbar.Icons", new String[]{},
                    "Picker.Toolbar.BackgroundColor", new String[]{"Toolbar.BackgroundColor"},
                    "Picker.Toolbar.TintColor", new String[]{"Toolbar.TintColor"},
                    "Picker.Toolbar.TextColor", new String[]{"Toolbar.IconColor"},
                    "Picker.Toolbar.Font", new String[]{"Toolbar.Font"},
                    "Picker.Toolbar.FontSize", new String[]{"Toolbar.FontSize"},
                    "Picker.Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.ActionSheet.TintColor"},

                    "Picker.Filters.Toolbar.NavigationIcon", new String[]{},
                    "Picker.Filters.Toolbar.Icons", new String[]{},
                    "Picker.Filters.Toolbar.BackgroundColor", new String[]{"Settings.Toolbar.BackgroundColor"},
                    "Picker.Filters.Toolbar.TintColor", new String[]{"Settings.Toolbar.TintColor"},
                    "Picker.Filters.Toolbar.TextColor", new String[]{"Settings.Toolbar.TextColor"},
                    "Picker.Filters.Toolbar.Font", new String[]{"Settings.Toolbar.Font"},
                    "Picker.Filters.Toolbar.FontSize", new String[]{"Settings.Toolbar.FontSize"},
                    "Picker.Filters.Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.ActionSheet.TintColor"},

                    "Picker.Filters.TextColor", new String[]{"Settings.Menu.TextColor"},
                    "Picker.Filters.BackgroundColor", new String[]{"Settings.BackgroundColor"},
                    "Picker.Filters.SelectionTextColor", new String[]{"Settings.SelectionTextColor"},
                    "Picker.Filters.SelectionBackgroundColor", new String[]{"Settings.SelectionBackgroundColor"},
                    "Picker.Filters.Font", new String[]{"BoldFontName"},
                    "Picker.Filters.FontSize", new String[]{},

                    "Document.LockOrientation", new String[]{"LockOrientation"},
                    "Document.BackgroundImage", new String[]{"BackgroundImage"},
                    "Document.BackgroundColor", new String[]{"PrimaryBackgroundColor"},
                    "Document.TextColor", new String[]{},
                    "Document.Page.BackgroundColor", new String[]{},
                    "Document.Page.DarkBackgroundColor", new String[]{},

                    "Document.Toolbar.NavigationIcon", new String[]{},
                    "Document.Toolbar.Icons", new String[]{},
                    "Document.Toolbar.BackgroundColor", new String[]{"Toolbar.BackgroundColor"},
                    "Document.Toolbar.TintColor", new String[]{"Toolbar.TintColor"},
                    "Document.Toolbar.TextColor", new String[]{"Toolbar.TextColor"},
                    "Document.Toolbar.Font", new String[]{"Toolbar.Font"},
                    "Document.Toolbar.FontSize", new String[]{"Toolbar.FontSize"},
                    "Document.Toolbar.FontSize", new String[]{"Toolbar.FontSize"},
                    "Document.Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.ActionSheet.TintColor"},

                    "Document.TitleLabel.TextColor", new String[]{"Document.TextColor"},
                    "Document.TitleLabel.Font", new String[]{"BoldFontName"},
                    "Document.TitleLabel.FontSize", new String[]{},

                    "Document.DateLabel.TextColor", new String[]{"Document.TextColor"},
                    "Document.DateLabel.Font", new String[]{"BoldFontName"},
                    "Document.DateLabel.FontSize", new String[]{},

                    "Document.PageTitleLabel.TextColor", new String[]{"Document.TextColor"},
                    "Document.PageTitleLabel.Font", new String[]{"BoldFontName"},
                    "Document.PageTitleLabel.FontSize", new String[]{},

                    "Document.DescriptionLabel.TextColor", new String[]{"Document.TextColor"},
                    "Document.DescriptionLabel.Font", new String[]{"FontName"},
                    "Document.DescriptionLabel.FontSize", new String[]{},

                    "Document.DownloadSizeLabel.TextColor", new String[]{"Document.TextColor", "PrimaryColor"},
                    "Document.DownloadSizeLabel.Font", new String[]{"FontName"},
                    "Document.DownloadSizeLabel.FontSize", new String[]{},

                    "Document.ScrapbookOverlay.TextColor", new String[]{"ScrapbookOverlay.TextColor"},
                    "Document.ScrapbookOverlay.Font", new String[]{"ScrapbookOverlay.Font"},
                    "Document.ScrapbookOverlay.FontSize", new String[]{"ScrapbookOverlay.FontSize"},
                    "Document.IconColor", new String[]{"SecondaryColor"},

                    "Document.SearchControl.HighlightColor", new String[]{"Document.SearchControl.SelectionBackgroundColor"},
                    "Document.SearchControl.BackgroundColor",  new String[]{"Document.Popovers.BackgroundColor", "PrimaryBackgroundColor"},
                    "Document.SearchControl.SelectionBackgroundColor",  new String[]{"Document.Popovers.SelectionBackgroundColor", "SelectionBackgroundColor"},
                    "Document.SearchControl.ShowTitle",  new String[]{"SearchControl.ShowTitle"},

                    "Document.SearchControl.Title.TextColor", new String[]{"Document.SearchControl.TextColor"},
                    "Document.SearchControl.Title.SelectionTextColor", new String[]{"Document.SearchControl.SelectionTextColor"},
                    "Document.SearchControl.TextColor", new String[]{"Document.Popovers.TextColor"},
                    "Document.SearchControl.SelectionTextColor", new String[]{"Document.Popovers.SelectionTextColor"},

                    "Document.SoundPlayer.BackgroundColor", new String[]{"Document.Popovers.BackgroundColor", "PrimaryBackgroundColor"},
                    "Document.SoundPlayer.ActivePageBackgroundColor", new String[]{"SecondaryBackgroundColor"},
                    "Document.SoundPlayer.SelectionBackgroundColor", new String[]{"SelectionBackgroundColor"},
                    "Document.SoundPlayer.TextColor", new String[]{"Document.Popovers.TextColor"},
                    "Document.SoundPlayer.ActivePageTextColor", new String[]{},
                    "Document.SoundPlayer.TitleLabel.Font", new String[]{"FontName"},
                    "Document.SoundPlayer.TitleLabel.TextColor", new String[]{"Document.SoundPlayer.TextColor"},
                    "Document.SoundPlayer.TitleLabel.SelectionTextColor", new String[]{"Document.Popovers.SelectionTextColor"},
                    "Document.SoundPlayer.ArtistLabel.Font", new String[]{"FontName"},
                    "Document.SoundPlayer.ArtistLabel.TextColor", new String[]{"Document.SoundPlayer.TextColor"},
                    "Document.SoundPlayer.ArtistLabel.SelectionTextColor", new String[]{"Document.Popovers.SelectionTextColor"},
                    "Document.SoundPlayer.PlayingAnimationColor", new String[]{},

                    "Document.ActionButton.BackgroundColor", new String[]{"PrimaryButton.BackgroundColor"},
                    "Document.ActionButton.OutlineColor", new String[]{"PrimaryButton.OutlineColor"},
                    "Document.ActionButton.TextColor", new String[]{"PrimaryButton.TextColor"},
                    "Document.ActionButton.Font", new String[]{"PrimaryButton.Font"},
                    "Document.ActionButton.FontSize", new String[]{"PrimaryButton.FontSize"},
                    "Document.ActionButton.AllCaps", new String[]{"PrimaryButton.AllCaps"},

                    "Document.PreviewButton.BackgroundColor", new String[]{"SecondaryButton.BackgroundColor"},
                    "Document.PreviewButton.OutlineColor", new String[]{"SecondaryButton.OutlineColor"},
                    "Document.PreviewButton.TextColor", new String[]{"SecondaryButton.TextColor"},
                    "Document.PreviewButton.Font", new String[]{"SecondaryButton.Font"},
                    "Document.PreviewButton.FontSize", new String[]{"SecondaryButton.FontSize"},
                    "Document.PreviewButton.AllCaps", new String[]{"SecondaryButton.AllCaps"},

                    "Document.SubscribeButton.BackgroundColor", new String[]{"SecondaryButton.BackgroundColor"},
                    "Document.SubscribeButton.OutlineColor", new String[]{"SecondaryButton.OutlineColor"},
                    "Document.SubscribeButton.TextColor", new String[]{"SecondaryButton.TextColor"},
                    "Document.SubscribeButton.Font", new String[]{"SecondaryButton.Font"},
                    "Document.SubscribeButton.FontSize", new String[]{"SecondaryButton.FontSize"},
                    "Document.SubscribeButton.AllCaps",  new String[]{"SecondaryButton.AllCaps"},

                    "Document.ArchiveButton.BackgroundColor", new String[]{"SecondaryButton.BackgroundColor"},
                    "Document.ArchiveButton.OutlineColor", new String[]{"SecondaryButton.OutlineColor"},
                    "Document.ArchiveButton.TextColor", new String[]{"SecondaryButton.TextColor"},
                    "Document.ArchiveButton.Font", new String[]{"SecondaryButton.Font"},
                    "Document.ArchiveButton.FontSize", new String[]{"SecondaryButton.FontSize"},
                    "Document.ArchiveButton.AllCaps", new String[]{"SecondaryButton.AllCaps"},

                    "Document.CancelButton.BackgroundColor", new String[]{"SecondaryButton.BackgroundColor"},
                    "Document.CancelButton.OutlineColor", new String[]{"SecondaryButton.OutlineColor"},
                    "Document.CancelButton.TextColor", new String[]{"SecondaryButton.TextColor"},
                    "Document.CancelButton.Font", new String[]{"SecondaryButton.Font"},
                    "Document.CancelButton.FontSize", new String[]{"SecondaryButton.FontSize"},
                    "Document.CancelButton.AllCaps", new String[]{"SecondaryButton.AllCaps"},

                    "Document.LoginButton.BackgroundColor", new String[]{"SecondaryButton.BackgroundColor"},
                    "Document.LoginButton.OutlineColor", new String[]{"SecondaryButton.OutlineColor"},
                    "Document.LoginButton.TextColor", new String[]{"SecondaryButton.TextColor"},
                    "Document.LoginButton.Font", new String[]{"SecondaryButton.Font"},
                    "Document.LoginButton.FontSize", new String[]{"SecondaryButton.FontSize"},
                    "Document.LoginButton.AllCaps", new String[]{"SecondaryButton.AllCaps"},

                    "Scrapbook.LockOrientation", new String[]{"LockOrientation"},
                    "Scrapbook.BackgroundImage", new String[]{"Document.BackgroundImage"},
                    "Scrapbook.BackgroundColor", new String[]{"Document.BackgroundColor"},
                    "Scrapbook.Page.BackgroundColor", new String[]{"Document.Page.BackgroundColor"},
                    "Scrapbook.Page.DarkBackgroundColor", new String[]{"Document.Page.DarkBackgroundColor"},
                    "Scrapbook.TextColor", new String[]{},

                    "Scrapbook.Toolbar.NavigationIcon", new String[]{"Document.Toolbar.NavigationIcon"},
                    "Scrapbook.Toolbar.Icons", new String[]{"Document.Toolbar.Icons"},
                    "Scrapbook.Toolbar.BackgroundColor", new String[]{"Toolbar.BackgroundColor"},
                    "Scrapbook.Toolbar.TintColor", new String[]{"Toolbar.TintColor"},
                    "Scrapbook.Toolbar.TextColor", new String[]{"Toolbar.TextColor"},
                    "Scrapbook.Toolbar.Font", new String[]{"Toolbar.Font"},
                    "Scrapbook.Toolbar.FontSize", new String[]{"Toolbar.FontSize"},
                    "Scrapbook.Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.ActionSheet.TintColor"},

                    "Scrapbook.TitleLabel.TextColor", new String[]{"Scrapbook.TextColor", "Document.TitleLabel.TextColor" },
                    "Scrapbook.TitleLabel.Font", new String[]{"BoldFontName"},
                    "Scrapbook.TitleLabel.FontSize", new String[]{},

                    "Scrapbook.DateLabel.TextColor", new String[]{"Scrapbook.TextColor", "Document.DateLabel.TextColor" },
                    "Scrapbook.DateLabel.Font", new String[]{"Document.DateLabel.Font"},
                    "Scrapbook.DateLabel.FontSize", new String[]{"Document.DateLabel.FontSize"},

                    "Scrapbook.PageTitleLabel.TextColor", new String[]{"Scrapbook.TextColor", "Document.PageTitleLabel.TextColor"},
                    "Scrapbook.PageTitleLabel.Font", new String[]{"Document.PageTitleLabel.Font"},
                    "Scrapbook.PageTitleLabel.FontSize", new String[]{"Document.PageTitleLabel.FontSize"},
                    
                    "Scrapbook.DescriptionLabel.TextColor", new String[]{"Scrapbook.TextColor", "Document.DescriptionLabel.TextColor"},
                    "Scrapbook.DescriptionLabel.Font", new String[]{"Document.DescriptionLabel.Font"},
                    "Scrapbook.DescriptionLabel.FontSize", new String[]{"Document.DescriptionLabel.FontSize"},

                    "Scrapbook.IconColor", new String[]{"Document.IconColor"},
                    "Scrapbook.SearchControl.HighlightColor", new String[]{"Scrapbook.SearchControl.SelectionBackgroundColor"},
                    "Scrapbook.SearchControl.BackgroundColor", new String[]{"Scrapbook.Popovers.BackgroundColor", "Document.Popovers.BackgroundColor", "PrimaryBackgroundColor"},
                    "Scrapbook.SearchControl.SelectionBackgroundColor", new String[]{"Scrapbook.Popovers.SelectionBackgroundColor", "Document.Popovers.SelectionBackgroundColor", "SelectionBackgroundColor"},
                    "Scrapbook.SearchControl.ShowTitle", new String[]{"SearchControl.ShowTitle"},

                    "Scrapbook.SearchControl.Title.TextColor", new String[]{"Scrapbook.SearchControl.TextColor"},
                    "Scrapbook.SearchControl.Title.SelectionTextColor", new String[]{"Scrapbook.SearchControl.SelectionTextColor"},
                    "Scrapbook.SearchControl.TextColor", new String[]{"Scrapbook.Popovers.TextColor", "Document.Popovers.TextColor"},
                    "Scrapbook.SearchControl.SelectionTextColor", new String[]{"Scrapbook.Popovers.SelectionTextColor", "Document.Popovers.SelectionTextColor"},

                    "Scrapbook.SearchControl.ShowTitle", new String[]{},

                    "TableOfContents.BackgroundColor", new String[]{"SecondaryBackgroundColor"},
                    "TableOfContents.BorderColor", new String[]{"SecondaryBackgroundColor"},
                    "TableOfContents.BorderWidth", new String[]{},
                    "TableOfContents.ShowSectionHeaders", new String[]{},
                    
                    "TableOfContents.Article.BackgroundColor", new String[]{"TableOfContents.BackgroundColor", "SecondaryBackgroundColor"},
                    "TableOfContents.Section.BackgroundColor", new String[]{"TableOfContents.BackgroundColor", "SecondaryBackgroundColor"},
                    "TableOfContents.Article.TextColor", new String[]{"TableOfContents.TextColor"},
                    "TableOfContents.Section.TextColor", new String[]{"TableOfContents.TextColor"},
                    "TableOfContents.ArticleRow.BackgroundColor", new String[]{"TableOfContents.BackgroundColor"},
                    "TableOfContents.Article.Font", new String[]{"FontName"},
                    "TableOfContents.Article.FontSize", new String[]{},
                    "TableOfContents.Article.NumberOfLines", new String[]{},
                    "TableOfContents.Section.Font", new String[]{"BoldFontName"},
                    "TableOfContents.Section.FontSize", new String[]{},

                    "TableOfContents.SelectionBackgroundColor", new String[]{"SelectionBackgroundColor"},
                    "TableOfContents.SelectionTextColor", new String[]{"SelectionTextColor"},

                    "TableOfContents.Header.BackgroundColor", new String[]{"TableOfContents.BackgroundColor", "SecondaryBackgroundColor"},
                    "TableOfContents.Header.TextColor", new String[]{"TableOfContents.TextColor"},
                    "TableOfContents.Header.Font", new String[]{"BoldFontName"},
                    "TableOfContents.Header.FontSize", new String[]{},

                    "TableOfContents.Timeline.BackgroundColor", new String[]{"TableOfContents.BackgroundColor"},
                    "TableOfContents.Timeline.BorderWidth", new String[]{"TableOfContents.BorderWidth"},
                    "TableOfContents.Timeline.BorderColor", new String[]{"TableOfContents.BorderColor"},
                    "TableOfContents.Timeline.Spacing", new String[]{"TableOfContents.Spacing"},

                    "TableOfContents.Timeline.Section.Font", new String[]{"TableOfContents.Section.Font"},
                    "TableOfContents.Timeline.Section.FontSize", new String[]{"TableOfContents.Section.FontSize"},
                    "TableOfContents.Timeline.Section.TextColor", new String[]{"TableOfContents.Section.TextColor"},
                    "TableOfContents.Timeline.Section.BackgroundColor", new String[]{"TableOfContents.Section.BackgroundColor"},

                    "TableOfContents.Timeline.Article.Font", new String[]{"TableOfContents.Article.Font"},
                    "TableOfContents.Timeline.Article.FontSize", new String[]{"TableOfContents.Article.FontSize"},
                    "TableOfContents.Timeline.Article.TextColor", new String[]{"TableOfContents.Article.TextColor"},
                    "TableOfContents.Timeline.Article.BackgroundColor", new String[]{"TableOfContents.Article.BackgroundColor"},

                    "TableOfContents.Timeline.Timestamp.Font", new String[]{"TableOfContents.Section.Font"},
                    "TableOfContents.Timeline.Timestamp.FontSize", new String[]{"TableOfContents.Section.FontSize"},
                    "TableOfContents.Timeline.Timestamp.TextColor", new String[]{"TableOfContents.Section.TextColor"},
                    "TableOfContents.Timeline.Timestamp.BackgroundColor", new String[]{"TableOfContents.Section.BackgroundColor"},

                    "TableOfContents.Timeline.Selection.BackgroundColor", new String[]{"TableOfContents.Selection.BackgroundColor"},
                    "TableOfContents.Timeline.Selection.TextColor", new String[]{"TableOfContents.Selection.TextColor"},
                    "TableOfContents.Timeline.Selection.BorderColor", new String[]{"TableOfContents.Selection.BorderColor"},

                    "TableOfContents.PullToRefresh.Label.TextColor", new String[]{"PrimaryBackgroundColor"},
                    "TableOfContents.PullToRefresh.Label.Font", new String[]{"TableOfContents.Header.Font"},
                    "TableOfContents.PullToRefresh.BackgroundColor", new String[]{"PrimaryColor"},
                    "TableOfContents.PullToRefresh.Arrow", new String[]{"TableOfContents.PullToRefresh.Label.TextColor"},

                    "TableOfContents.PullToRefresh.Label.PullToRefresh.TextColor", new String[]{"TableOfContents.PullToRefresh.Label.TextColor"},
                    "TableOfContents.PullToRefresh.Label.PullToRefresh.Font", new String[]{"TableOfContents.PullToRefresh.Label.Font"},
                    "TableOfContents.PullToRefresh.BackgroundColor.PullToRefresh", new String[]{"TableOfContents.PullToRefresh.BackgroundColor"},
                    "TableOfContents.PullToRefresh.Arrow.PullToRefresh", new String[]{"TableOfContents.PullToRefresh.Label.PullToRefresh.TextColor", "TableOfContents.PullToRefresh.Arrow"},

                    "TableOfContents.PullToRefresh.Label.ReleaseToRefresh.TextColor", new String[]{"PrimaryColor"},
                    "TableOfContents.PullToRefresh.Label.ReleaseToRefresh.Font", new String[]{"TableOfContents.PullToRefresh.Label.Font"},
                    "TableOfContents.PullToRefresh.BackgroundColor.ReleaseToRefresh", new String[]{"PrimaryBackgroundColor"},
                    "TableOfContents.PullToRefresh.ReleaseToRefresh.Arrow", new String[]{"TableOfContents.PullToRefresh.Label.ReleaseToRefresh.TextColor", "TableOfContents.PullToRefresh.Arrow"},

                    "TableOfContents.PullToRefresh.Label.Refreshing.TextColor", new String[]{"TableOfContents.PullToRefresh.Label.TextColor"},
                    "TableOfContents.PullToRefresh.Label.Refreshing.Font", new String[]{"TableOfContents.PullToRefresh.Label.Font"},
                    "TableOfContents.PullToRefresh.BackgroundColor.Refreshing", new String[]{"TableOfContents.PullToRefresh.BackgroundColor"},
                    "TableOfContents.PullToRefresh.Refreshing.Arrow", new String[]{"TableOfContents.PullToRefresh.Label.Refreshing.TextColor", "TableOfContents.PullToRefresh.Arrow"},

                    "TableOfContents.LatestNews.Heading.Font", new String[]{"BoldFontName"},
                    "TableOfContents.LatestNews.Article.Font", new String[]{"FontName"},
                    "TableOfContents.LatestNews.Heading.TextColor", new String[]{"TableOfContents.LatestNews.TextColor"},
                    "TableOfContents.LatestNews.Article.TextColor", new String[]{"TableOfContents.LatestNews.TextColor"},

                    "TableOfContents.Toolbar.NavigationIcon", new String[]{},
                    "TableOfContents.Toolbar.Icons", new String[]{},
                    "TableOfContents.Toolbar.BackgroundColor", new String[]{"Document.Toolbar.BackgroundColor"},
                    "TableOfContents.Toolbar.TextColor", new String[]{"Document.Toolbar.TextColor"},
                    "TableOfContents.Toolbar.TintColor", new String[]{"Document.Toolbar.TintColor"},
                    "TableOfContents.Toolbar.Font", new String[]{"Document.Toolbar.Font"},
                    "TableOfContents.Toolbar.FontSize", new String[]{"Document.Toolbar.FontSize"},
                    "TableOfContents.Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.ActionSheet.TintColor"},

                    "Settings.LockOrientation", new String[]{"LockOrientation"},
                    "Settings.BackgroundColor", new String[]{"SecondaryBackgroundColor"},
                    "Settings.TextColor", new String[]{},
                    "Settings.Font", new String[]{"FontName"},
                    "Settings.FontSize", new String[]{},

                    "Settings.Menu.TextColor", new String[]{},
                    "Settings.Menu.Font", new String[]{"BoldFontName"},
                    "Settings.Menu.FontSize", new String[]{},
                    "Settings.SelectionBackgroundColor", new String[]{"SelectionBackgroundColor"},
                    "Settings.SelectionTextColor", new String[]{"SelectionTextColor"},

                    "Settings.Title.TextColor", new String[]{"Settings.TextColor"},
                    "Settings.Title.Font", new String[]{"BoldFontName"},
                    "Settings.Title.FontSize", new String[]{},

                    "Settings.Header.TextColor", new String[]{"Settings.TextColor"},
                    "Settings.Header.Font", new String[]{"FontName"},
                    "Settings.Header.FontSize", new String[]{},

                    "Settings.LinkTextColor", new String[]{"Settings.Title.TextColor"},

                    "Settings.SegmentedControl.NormalColor", new String[]{"Settings.TextColor"},
                    "Settings.SegmentedControl.SelectionColor", new String[]{"PrimaryColor"},

                    "Settings.TextField.Font", new String[]{"FontName"},
                    "Settings.TextField.FontSize", new String[]{},

                    "Settings.IconColor", new String[]{"SecondaryColor"},
                    "Settings.Switch.TintColor", new String[]{"PrimaryColor"},
                    "Settings.Switch.OnTintColor", new String[]{"PrimaryColor"},
                    "Settings.Switch.ThumbTintColor", new String[]{},
                    "Settings.Slider.ImageTintColor", new String[]{"Settings.TextColor"},
                    "Settings.Slider.TintColor", new String[]{},
                    "Settings.Slider.ThumbTintColor", new String[]{},

                    "Settings.Toolbar.NavigationIcon", new String[]{},
                    "Settings.Toolbar.Icons", new String[]{},
                    "Settings.Toolbar.BackgroundColor", new String[]{"Settings.BackgroundColor"},
                    "Settings.Toolbar.TintColor", new String[]{"Settings.IconColor"},
                    "Settings.Toolbar.TextColor", new String[]{"Settings.Title.TextColor"},
                    "Settings.Toolbar.Font", new String[]{"Settings.Font"},
                    "Settings.Toolbar.FontSize", new String[]{"Settings.FontSize"},
                    "Settings.Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.ActionSheet.TintColor"},

                    "Settings.Details.Toolbar.NavigationIcon", new String[]{"Settings.Toolbar.NavigationIcon"},
                    "Settings.Details.Toolbar.Icons", new String[]{"Settings.Toolbar.Icons"},
                    "Settings.Details.Toolbar.BackgroundColor", new String[]{"Settings.Toolbar.BackgroundColor"},
                    "Settings.Details.Toolbar.TintColor", new String[]{"Settings.Toolbar.TintColor"},
                    "Settings.Details.Toolbar.TextColor", new String[]{"Settings.Toolbar.TextColor"},
                    "Settings.Details.Toolbar.Font", new String[]{"Settings.Toolbar.Font"},
                    "Settings.Details.Toolbar.FontSize", new String[]{"Settings.Toolbar.FontSize"},
                    "Settings.Details.Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.ActionSheet.TintColor"},

                    "Settings.RestoreButton.BackgroundColor", new String[]{"PrimaryButton.BackgroundColor"},
                    "Settings.RestoreButton.OutlineColor", new String[]{"PrimaryButton.OutlineColor"},
                    "Settings.RestoreButton.TextColor", new String[]{"PrimaryButton.TextColor"},
                    "Settings.RestoreButton.Font", new String[]{"PrimaryButton.Font"},
                    "Settings.RestoreButton.FontSize", new String[]{"PrimaryButton.FontSize"},

                    "Settings.SubscribeButton.BackgroundColor", new String[]{"PrimaryButton.BackgroundColor"},
                    "Settings.SubscribeButton.OutlineColor", new String[]{"PrimaryButton.OutlineColor"},
                    "Settings.SubscribeButton.TextColor", new String[]{"PrimaryButton.TextColor"},
                    "Settings.SubscribeButton.Font", new String[]{"PrimaryButton.Font"},
                    "Settings.SubscribeButton.FontSize", new String[]{"PrimaryButton.FontSize"},
                    "Settings.SubscribeButton.AllCaps", new String[]{"PrimaryButton.AllCaps"},

                    "Settings.LoginButton.BackgroundColor", new String[]{"PrimaryButton.BackgroundColor"},
                    "Settings.LoginButton.OutlineColor", new String[]{"PrimaryButton.OutlineColor"},
                    "Settings.LoginButton.TextColor", new String[]{"PrimaryButton.TextColor"},
                    "Settings.LoginButton.Font", new String[]{"PrimaryButton.Font"},
                    "Settings.LoginButton.FontSize", new String[]{"PrimaryButton.FontSize"},
                    "Settings.LoginButton.AllCaps", new String[]{"PrimaryButton.AllCaps"},

                    "Settings.ResetButton.BackgroundColor", new String[]{"PrimaryButton.BackgroundColor"},
                    "Settings.ResetButton.OutlineColor", new String[]{"PrimaryButton.OutlineColor"},
                    "Settings.ResetButton.TextColor", new String[]{"PrimaryButton.TextColor"},
                    "Settings.ResetButton.Font", new String[]{"PrimaryButton.Font"},
                    "Settings.ResetButton.FontSize", new String[]{"PrimaryButton.FontSize"},
                    "Settings.ResetButton.AllCaps", new String[]{"PrimaryButton.AllCaps"},

                    "Settings.AutoArchiveButton.BackgroundColor", new String[]{"PrimaryButton.BackgroundColor"},
                    "Settings.AutoArchiveButton.OutlineColor", new String[]{"PrimaryButton.OutlineColor"},
                    "Settings.AutoArchiveButton.TextColor", new String[]{"PrimaryButton.TextColor"},
                    "Settings.AutoArchiveButton.Font", new String[]{"PrimaryButton.Font"},
                    "Settings.AutoArchiveButton.FontSize", new String[]{"PrimaryButton.FontSize"},
                    "Settings.AutoArchiveButton.AllCaps", new String[]{"PrimaryButton.AllCaps"},

                    "Settings.RateButton.BackgroundColor", new String[]{"PrimaryButton.BackgroundColor"},
                    "Settings.RateButton.OutlineColor", new String[]{"PrimaryButton.OutlineColor"},
                    "Settings.RateButton.TextColor", new String[]{"PrimaryButton.TextColor"},
                    "Settings.RateButton.Font", new String[]{"PrimaryButton.Font"},
                    "Settings.RateButton.FontSize", new String[]{"PrimaryButton.FontSize"},
                    "Settings.RateButton.AllCaps", new String[]{"PrimaryButton.AllCaps"},

                    "Settings.SlideshowButton.BackgroundColor", new String[]{"PrimaryButton.BackgroundColor"},
                    "Settings.SlideshowButton.OutlineColor", new String[]{"PrimaryButton.OutlineColor"},
                    "Settings.SlideshowButton.TextColor", new String[]{"PrimaryButton.TextColor"},
                    "Settings.SlideshowButton.Font", new String[]{"PrimaryButton.Font"},
                    "Settings.SlideshowButton.FontSize", new String[]{"PrimaryButton.FontSize"},
                    "Settings.SlideshowButton.AllCaps", new String[]{"PrimaryButton.AllCaps"},

                    "Paywall.BackgroundColor", new String[]{"PrimaryBackgroundColor"},

                    "Paywall.Header.BackgroundColor", new String[]{"TableOfContents.Header.BackgroundColor"},
                    "Paywall.Header.TextColor", new String[]{"TableOfContents.Header.TextColor"},
                    "Paywall.Header.Font", new String[]{"TableOfContents.Header.Font"},

                    "Paywall.Message.TextColor", new String[]{"TableOfContents.Header.TextColor"},
                    "Paywall.Message.Font", new String[]{"TableOfContents.Header.Font"},

                    "Paywall.Description.BackgroundColor", new String[]{},
                    "Paywall.ArticleTitle.TextColor", new String[]{"TableOfContents.ArticleTitle.TextColor"},
                    "Paywall.ArticleTitle.Font", new String[]{"TableOfContents.ArticleTitle.Font"},
                    "Paywall.Authors.TextColor", new String[]{"TableOfContents.ArticleTitle.TextColor"},
                    "Paywall.Authors.Font", new String[]{"TableOfContents.ArticleTitle.Font"},
                    "Paywall.Summary.TextColor", new String[]{"TableOfContents.ArticleTitle.TextColor"},
                    "Paywall.Summary.Font", new String[]{"TableOfContents.ArticleTitle.Font"},

                    "Paywall.ActionButton.BackgroundColor", new String[]{"Document.ActionButton.BackgroundColor"},
                    "Paywall.ActionButton.OutlineColor", new String[]{"Document.ActionButton.OutlineColor"},
                    "Paywall.ActionButton.TextColor", new String[]{"Document.ActionButton.TextColor"},
                    "Paywall.ActionButton.Font", new String[]{"Document.ActionButton.Font"},
                    "Paywall.ActionButton.FontSize", new String[]{"Document.ActionButton.FontSize"},
                    "Paywall.ActionButton.AllCaps", new String[]{"Document.ActionButton.AllCaps"},

                    "Document.Products.Title.TextColor", new String[]{},
                    "Document.Products.Title.Font", new String[]{"FontName"},
                    "Document.Products.Title.FontSize", new String[]{},
                    "Document.Products.Subtitle.TextColor", new String[]{},
                    "Document.Products.Subtitle.Font", new String[]{"FontName"},
                    "Document.Products.Subtitle.FontSize", new String[]{},
                    "Document.Products.Price.TextColor", new String[]{},
                    "Document.Products.Price.Font", new String[]{"BoldFontName"},
                    "Document.Products.Price.FontSize", new String[]{},
                    "Document.Products.Description.TextColor", new String[]{},
                    "Document.Products.Description.Font", new String[]{"FontName"},
                    "Document.Products.Description.FontSize", new String[]{},
                    "Document.Products.BackgroundColor", new String[]{},
                    "Document.Products.InformationBackgroundColor", new String[]{},
                    "Document.Products.Toolbar.BackgroundColor", new String[]{"Toolbar.BackgroundColor"},
                    "Document.Products.Toolbar.TintColor", new String[]{"Toolbar.TintColor"},
                    "Document.Products.NavigationTintColor", new String[]{},
                    "Document.Products.NavigationBackgroundColor", new String[]{},
                    "Document.Products.IconColor", new String[]{},
                    "Document.Products.IconBackgroundColor", new String[]{},
                    "Document.Products.Gallery.BackgroundColor", new String[]{},
                    "Document.Products.Gallery.SelectedColor", new String[]{},
                    "Document.Products.BorderColor", new String[]{},
                    "Document.Products.BorderWidth", new String[]{},
                    "Document.Products.Overlay.TextColor", new String[]{"ScrapbookOverlay.TextColor"},
                    "Document.Products.Overlay.Font", new String[]{"ScrapbookOverlay.Font"},
                    "Document.Products.Overlay.FontSize", new String[]{"ScrapbookOverlay.FontSize"},

                    "ImageViewer.BackgroundColor", new String[]{},
                    "ImageViewer.Caption.ShouldOverlayImage", new String[]{},
                    "ImageViewer.Caption.Show", new String[]{},
                    "ImageViewer.Caption.NumberOfLines", new String[]{},
                    "ImageViewer.Caption.BackgroundColor", new String[]{},
                    "ImageViewer.Caption.TextColor", new String[]{},
                    "ImageViewer.Caption.Font", new String[]{},
                    "ImageViewer.Caption.FontSize", new String[]{},

                    "ImageViewer.Copyright.Show", new String[]{},
                    "ImageViewer.Copyright.BackgroundColor", new String[]{},
                    "ImageViewer.Copyright.TextColor", new String[]{},
                    "ImageViewer.Copyright.Font", new String[]{},
                    "ImageViewer.Copyright.FontSize", new String[]{},

                    "ImageViewer.Position.Show", new String[]{},

                    "Wishlist.Toolbar.BackgroundColor", new String[]{"Document.Toolbar.BackgroundColor"},
                    "Wishlist.Toolbar.TextColor", new String[]{"Document.Toolbar.TextColor"},
                    "Wishlist.Toolbar.TintColor", new String[]{"Document.Toolbar.TintColor"},
                    "Wishlist.Toolbar.Font", new String[]{"Document.Toolbar.Font"},
                    "Wishlist.Toolbar.FontSize", new String[]{"Document.Toolbar.FontSize"},
                    "Wishlist.Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.ActionSheet.TintColor"},
                    "Wishlist.Products.Title.TextColor", new String[]{"Document.Products.Title.TextColor"},
                    "Wishlist.Products.Title.Font", new String[]{"Document.Products.Title.Font"},
                    "Wishlist.Products.Title.FontSize", new String[]{"Document.Products.Title.FontSize"},
                    "Wishlist.Products.Subtitle.TextColor", new String[]{"Document.Products.Subtitle.TextColor"},
                    "Wishlist.Products.Subtitle.Font", new String[]{"Document.Products.Subtitle.Font"},
                    "Wishlist.Products.Subtitle.FontSize", new String[]{"Document.Products.Subtitle.FontSize"},
                    "Wishlist.Products.Price.TextColor", new String[]{"Document.Products.Price.TextColor"},
                    "Wishlist.Products.Price.Font", new String[]{"Document.Products.Price.Font"},
                    "Wishlist.Products.Price.FontSize", new String[]{"Document.Products.Price.FontSize"},
                    "Wishlist.Products.Description.TextColor", new String[]{"Document.Products.Description.TextColor"},
                    "Wishlist.Products.Description.Font", new String[]{"Document.Products.Description.Font"},
                    "Wishlist.Products.Description.FontSize", new String[]{"Document.Products.Description.FontSize"},
                    "Wishlist.Products.BackgroundColor", new String[]{"Document.Products.BackgroundColor"},
                    "Wishlist.Products.InformationBackgroundColor", new String[]{"Document.Products.InformationBackgroundColor"},
                    "Wishlist.Products.Toolbar.BackgroundColor", new String[]{"Document.Products.Toolbar.BackgroundColor"},
                    "Wishlist.Products.Toolbar.TintColor", new String[]{"Document.Products.Toolbar.TintColor"},
                    "Wishlist.Products.NavigationTintColor", new String[]{"Document.Products.NavigationTintColor"},
                    "Wishlist.Products.NavigationBackgroundColor", new String[]{"Document.Products.NavigationBackgroundColor"},
                    "Wishlist.Products.IconColor", new String[]{"Document.Products.IconColor"},
                    "Wishlist.Products.IconBackgroundColor", new String[]{"Document.Products.IconBackgroundColor"},
                    "Wishlist.Products.Gallery.BackgroundColor", new String[]{},
                    "Wishlist.Products.Gallery.SelectedColor", new String[]{},
                    "Wishlist.Products.BorderColor", new String[]{},
                    "Wishlist.Products.BorderWidth", new String[]{},
                    "Wishlist.Products.Overlay.TextColor", new String[]{"Document.Products.Overlay.TextColor"},
                    "Wishlist.Products.Overlay.Font", new String[]{"Document.Products.Overlay.Font"},
                    "Wishlist.Products.Overlay.FontSize", new String[]{"Document.Products.Overlay.FontSize"},
                    "Wishlist.Products.List.Title.TextColor", new String[]{"Wishlist.Products.Title.TextColor"},
                    "Wishlist.Products.List.Title.Font", new String[]{"Wishlist.Products.Title.Font"},
                    "Wishlist.Products.List.Title.FontSize", new String[]{"Wishlist.Products.Title.FontSize"},
                    "Wishlist.Products.List.Subtitle.TextColor", new String[]{"Wishlist.Products.Subtitle.TextColor"},
                    "Wishlist.Products.List.Subtitle.Font", new String[]{"Wishlist.Products.Subtitle.Font"},
                    "Wishlist.Products.List.Subtitle.FontSize", new String[]{"Wishlist.Products.Subtitle.FontSize"},
                    "Wishlist.Products.List.Price.TextColor", new String[]{"Wishlist.Products.Price.TextColor"},
                    "Wishlist.Products.List.Price.Font", new String[]{"Wishlist.Products.Price.Font"},
                    "Wishlist.Products.List.Price.FontSize", new String[]{"Wishlist.Products.Price.FontSize"},
                    "Wishlist.Products.List.Description.TextColor", new String[]{"Wishlist.Products.Description.TextColor"},
                    "Wishlist.Products.List.Description.Font", new String[]{"Wishlist.Products.Description.Font"},
                    "Wishlist.Products.List.Description.FontSize", new String[]{"Wishlist.Products.Description.FontSize"},
                    "Wishlist.Products.List.IconColor", new String[]{"Wishlist.Products.IconColor"},
                    "Wishlist.Products.List.BackgroundColor", new String[]{"Wishlist.Products.InformationBackgroundColor"},
                    "Wishlist.Products.List.Overlay.TextColor", new String[]{"Wishlist.Products.Overlay.TextColor"},
                    "Wishlist.Products.List.Overlay.Font", new String[]{"Wishlist.Products.Overlay.Font"},
                    "Wishlist.Products.List.Overlay.FontSize", new String[]{"Wishlist.Products.Overlay.FontSize"},
                    "Wishlist.Products.List.Toolbar.BackgroundColor", new String[]{"Wishlist.Products.InformationBackgroundColor"},
                    "Wishlist.Products.List.Toolbar.TintColor", new String[]{"Document.Products.NavigationColor"},
                    "Wishlist.Products.List.Toolbar.ShowShareListButton", new String[]{},

                    "UserDetails.BackgroundColor", new String[]{"SecondaryBackgroundColor"},
                    "UserDetails.TextColor", new String[]{},
                    "UserDetails.HintTextColor", new String[]{},
                    "UserDetails.Font", new String[]{"FontName"},
                    "UserDetails.FontSize", new String[]{},
                    "UserDetails.Header.TextColor", new String[]{"UserDetails.TextColor"},
                    "UserDetails.Header.BackgroundColor", new String[]{"Toolbar.BackgroundColor"},
                    "UserDetails.Header.Font", new String[]{"BoldFontName"},
                    "UserDetails.Header.FontSize", new String[]{"UserDetails.FontSize"},
                    "UserDetails.Copy.TextColor", new String[]{"UserDetails.TextColor"},
                    "UserDetails.Copy.Font", new String[]{"UserDetails.Font"},
                    "UserDetails.Copy.FontSize", new String[]{"UserDetails.FontSize"},
                    "UserDetails.Fields.BackgroundColor", new String[]{},
                    "UserDetails.Fields.TextColor", new String[]{"UserDetails.TextColor"},
                    "UserDetails.Fields.HintTextColor", new String[]{"UserDetails.HintTextColor"},
                    "UserDetails.Fields.TextErrorColor", new String[]{"PrimaryColor"},
                    "UserDetails.Fields.Font", new String[]{"UserDetails.Font"},
                    "UserDetails.Fields.FontSize", new String[]{"UserDetails.FontSize"},
                    "UserDetails.HelpTitle.TextColor", new String[]{"UserDetails.TextColor"},
                    "UserDetails.HelpTitle.Font", new String[]{"UserDetails.Font"},
                    "UserDetails.HelpTitle.FontSize", new String[]{"UserDetails.FontSize"},
                    "UserDetails.Help.TextColor", new String[]{"UserDetails.TextColor"},
                    "UserDetails.Help.Font", new String[]{"UserDetails.Font"},
                    "UserDetails.Help.FontSize", new String[]{"UserDetails.FontSize"},
                    "UserDetails.SubmitButton.BackgroundColor", new String[]{"PrimaryButton.BackgroundColor"},
                    "UserDetails.SubmitButton.OutlineColor", new String[]{"PrimaryButton.OutlineColor"},
                    "UserDetails.SubmitButton.TextColor", new String[]{"PrimaryButton.TextColor"},
                    "UserDetails.SubmitButton.Font", new String[]{"PrimaryButton.Font"},
                    "UserDetails.SubmitButton.FontSize", new String[]{"PrimaryButton.FontSize"},
                    "UserDetails.SubmitButton.AllCaps", new String[]{"PrimaryButton.AllCaps"},
                    "UserDetails.SkipButton.BackgroundColor", new String[]{"SecondaryButton.BackgroundColor"},
                    "UserDetails.SkipButton.OutlineColor", new String[]{"SecondaryButton.OutlineColor"},
                    "UserDetails.SkipButton.TextColor", new String[]{"SecondaryButton.TextColor"},
                    "UserDetails.SkipButton.Font", new String[]{"SecondaryButton.Font"},
                    "UserDetails.SkipButton.FontSize", new String[]{"SecondaryButton.FontSize"},
                    "UserDetails.SkipButton.AllCaps", new String[]{"SecondaryButton.AllCaps"},

                    "Help.BackgroundColor", new String[]{},
                    "Help.IconColor", new String[]{},
                    "Help.Indicator.Icon.Color", new String[]{},
                    "Help.Indicator.Icon.BorderColor", new String[]{},
                    "Help.Indicator.SelectedIcon.Color", new String[]{},
                    "Help.Indicator.SelectedIcon.BorderColor", new String[]{}
                ));
        }
        // After the first call this returns the cached table without rebuilding the large argument
        // list.
        return _keysMap;
    }

    // MARK: Styling helpers

    public static GradientDrawable setMaterialBackgroundColor(View view, int backgroundColor) {
        // Recolours a view's background with no border; the zero width means any stroke already on
        // the drawable is left untouched.
        return setMaterialBackgroundColor(view, backgroundColor, 0, 0);
    }

    /**
     * Recolours a view's background while keeping its shape. When the background is a
     * RippleDrawable, the layer with id R.id.background is taken, unwrapping an InsetDrawable, and
     * if it is a GradientDrawable its fill is changed in place so corners and the ripple survive.
     * A plain GradientDrawable background is recoloured the same way. Otherwise the background is
     * replaced with a flat colour. The GradientDrawable, or null, is returned so callers can
     * adjust its stroke afterwards.
     */
    public static GradientDrawable setMaterialBackgroundColor(View view, int backgroundColor, int borderWidth, int borderColor) {
        GradientDrawable backgroundDrawable = null;

        // RippleDrawable exists only from Lollipop onward, so the version test must come before
        // the instanceof check is relied on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view.getBackground() instanceof RippleDrawable) {
            RippleDrawable ripple = (RippleDrawable) view.getBackground();
            // A ripple without a layer carrying this id yields null here, which leads to the
            // flat-colour branch below.
            Drawable drawable = ripple.findDrawableByLayerId(R.id.background);
            // Inset-wrapped shapes are unwrapped one level so the GradientDrawable inside can
            // still be found.
            if (drawable instanceof InsetDrawable) {
                drawable = ((InsetDrawable) drawable).getDrawable();
            }
            if (drawable instanceof GradientDrawable) {
                backgroundDrawable = (GradientDrawable) drawable;
            }
        }
        else if (view.getBackground() instanceof GradientDrawable) {
            backgroundDrawable = (GradientDrawable) view.getBackground();
        }

        // Only a found GradientDrawable is mutated; changing it alters the drawable the view is
        // already showing.
        if (backgroundDrawable != null) {
            backgroundDrawable.setColor(backgroundColor);
            // A width of zero or less skips setStroke entirely, so an existing outline stays;
            // styleButtonWithName clears it explicitly when it needs none.
            if (borderWidth > 0) {
                backgroundDrawable.setStroke(borderWidth, borderColor);
            }
        }
        else {
            // setBackgroundColor replaces the whole background drawable, so any ripple or shape on
            // the view is lost in this branch.
            view.setBackgroundColor(backgroundColor);
        }

        // Null tells the caller no shape drawable was found and a stroke cannot be applied.
        return backgroundDrawable;
    }

    /**
     * Returns a new ARGB_8888 bitmap enlarged by the four paddings with the source drawn at (left,
     * top); for a 24x24 source with paddings 10, 20, 30, 20 the result is 64x64 and the image sits
     * at (10, 20).
     */
    private static Bitmap padBitmap(Bitmap bmp, int left, int top, int right, int bottom, int backgroundColor){
        Bitmap outputimage = Bitmap.createBitmap(bmp.getWidth()+left+right, bmp.getHeight()+top+bottom, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputimage);

        // The fill comes first so the padding area takes backgroundColor and the bitmap is drawn
        // over it.
        canvas.drawColor(backgroundColor);
        canvas.drawBitmap(bmp, left, top, null);

        return outputimage;
    }

    /**
     * Loads a drawable resource and returns it padded; the resource has to decode to a
     * BitmapDrawable for the cast to succeed.
     */
    private static Drawable padDrawableImageResource(Resources resources, int resourceId, int left, int top, int right, int bottom, int backgroundColor) {
        Drawable image = DeprecatedUtils.getDrawable(resources, resourceId, null);
        Bitmap bmp = ((BitmapDrawable)image).getBitmap();
        return new BitmapDrawable(resources, padBitmap(bmp, left, top, right, bottom, backgroundColor));
    }

    /**
     * Looks up a resource id by name and type in the app package; Resources.getIdentifier returns
     * 0 when no such resource exists.
     */
    public static int getResourceID(String name, String filetype) {
        Resources resources = getContext().getResources();
        return resources.getIdentifier(name, filetype, getContext().getPackageName());
    }

    /**
     * Turns the "no colour" sentinel into a usable colour. A sentinel becomes the contrast colour
     * for backgroundColor; if the contrast helper also yields the sentinel, a fixed fallback
     * colour is used, so the sentinel is not returned. Any other colour passes through unchanged.
     */
    public static int colorForBackgroundColor(int color, int backgroundColor) {
        // special value: use a contrast color
        if (color == colorAuto) {
            color = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        }
        if (color == colorAuto) {
            color = PPColorUtils.colorFromString("#CCCCCC");
        }
        return color;
    }

    public PPTheme initWithListNamed(String theme) {
        URL fileURL = URLUtils.URLWithString("file:///android_asset/" + theme + ".plist");
        setThemeDict((Dictionary)PropertyList.withContentsOfURL(fileURL));

        // Fresh caches are needed because colorForKey and fontForKey dereference them without null
        // checks.
        setColorCache(new Dictionary());
        setFontCache(new Dictionary());

        return this;
    }

    /**
     * Looks up a theme entry, preferring the "~phone" or "~tablet" variant of the key,
     * then the plain key, then each fallback key from the keys map in order.
     */
    public Object entryForKey(String anKey) {
        // Stays null when anKey is null, which callers such as colorForKey treat as "not set".
        Object obj = null;

        if (anKey != null) {
            String name;
            // Device class picks the suffix; with no context isTablet returns true, so "~tablet"
            // is used.
            if (isPhone()) {
                name = PPStringUtils.machineFormat("%s~phone", anKey);
            }
            else {
                name = PPStringUtils.machineFormat("%s~tablet", anKey);
            }
            // On a phone, "Toolbar.Font" is looked up first as "Toolbar.Font~phone", letting a
            // theme give phones and tablets different values.
            obj = themeDict().objectForKey(name);

            if (obj == null) {
                // The plain key is tried only when no device variant exists.
                obj = themeDict().objectForKey(anKey);
            }

            // Fallback keys go through entryForKey themselves, so each gets its own device
            // variant, plain value and further fallbacks before the next one in the list is tried.
            if (obj == null) {
                // Try the fallback keys for this key in order

                ArrayList keysFallbackList = (ArrayList)keysMap().objectForKey(anKey);
                // Keys absent from the table, and keys whose list is empty, end the search with
                // null.
                if (keysFallbackList != null) {
                    for (int i = 0; i < keysFallbackList.size(); i++) {
                        String value = (String)keysFallbackList.get(i);
                        obj = entryForKey(value);
                        if (obj != null) {
                            // The first fallback that resolves wins; the remaining fallbacks in
                            // the list are not consulted.
                            return obj;
                        }
                    }
                }
            }

        }

        // Null here means neither the key, its device variant nor any fallback had an entry.
        return obj;
    }

    /**
     * Resolves a theme key to an ARGB int, returning the sentinel when nothing usable is found.
     * Only String entries are parsed: a trailing "Color" is removed, so "redColor" becomes "red"
     * before PPColorUtils.colorFromString parses it. Entries of other types leave the sentinel.
     * The result, sentinel included, is cached under the key and reused until initWithListNamed
     * resets the cache.
     */
    public int colorForKey(String key) {

        if (key == null) {
            // A null key yields the sentinel without touching the cache, so callers can pass a key
            // that was never derived.
            return colorAuto;
        }

        int colorValue;

        Object objCachedColor = colorCache().objectForKey(key);

        if (objCachedColor != null) {
            // Cache hits skip entryForKey, so changes to the theme dictionary are not seen after
            // the first lookup.
            colorValue = (Integer)objCachedColor;
        } else {
            colorValue = colorAuto;

            Object objEntry = entryForKey(key);
            // Type check before the cast: booleans, numbers or dictionaries stored under a colour
            // key resolve to the sentinel rather than throwing.
            if (objEntry != null && String.class.isAssignableFrom(objEntry.getClass())) {
                String color = (String)objEntry;
                if (color.endsWith("Color")) {
                    // Removes exactly the five characters of "Color" from the end of the string.
                    color = color.substring(0, color.length() - "Color".length());
                }

                colorValue = PPColorUtils.colorFromString(color);
            }
            // Storing the sentinel too means a missing key costs one lookup chain, not one per
            // call.
            colorCache().setObject(colorValue, key);
        }
        return colorValue;
    }

    /**
     * Same as the one-argument form, but a sentinel result becomes defaultColor; a theme colour
     * equal to the sentinel value is also replaced, since the two cannot be told apart.
     */
    public int colorForKey(String key, int defaultColor) {
        int colorVal = colorForKey(key);
        return (colorVal != colorAuto)? colorVal : defaultColor;
    }

    /**
     * Font lookup using DEFAULT_FONT_SIZE as the point size when the size key is absent.
     */
    public Font fontForKey(String key) {
        return fontForKey(key, DEFAULT_FONT_SIZE);
    }

    /**
     * Returns null when the font key and all its fallbacks are absent, letting callers keep the
     * view's current font; the size still comes from the key plus "Size".
     */
    public Font fontForKeyIfItExists(String key, float defaultSize) {
        Object pref = entryForKey(key);
        return (pref == null)? null : fontForKey(key, defaultSize);
    }

    /**
     * Reads a numeric entry as a float. Strings are parsed, so "14.5" gives 14.5f and "abc" gives
     * defaultValue; Integers are widened; Floats pass through. Any other type, or a missing key,
     * returns defaultValue.
     */
    public float floatForKey(String key, float defaultValue) {
        Object objECVal = entryForKey(key);

        // Automatically convert string values to floats
        if (objECVal instanceof String) {
            try {
                // A parse failure is caught here so the result falls through to defaultValue.
                objECVal = Float.parseFloat((String)objECVal);
            }
            // Null means we rely on fallback default value.
            catch (Exception e) {objECVal = null;}
        }
        else if (objECVal instanceof Integer) {
            // The Integer is converted so the single instanceof Float test below covers both
            // numeric types.
            objECVal = ((Integer)objECVal).floatValue();
        }

        return (objECVal instanceof Float) ? (Float)objECVal : defaultValue;
     }

    /**
     * Produces a font size in pixels. The key's float value is used, or the default when it is
     * missing or below 1, so 0 and negatives fall back. It is multiplied by FontScale and then by
     * density and the phone/tablet factor. With 16, FontScale 1, density 2 and a phone (0.75): 16
     * x 1 x 2 x 0.75 = 24 px.
     */
    public float fontSizeForKey(String key, float defaultPointSize) {
        float fontSize = floatForKey(key, defaultPointSize);

        // A size below 1 counts as unset; with defaultPointSize 0 the result stays 0 after
        // scaling, which styleViewFromAttributeSet uses to detect a missing size.
        if (fontSize < 1) {
            fontSize = defaultPointSize;
        }

        if (_fontScale == null) {
             // FontScale is read once per instance and cast to Float, so the entry needs to be a
             // real number in the plist.
             _fontScale = (Float) entryForKey("FontScale");
        }
        if (_fontScale == null) {
             // A missing FontScale counts as no scaling, and the 1.0 is cached so the lookup is
             // not repeated.
             _fontScale = 1.0f;
        }

        fontSize *= _fontScale;

        return scaleToDisplaySize(fontSize);
    }

    /**
     * Builds or reuses a Font for a key. The size comes from the key plus "Size", so
     * "Toolbar.Font" reads "Toolbar.FontSize". The face name from the entry is tried as an asset
     * path as given, then with ".ttf", then with ".otf"; if none opens, a sans-serif Font is made,
     * bold when the name contains "Bold". With no entry the default typeface is used. Each result
     * is cached under key and size.
     */
    public Font fontForKey(String key, float defaultPointSize) {
        float fontSize = fontSizeForKey(key+"Size", defaultPointSize);

        // The null Locale keeps the formatted size locale-neutral, so "Toolbar.Font" at 24 px
        // always gives the cache key "Toolbar.Font:24.000000".
        String fontCacheKey = String.format((Locale)null, "%s:%f", key, fontSize);
        Font font = (Font)fontCache().objectForKey(fontCacheKey);

        if (font == null) {
            // Default-typeface font used when the key has no entry; it is also what gets cached in
            // that case.
            font = new Font(Typeface.DEFAULT, fontSize);

            Object obj = entryForKey(key);

            if (obj != null) {
                // The entry has to be a String naming a font file under assets.
                String fontName = (String) obj;
                Typeface typeFace = null;
                try {
                    // Asset path tried exactly as written in the theme first, so names that
                    // already carry an extension open on the first attempt.
                    typeFace = Typeface.createFromAsset(getContext().getAssets(), fontName);
                } catch (Exception e) {
                    try {
                        typeFace = Typeface.createFromAsset(getContext().getAssets(), fontName + ".ttf");
                    } catch (Exception e2) {
                        try {
                           typeFace = Typeface.createFromAsset(getContext().getAssets(), fontName + ".otf");
                        } catch (Exception e3) {
                            // Logged only after all three attempts fail; typeFace stays null and
                            // the family-name fallback below is used.
                            PPLog.Log("ERROR: Unable to open font file: assets/%s (also checked .ttf and otf extensions)", fontName);
                        }
                    }
                }

                if (typeFace==null) {
                    // The fallback keeps only boldness from the configured name, e.g. "Brand-Bold"
                    // gives a bold sans-serif.
                    font = new Font("Sans-Serif", (fontName.contains("Bold") ? Typeface.BOLD : Typeface.NORMAL), fontSize);
                } else {
                    font = new Font(typeFace, fontSize);
                }
            }

            // Caching happens in every branch, so a failed font file is not retried for the same
            // key and size.
            fontCache().setObject(font, fontCacheKey);
        }

        return font;
    }

    /**
     * Returns the drawable resource id named by the theme entry, or 0 when the key is unset or no
     * drawable has that name; the entry must be a String.
     */
    public int imageForKey(String key) {
        String filename = (String)entryForKey(key);
        return filename != null ? imageForResourceName(filename) : 0;
    }

    /**
     * Finds a drawable by resource name in the app package; 0 means not found.
     */
    public int imageForResourceName(String filename) {
        int ret = 0;
        try {
            // getIdentifier returns 0 for an unknown name; failures such as having no context are
            // caught and also leave 0.
            ret = getContext().getResources().getIdentifier(filename, "drawable", getContext().getPackageName());
        }
        catch (Exception e) { /* Ignore, as we will have a value of zero */ }
        return ret;
    }

    /**
     * Reads a Boolean entry, returning defaultValue when it is absent; an entry of another type
     * fails the cast.
     */
    public boolean booleanForKey(String key, boolean defaultValue) {

        Boolean obj = (Boolean) entryForKey(key);
        return obj!=null?obj:defaultValue;
    }

    /**
     * Reads a String entry, returning defaultValue when absent; an entry of another type fails the
     * cast.
     */
    private String stringForKey(String key, String defaultValue) {

        String obj = (String) entryForKey(key);
        return obj!=null?obj:defaultValue;
    }

    // MARK: Private methods

    private Dictionary themeDict() {
        // Raw parsed theme, used directly by registerContentFonts and through entryForKey
        // elsewhere.
        return _themeDict;
    }

    /**
     * Stores the theme, substituting a four-colour dictionary when none was loaded. Because many
     * fallback chains end at these base keys, most colour lookups still resolve:
     * "Picker.IconColor" falls to "SecondaryColor", which is present.
     */
    private void setThemeDict(Dictionary themeDict) {
        if (themeDict == null) {
            themeDict = new Dictionary();
            themeDict.setObject("#2222FF", "PrimaryColor");
            themeDict.setObject("#7744AA", "SecondaryColor");
            themeDict.setObject("#FFFFFF", "PrimaryBackgroundColor");
            themeDict.setObject("#777777", "SecondaryBackgroundColor");
        }
        this._themeDict = themeDict;
    }

    /**
     * Stores the fallback table built by keysMap.
     */
    private void setKeysMap(Dictionary _keysMap) {
        this._keysMap = _keysMap;
    }

    /**
     * Colour cache accessor; non-null after initWithListNamed has run.
     */
    private Dictionary colorCache() {
        return _colorCache;
    }

    /**
     * Replaces the colour cache; initWithListNamed calls this with an empty dictionary.
     */
    private void setColorCache(Dictionary _colorCache) {
        this._colorCache = _colorCache;
    }

    /**
     * Font cache accessor; non-null after initWithListNamed has run.
     */
    private Dictionary fontCache() {
        return _fontCache;
    }

    /**
     * Replaces the font cache; initWithListNamed calls this with an empty dictionary.
     */
    private void setFontCache(Dictionary _fontCache) {
        this._fontCache = _fontCache;
    }

    // MARK: Layout

    public float scaleToDisplayDensity(float size) {
        // Converts density-independent units to pixels: 4 at density 2.0 gives 8 px. The
        // phone/tablet factor is not applied here.
        return size * displayDensity();
    }

    /**
     * Returns the screen density, computed once and cached.
     */
    public float displayDensity() {
        if (_displayDensity == null) {
            if (getContext() == null) {
                // Without a context, 1.0 is returned but not cached, so a later call made with a
                // context still computes the real density.
                return 1.0f;
            }
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            // DisplayMetrics.density is the ratio to a 160 dpi baseline, e.g. 2.0 on a 320 dpi
            // screen.
            _displayDensity = metrics.density;

            // Compensate for the density reported by some Kindle Fire HD models
            if (( isAmazonDevice() && ( android.os.Build.MODEL.equals("KFSOWI") || android.os.Build.MODEL.equals("KFTT") ) ) || android.os.Build.MODEL.equals("KFARWI") ) {
                PPLog.Log("Kindle Fire HD detected");
                // The cached density is multiplied once by a fixed factor; since the result is
                // stored, the adjustment is not applied again.
                _displayDensity *= 0.8888f;
            }
        }

        return _displayDensity;
    }

    /**
     * Compares the reported manufacturer string exactly, so case differences do not match.
     */
    private boolean isAmazonDevice() {
        return android.os.Build.MANUFACTURER.equals("Amazon");
    }

    /**
     * Converts base units to pixels for layout: density times the phone/tablet factor. A value of
     * 30 at density 3 on a phone gives 30 x 3 x 0.75 = 67.5 px.
     */
    public float scaleToDisplaySize(float size) {
        return scaleToDisplayDensity(size) * displayScale();
    }

    /**
     * Returns 1 for tablets and 0.75 for phones, cached after the first call.
     */
    public float displayScale() {
        if (_displayScale == null) {
            boolean isTablet = isTablet();
            // If this first runs with no context, isTablet reports a tablet and 1 is cached for
            // the rest of the instance's life.
            _displayScale = isTablet ? 1 : (float)0.75;
        }
        return _displayScale;
    }

    /**
     * Reads the library's is_tablet boolean resource, which can vary by resource qualifiers; with
     * no context the device counts as a tablet.
     */
    public boolean isTablet() {
        Context context = getContext();

        return context == null || context.getResources().getBoolean(R.bool.is_tablet);
    }

    public boolean isPhone() {
        // Inverse of isTablet, so with no context this is false and "~tablet" keys are preferred.
        return !isTablet();
    }

    /**
     * Turns alternating key and String[] arguments into a Dictionary of mutable ArrayLists;
     * entryForKey casts each value back to ArrayList. The arguments need an even count with each
     * key directly before its array, or the casts or the i+1 index fail.
     */
    private Dictionary DictionaryFromKeysAndObjects(Object... args) {
        Dictionary dictionary = new Dictionary();
        for (int i = 0; i < args.length; i+=2) {
            dictionary.setObject(new ArrayList<String>(Arrays.asList((String[])args[i+1])), (String)args[i]);
        }
        return dictionary;
    }

    /**
     * Locks an activity's orientation from a theme string: "portrait" or "landscape" in any letter
     * case select the matching mode, anything else leaves the activity as it is. The value is read
     * through currentTheme, not through this instance.
     */
    public void setOrientation(Activity activity, String themeKey) {
        String orientation = currentTheme().stringForKey(themeKey, "");

        // Upper-casing makes the match case-insensitive, so "Portrait" and "PORTRAIT" both lock to
        // portrait.
        if (orientation.toUpperCase(Locale.getDefault()).equals("PORTRAIT")) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if (orientation.toUpperCase(Locale.getDefault()).equals("LANDSCAPE")) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // else (null and invalid entries) platform default
    }

    /**
     * Fixed layout metrics in base units go through scaleToDisplaySize, so on a phone each is 75%
     * of the tablet value at the same density; 30 at density 2 is 60 px on a tablet and 45 px on a
     * phone.
     */
    float outerGutter()
    {
        return scaleToDisplaySize(30);
    }

    /**
     * Top gutter: 16 base units, scaled by density and device class.
     */
    float upperGutter()
    {
        return scaleToDisplaySize(16);
    }

    /**
     * Spacing between grid cells: 36 base units, scaled the same way.
     */
    float gridGutter()
    {
        return scaleToDisplaySize(36);
    }

    /**
     * Table-of-contents gutter; tocIconMargin reuses it.
     */
    float tocGutter()
    {
        return scaleToDisplaySize(20);
    }

    /**
     * Table-of-contents icon edge length: 30 base units, scaled.
     */
    float tocIconSize()
    {
        return scaleToDisplaySize(30);
    }

    /**
     * Shares tocGutter's value, so changing one changes both.
     */
    float tocIconMargin()
    {
        return tocGutter();
    }

    /**
     * Height reserved for a document name label: 32 base units, scaled.
     */
    float documentNameLabelHeight()
    {
        return scaleToDisplaySize(32);
    }

    /**
     * Button height; documentButtonsSpace derives from it.
     */
    float buttonHeight()
    {
        return scaleToDisplaySize(36);
    }

    /**
     * Button width: 130 base units, scaled by density and device class.
     */
    public float buttonWidth()
    {
            return scaleToDisplaySize(130);
    }

    /**
     * Gap between adjacent buttons: 16 base units, scaled.
     */
    float buttonSpacing()
    {
        return scaleToDisplaySize(16);
    }

    /**
     * Spacing inside the actions view: 4 base units, scaled.
     */
    float actionsViewSpacing()
    {
        return scaleToDisplaySize(4);
    }

    /**
     * Toolbar height in pixels from a dimension resource; this uses resource qualifiers rather
     * than the phone/tablet factor and needs a context.
     */
    public float toolbarHeight() {
        return getContext().getResources().getDimension(R.dimen.toolbar_height);
    }

    private int defaultLinkColor() {
        // Approximation of iOS 7's default blue colour
        return PPColorUtils.colorWith(0, (float)0.47843137, 1, 1);
    }

    /**
     * Inflates a layout without a parent, so the root's XML layout parameters are not applied;
     * viewId 0 returns the root, otherwise the child with that id, or null if absent. The context
     * must be an Activity for the cast.
     */
    private View inflateView(int layoutId, int viewId) {
        @SuppressLint("InflateParams")
        View inflate = ((Activity)getContext()).getLayoutInflater().inflate(layoutId, null);
        // Zero is used as "no id", since a valid view id is non-zero.
        return (viewId == 0) ? inflate : inflate.findViewById(viewId);
    }

    /**
     * Inflates the library's button layout, places it at frame, centres its text and styles it
     * from the theme keys under name.
     */
    public Button buttonWithName(String name, Rect frame, int backgroundColorDefault) {
        Button button = (Button) inflateView(R.layout.document_actions_button, 0);
        ViewUtils.setViewFrame(button, frame);

        button.setGravity(Gravity.CENTER);

        styleButtonWithName(button, name, backgroundColorDefault);
        return button;
    }

    /**
     * Styles a button from keys formed as name plus a suffix, e.g.
     * "Settings.RestoreButton.BackgroundColor", which falls to "PrimaryButton.BackgroundColor",
     * then "ButtonColor", then "PrimaryColor". The background is resolved before the text colour
     * because a missing text colour is derived as the contrast of that background. Font,
     * elevation, caps, outline and highlight are set from the same name.
     */
    public void styleButtonWithName(Button button, String name, int backgroundColorDefault) {
        Font font = fontForKey(PPStringUtils.machineFormat("%s.Font", name));
        button.setTypeface(font.typeface);
        // Font sizes are already in pixels, so the unit is set to pixels to avoid scaling them
        // twice.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);

        if (backgroundColorDefault == colorAuto) {
            // A sentinel default from the caller becomes light grey so the button still gets a
            // visible fill.
            backgroundColorDefault = Color.LTGRAY;
        }
        int backgroundColor = colorForKey(PPStringUtils.machineFormat("%s.BackgroundColor", name));
        if (backgroundColor == colorAuto) {
            // Theme background wins; the caller's default is used only when no theme colour
            // resolves.
            backgroundColor = backgroundColorDefault;
        }
        int outlineColor = colorForKey(PPStringUtils.machineFormat("%s.OutlineColor", name));
        int textColor = colorForKey(PPStringUtils.machineFormat("%s.TextColor", name));
        if (textColor == colorAuto) {
            // With no theme text colour, a contrasting colour is computed from the final
            // background.
            textColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        }

        // shadow on Lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && button.getElevation() == 0) {
            // Elevation is set only when it is zero, keeping any elevation given in the layout; 4
            // base units at density 2 gives 8 px.
            button.setElevation(scaleToDisplayDensity(4));
        }

        // Buttons are upper-cased unless the theme sets AllCaps to false.
        button.setAllCaps(booleanForKey(PPStringUtils.machineFormat("%s.AllCaps", name), true));

        GradientDrawable gd = setMaterialBackgroundColor(button, backgroundColor);
        if (gd != null) {
            if (outlineColor != colorAuto) {
                // A one-pixel outline in the theme's outline colour.
                gd.setStroke(1, outlineColor);
            } else {
                // Manually clear stroke if it's an outlined button but no outline colour is set
                gd.setStroke(0, 0);
            }
        }

        // Text colour is set after the background so it matches the fill chosen above.
        button.setTextColor(textColor);
        // Pressed-state highlight derived from the background colour.
        button.setHighlightColor(PPColorUtils.highlightColorForColor(backgroundColor));
        button.setIncludeFontPadding(false);
    }

    /**
     * Creates a Label with the current context and styles it; needs a running context.
     */
    public Label labelWithName(String name, float defaultSize, int backgroundColor) {
        Label label = new Label(getContext());
        styleLabelWithName(label, name, defaultSize, backgroundColor);
        return label;
    }

    /**
     * Styles a label for one line: theme text colour, or the contrast of backgroundColor when
     * unset; a transparent background; the theme font at defaultSize; one line ending in an
     * ellipsis. The backgroundColor argument only drives the contrast choice, since the label
     * itself is made transparent.
     */
    public void styleLabelWithName(Label label, String name, float defaultSize, int backgroundColor) {
        // Contrast colour computed up front; used only if the theme has no text colour for name.
        int backupColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        int textColor = colorForKey(PPStringUtils.machineFormat("%s.TextColor", name));
        if (textColor == colorAuto) {
            textColor = backupColor;
        }

        label.setTextColor(textColor);
        label.setBackgroundColor(Color.TRANSPARENT);
        label.setFont(fontForKey(PPStringUtils.machineFormat("%s.Font", name), defaultSize));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // no RTL/LTR support before JB4.2
        }
        label.setGravity(4);
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Like styleLabelWithName for a plain TextView: theme colour or contrast text, transparent
     * background, theme font at defaultSize, size set in pixels; line count and ellipsis are left
     * as they are.
     */
    public void styleTextViewWithName(TextView view, String name, float defaultSize, int backgroundColor) {
        int backupColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        int textColor = colorForKey(PPStringUtils.machineFormat("%s.TextColor", name));
        if (textColor == colorAuto) {
            textColor = backupColor;
        }

        view.setTextColor(textColor);
        view.setBackgroundColor(Color.TRANSPARENT);
        Font font = fontForKey(PPStringUtils.machineFormat("%s.Font", name), defaultSize);
        view.setTypeface(font.typeface);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }

    /**
     * Variant that takes the background colour from the theme key name plus ".BackgroundColor" for
     * the contrast choice while still making the view transparent, and uses DEFAULT_FONT_SIZE when
     * the size key is absent.
     */
    public void styleTextViewWithName(TextView view, String name) {
        int backgroundColor = colorForKey(PPStringUtils.machineFormat("%s.BackgroundColor", name));
        int backupColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        int textColor = colorForKey(PPStringUtils.machineFormat("%s.TextColor", name));
        if (textColor == colorAuto) {
            textColor = backupColor;
        }

        view.setTextColor(textColor);
        view.setBackgroundColor(Color.TRANSPARENT);
        Font font = fontForKey(PPStringUtils.machineFormat("%s.Font", name));
        view.setTypeface(font.typeface);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }

    /**
     * Switches receive only the TextView styling for name: text colour, typeface and size.
     */
    public void styleSwitch(Switch switchView, String name) {
        styleTextViewWithName(switchView, name);
    }

    /**
     * Styles a search control from keys under name plus ".SearchControl", e.g.
     * "Document.SearchControl.BackgroundColor", which falls to "Document.Popovers.BackgroundColor"
     * and then "PrimaryBackgroundColor". Backgrounds are applied even when they resolve to the
     * sentinel; highlight colours only when set. Title and result text colours contrast with the
     * background when unset, and page titles show unless ShowTitle is false.
     */
    public void styleSearchControl(SearchControl searchControl, String name) {
        int backgroundColor = colorForKey(PPStringUtils.machineFormat("%s.SearchControl.BackgroundColor", name));
        int selectionBackgroundColor = colorForKey(PPStringUtils.machineFormat("%s.SearchControl.SelectionBackgroundColor", name));
        int highlightColor = colorForKey(PPStringUtils.machineFormat("%s.SearchControl.HighlightColor", name));

        searchControl.setBackgroundColor(backgroundColor);
        // The search bar's text contrasts with the bar's own background, which has to be a
        // ColorDrawable for this cast.
        searchControl.searchBar().setTextColor(PPColorUtils.textColorForBackgroundColor(((ColorDrawable)searchControl.searchBar().getBackground()).getColor()));
        // Top padding of 8 base units at display density, e.g. 16 px at density 2.
        searchControl.searchBar().setPadding(0, (int)currentTheme().scaleToDisplayDensity(8), 0, 0);
        searchControl.setResultBackgroundColor(backgroundColor);
        searchControl.setSelectedResultBackgroundColor(selectionBackgroundColor);
        // Without a theme highlight, the control keeps its own highlight colours.
        if (highlightColor != colorAuto) {
            searchControl.setHighlightColor(highlightColor);
            searchControl.setActiveHighlightColor(highlightColor);
        }

        Boolean boolShowTitles = (Boolean) entryForKey(PPStringUtils.machineFormat("%s.SearchControl.ShowTitle", name));
        // A missing ShowTitle entry counts as true; the entry has to be a Boolean for the cast
        // above.
        searchControl.setShowPageTitles(boolShowTitles == null || boolShowTitles);

        // The search icon is padded by 10, 20, 30 and 20 px on left, top, right and bottom, filled
        // with the given colour.
        searchControl.setSearchIconImage(padDrawableImageResource(getContext().getResources(), R.drawable.search, 10, 20, 30, 20, Color.parseColor("#0000FFFF")));

        int titleTextColor = colorForKey(PPStringUtils.machineFormat("%s.SearchControl.Title.TextColor", name));
        if (titleTextColor == colorAuto) {
            // Title text contrasts with the resolved background when no title colour is set.
            titleTextColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        }
        searchControl.titleLabel().setTextColor(titleTextColor);

        int resultTextColor = colorForKey(PPStringUtils.machineFormat("%s.SearchControl.TextColor", name));
        if (resultTextColor == colorAuto) {
            // Result text follows the same contrast rule as the title.
            resultTextColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        }
        searchControl.resultLabel().setTextColor(resultTextColor);
    }

    /**
     * Styles a sound player from keys under name plus ".SoundPlayer". Background, selection and
     * active-page colours are applied only when they resolve; text colours fall back to contrasts
     * with the matching background. Title and artist fonts default to 18 and 15 points. The
     * playing-animation colour is set, then replaced by frame images when any "playing-animationN"
     * drawables exist.
     */
    public void styleSoundPlayer(SoundPlayerControl soundPlayerControl, String name) {
        int backgroundColor = colorForKey(PPStringUtils.machineFormat("%s.SoundPlayer.BackgroundColor", name));
        int selectionBackgroundColor = colorForKey(PPStringUtils.machineFormat("%s.SoundPlayer.SelectionBackgroundColor", name));
        int activePageBackgroundColor = colorForKey(PPStringUtils.machineFormat("%s.SoundPlayer.ActivePageBackgroundColor", name));

        //Style the sound player
        if (backgroundColor != colorAuto) {
            // Skipping sentinel colours leaves the control's own defaults in place.
            soundPlayerControl.setBackgroundColor(backgroundColor);
        }
        if (selectionBackgroundColor != colorAuto) {
            soundPlayerControl.setSelectedBackgroundColor(selectionBackgroundColor);
        }
        if (activePageBackgroundColor != colorAuto) {
            soundPlayerControl.setActivePageBackgroundColor(activePageBackgroundColor);
        }

        int textColor = colorForKey(PPStringUtils.machineFormat("%s.SoundPlayer.TextColor", name));
        if (textColor == colorAuto) {
            // The icon colour is the main text colour, contrasting with the background when no
            // text colour is set.
            textColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        }
        soundPlayerControl.setIconColor(textColor);

        int activeTextColor = colorForKey(PPStringUtils.machineFormat("%s.SoundPlayer.ActivePageTextColor", name));
        if (activeTextColor == colorAuto) {
            // Active-page text contrasts with the active-page background, which may itself be the
            // sentinel if unset.
            activeTextColor = PPColorUtils.textColorForBackgroundColor(activePageBackgroundColor);
        }
        soundPlayerControl.setActivePageTextColor(activeTextColor);

        // Title font; 18 is the point size used when the size key is absent, before scaling.
        Font titleLabelFont = fontForKey(PPStringUtils.machineFormat("%s.SoundPlayer.TitleLabel.Font", name), 18);
        soundPlayerControl.titleLabel().setFont(titleLabelFont);
        int titleLabelTextColor = colorForKey(PPStringUtils.machineFormat("%s.SoundPlayer.TitleLabel.TextColor", name));
        if (titleLabelTextColor == colorAuto) {
            titleLabelTextColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        }
        soundPlayerControl.titleLabel().setTextColor(titleLabelTextColor);

        // Artist font; 15 points before scaling when no size key resolves.
        Font artistLabelFont = fontForKey(PPStringUtils.machineFormat("%s.SoundPlayer.ArtistLabel.Font", name), 15);
        soundPlayerControl.artistLabel().setFont(artistLabelFont);
        int artistLabelTextColor = colorForKey(PPStringUtils.machineFormat("%s.SoundPlayer.ArtistLabel.TextColor", name));
        if (artistLabelTextColor == colorAuto) {
            artistLabelTextColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        }

        soundPlayerControl.artistLabel().setTextColor(artistLabelTextColor);

        int animationColor = colorForKey(PPStringUtils.machineFormat("%s.SoundPlayer.PlayingAnimationColor", name));
        if (animationColor == colorAuto) {
            // Default animation colour contrasts with the selection background.
            animationColor = PPColorUtils.textColorForBackgroundColor(selectionBackgroundColor);
        }

        //Use bitmaps or colors.

        soundPlayerControl.setPlayingAnimationColor(animationColor);
        // Returns null when no numbered frames exist, keeping the colour-based animation.
        Bitmap[] images = animationImages("playing-animation");
        if (images != null) {
            soundPlayerControl.setPlaybackImages(images);
        }
    }

    public void styleFullscreenImageView(ImageViewController imageViewController) {
        imageViewController.setBackgroundColor(colorForKey("ImageViewer.BackgroundColor", Color.BLACK));

        // Captions overlay the image and the position indicator shows unless the theme sets these
        // to false.
        imageViewController.setCaptionOverlaysImage(booleanForKey("ImageViewer.Caption.ShouldOverlayImage", true));
        imageViewController.setShowsPositionIndicator(booleanForKey("ImageViewer.Position.Show", true));

        if (!booleanForKey("ImageViewer.Caption.Show", true)) {
            // Colour 0 has zero alpha, so the caption stays in the layout but becomes invisible.
            imageViewController.captionLabel().setBackgroundColor(0);
            imageViewController.captionLabel().setTextColor(0);
        } else {
            int captionBgColour = colorForKey("ImageViewer.Caption.BackgroundColor");
            // No theme caption background means the label keeps the one it already has.
            if (captionBgColour != colorAuto) {
                imageViewController.captionLabel().setBackgroundColor(captionBgColour);
            }

            imageViewController.captionLabel().setTextColor(colorForKey("ImageViewer.Caption.TextColor", Color.WHITE));

            // Null when the key is absent, keeping the label's existing font.
            Font f = fontForKeyIfItExists("ImageViewer.Caption.Font", 16);
            if (f != null) {
                imageViewController.captionLabel().setFont(f);
            }

            // Caption line limit from the theme, defaulting to 2 on phones and 5 on tablets;
            // string values are parsed by intForKey.
            imageViewController.captionLabel().setMaxLines(intForKey("ImageViewer.Caption.NumberOfLines", currentTheme().isPhone() ? 2 : 5));
        }

        if (!booleanForKey("ImageViewer.Copyright.Show", true)) {
            imageViewController.copyrightLabel().setBackgroundColor(0);
            imageViewController.copyrightLabel().setTextColor(0);
        } else {

            imageViewController.copyrightLabel().setBackgroundColor(colorForKey("ImageViewer.Copyright.BackgroundColor", Color.TRANSPARENT));
            imageViewController.copyrightLabel().setTextColor(colorForKey("ImageViewer.Copyright.TextColor", Color.WHITE));

            Font f = fontForKeyIfItExists("ImageViewer.Copyright.Font", 12);
            if (f != null) {
                imageViewController.copyrightLabel().setFont(f);
            }
        }
    }

    /**
     * Collects numbered drawable frames, e.g. "playing-animation1", "playing-animation2", stopping
     * at the first missing or undecodable one, so with 1, 2 and 4 present only 1 and 2 are used.
     * Returns null rather than an empty array when none are found.
     */
    private Bitmap[] animationImages(String baseName) {
        ArrayList<Bitmap> imageArray = new ArrayList<>();
        int i = 1;
        int id;
        Bitmap bitmap;
        // Collect baseName1, baseName2, ... until a drawable is missing or cannot be decoded
        while ( (id = getContext().getResources().getIdentifier(baseName + i, "drawable", getContext().getPackageName()) ) != 0
                && (bitmap = BitmapFactory.decodeResource(getContext().getResources(), id)) != null) {
            imageArray.add(bitmap);
            i++;
        }
        // Null lets the caller keep its default instead of receiving zero frames.
        return (imageArray.size()==0) ? null : imageArray.toArray(new Bitmap[imageArray.size()]);
    }

    /**
     * Settings background, falling back to "SecondaryBackgroundColor"; may be the sentinel if
     * neither resolves.
     */
    public int settingsBackgroundColor() {
        return colorForKey("Settings.BackgroundColor");
    }

    /**
     * Settings text colour, or the contrast of the settings background when unset.
     */
    public int settingsTextColor() {
        int myColor = colorForKey("Settings.TextColor");
        if (myColor == colorAuto) {
            myColor = PPColorUtils.textColorForBackgroundColor(settingsBackgroundColor());
        }
        return myColor;
    }

    /**
     * Link colour, or a fixed default blue when unset.
     */
    public int settingsLinkTextColor() {
        int myColor = colorForKey("Settings.LinkTextColor");
        if (myColor == colorAuto) {
            myColor = defaultLinkColor();
        }
        return myColor;
    }

    /**
     * Styles one entry of the settings menu from keys under key, e.g. "Settings.Menu". When
     * menuView is the selected view (same object) and the menu is shrink-wrapped, it gets the
     * selection background with contrasting text; otherwise it gets the settings background and
     * the theme text colour, or the settings text colour when unset. Values come from
     * currentTheme, not from this instance.
     */
    public void styleSettingsMenuItems(TextView menuView, TextView selectedView, boolean menuIsShrinkwrapped, String key) {
        PPTheme theme = currentTheme();
        Font menuFont = theme.fontForKey(String.format((Locale)null, "%s.Font", key));
        menuView.setTypeface(menuFont.typeface);
        menuView.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuFont.size);

        int backgroundColor = theme.colorForKey("Settings.BackgroundColor");
        int selectionBackgroundColor = theme.colorForKey("Settings.SelectionBackgroundColor");
        int menuTextColor = theme.colorForKey(String.format((Locale)null, "%s.TextColor", key));

        // Reference comparison: only the exact view object passed as selectedView is treated as
        // selected.
        if (menuView == selectedView && menuIsShrinkwrapped) {
            menuView.setTextColor(PPColorUtils.textColorForBackgroundColor(selectionBackgroundColor));
            setMaterialBackgroundColor(menuView,selectionBackgroundColor);
        }
        else {
            if (menuTextColor == colorAuto) {
                menuTextColor = theme.settingsTextColor();
            }
            menuView.setTextColor(menuTextColor);
            setMaterialBackgroundColor(menuView, backgroundColor);
        }
    }

    public void registerContentFonts() {
        Object fontsObj = themeDict().objectForKey("Content Fonts");
        if (fontsObj != null) {
            // The entry has to be a dictionary whose values are asset path strings.
            Dictionary fontDict = (Dictionary)fontsObj;
            for (Object objKey : fontDict.allKeys()) {
                String name = (String)objKey;
                String fontPath = (String)fontDict.objectForKey(name);

                String localFont = assetURLIfExists(fontPath);
                if (localFont != null) {
                    PPLog.Log("Rewriting font %s to %s", name, localFont);
                    // The first pattern limits the rewrite to CSS file names; the second captures
                    // the opening quote and requires the same quote to close via the
                    // backreference. The name is inserted as written, so characters with meaning
                    // in regular expressions act as pattern syntax.
                    PPFileURLCache.addRewrite(".*\\.css",
                            "local\\s*\\(\\s*(['\"])" + name + "\\1\\s*\\)",
                            "url('" + localFont + "')");
                }
            }
        }
    }

    private String assetURLIfExists(String path) {
        AssetManager am = getContext().getResources().getAssets();
        InputStream stream;
        String fullURL = null;

        try {
            // Opening the stream is the existence test; nothing is read from it.
            stream = am.open(path);
            fullURL = "file:///android_asset/" + path;
            stream.close();
        }
        catch (IOException e) {
            PPLog.Log("Asset not found: %s", path);
        }
        return fullURL;
    }

    /**
     * Reads an integer resource; needs a context.
     */
    public static int integerResourceValue(int resourceID) {
        return getContext().getResources().getInteger(resourceID);
    }

    /**
     * Reads a dimension resource converted to whole pixels; needs a context.
     */
    public static int dimenResourceValueInPixels(int resourceID) {
        return getContext().getResources().getDimensionPixelSize(resourceID);
    }

    /**
     * Half the button height, e.g. 36 base units on a tablet at density 2 is 72 px, giving 36 px.
     */
    float documentButtonsSpace()
    {
        return buttonHeight() * (float)0.5;
    }

    /**
     * Styles the pull-to-refresh label for its "pull" state. The background key falls to
     * "TableOfContents.PullToRefresh.BackgroundColor" and then "PrimaryColor", defaulting to
     * black; the text colour, if unset, becomes the contrast of that background via
     * colorForBackgroundColor. A null label is ignored.
     */
    public void styleTableOfContentsRefresh(Label label) {
        if (label != null) {
            label.setFont(fontForKey("TableOfContents.PullToRefresh.Label.PullToRefresh.Font", DEFAULT_FONT_SIZE));
            int bgColor = colorForKey("TableOfContents.PullToRefresh.BackgroundColor.PullToRefresh", Color.BLACK);
            int textColor = colorForBackgroundColor(colorForKey("TableOfContents.PullToRefresh.Label.PullToRefresh.TextColor"), bgColor);
            label.setBackgroundColor(bgColor);
            label.setTextColor(textColor);
        }
    }

    /**
     * Applies theme keys named in a view's XML attributes. A theme_prefix fills in any key not
     * given directly, so prefix "Settings.Title" yields "Settings.Title.TextColor", ".Font" and so
     * on. Text colour, auto-fit and font apply only to PPTextView; the background applies to any
     * view. Nothing happens when attrs is null.
     */
    public static void styleViewFromAttributeSet(View view, Context context, AttributeSet attrs) {
        if (attrs != null) {
            // The layout editor has no running application to supply a context
            if (view.isInEditMode()) {
                // In the layout editor the view's context is kept so getContext has something to
                // return.
                viewContext = new WeakReference<>(view.getContext());
            }
            PPTheme theme = currentTheme();
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.View);
            String themePrefix = attributes.getString(R.styleable.View_theme_prefix);
            String backgroundColorKey = attributes.getString(R.styleable.View_background_color);
            String textColorKey = attributes.getString(R.styleable.View_text_color);
            String fontKey = attributes.getString(R.styleable.View_font);
            String fontSizeKey = attributes.getString(R.styleable.View_font_size);
            boolean autoFitMaxLines = attributes.getBoolean(R.styleable.View_auto_fit_max_lines, false);
            // The TypedArray is released right after reading, since all values are copied into
            // locals first.
            attributes.recycle();

            // Keys not given explicitly are derived from the theme prefix
            if (themePrefix != null) {
                if (backgroundColorKey == null) {
                    backgroundColorKey = themePrefix + ".BackgroundColor";
                }
                if (textColorKey == null) {
                    textColorKey = themePrefix + ".TextColor";
                }
                if (fontKey == null) {
                    fontKey = themePrefix + ".Font";
                }
                if (fontSizeKey == null) {
                    fontSizeKey = themePrefix + ".FontSize";
                }
            }

            if (view instanceof PPTextView) {
                PPTextView textView = (PPTextView) view;
                // A null key yields the sentinel, so the view keeps its own text colour.
                int textColor = theme.colorForKey(textColorKey);
                if (textColor != colorAuto) {
                    textView.setTextColor(textColor);
                }
                textView.autoFit(autoFitMaxLines);

                float fontSize;
                if (fontSizeKey != null) {
                    // Default 0 stays 0 through scaling, so fontSize is positive only when the
                    // size key resolves to a value of at least 1.
                    fontSize = theme.fontSizeForKey(fontSizeKey, 0);
                } else {
                    fontSize = 0;
                }

                Font font;
                if (fontKey != null) {
                    // The resolved size is passed as the default, which fontForKey uses only when
                    // fontKey plus "Size" resolves to nothing.
                    font = theme.fontForKey(fontKey, fontSize > 0 ? fontSize : DEFAULT_FONT_SIZE);
                } else {
                    font = null;
                }

                if (font != null) {
                    textView.setFont(font);
                } else if (fontSize > 0) {
                    textView.setFontSize(fontSize);
                }
            }

            // The background key may be null when neither an attribute nor a prefix gave one;
            // colorForKey then returns the sentinel and the background is left alone.
            int backgroundColor = theme.colorForKey(backgroundColorKey);
            if (backgroundColor != colorAuto) {
                setMaterialBackgroundColor(view, backgroundColor);
            }
        }
    }

    /**
     * Reads an integer entry. Strings are parsed, so "3" gives 3 but "3.5" fails and gives
     * defaultValue; Floats are truncated, so 2.9 gives 2. Other types or a missing key return
     * defaultValue.
     */
    public int intForKey(String key, int defaultValue) {
        Object objECVal = entryForKey(key);

        // Automatically convert string values to ints
        if (objECVal instanceof String) {
            try {
                objECVal = Integer.parseInt((String)objECVal);
            }
            // Null means we rely on fallback default value.
            catch (Exception e) {objECVal = null;}
        }
        else if (objECVal instanceof Float) {
            objECVal = ((Float)objECVal).intValue();
        }

        return (objECVal instanceof Integer) ? (Integer)objECVal : defaultValue;
    }

    /**
     * Fallback context for the layout editor; held weakly so the static field does not keep that
     * context alive.
     */
    private static WeakReference<Context> viewContext = new WeakReference<>(null);

    /**
     * Picks a context in order: the top activity, then the application context when both a
     * delegate and a context exist, then the editor view context; may return null when none is
     * available.
     */
    private static Context getContext() {
        Context context = Application.topActivity();
        if (context == null) {
            context = Application.delegate() != null && Application.context() != null ? Application.context() : viewContext.get();
        }
        return context;
    }

    /**
     * Styles a PPTextView from keys formed by appending "Font", "BackgroundColor" and "TextColor"
     * directly to themeBase, so the base has to end with a dot, e.g. "Paywall.Summary.". The
     * style, such as Typeface.BOLD, is applied over the theme font. The background defaults to
     * white and the text to its contrast colour.
     */
    public static PPTextView styleTextView(PPTextView textView, String themeBase, int style, float defaultSize) {
        PPTheme theme = PPTheme.currentTheme();

        textView.setFont(theme.fontForKey(themeBase + "Font", defaultSize));
        // Runs after setFont so the style is applied to the theme typeface, not the previous one.
        textView.setTypeface(textView.getTypeface(), style);

        //Background Color
        int backgroundColor = Color.WHITE;
        backgroundColor = theme.colorForKey(themeBase + "BackgroundColor", backgroundColor);
        // Background is set before the text colour, which is derived from it.
        textView.setBackgroundColor(backgroundColor);

        //Text Color
        textView.setTextColor(theme.colorForKey(themeBase + "TextColor", PPColorUtils.textColorForBackgroundColor(backgroundColor)));
        return textView;
    }

    /**
     * Styles an icon view from themeBase plus "BackgroundColor" and plus "Color", e.g.
     * "Document.Products.Icon" reads "Document.Products.IconBackgroundColor" and
     * "Document.Products.IconColor". The background defaults to white and the icon to its contrast
     * colour.
     */
    public static ImageView styleImageView(ImageView view, String themeBase) {
        PPTheme theme = PPTheme.currentTheme();

        int baseColor = Color.WHITE;
        baseColor = theme.colorForKey(themeBase + "BackgroundColor", baseColor);

        // The background is recoloured in place when it is a shape or ripple, otherwise replaced
        // with a flat colour.
        setMaterialBackgroundColor(view, baseColor);

        //Set foreground colour
        int color = theme.colorForKey(themeBase + "Color", PPColorUtils.textColorForBackgroundColor(baseColor));
        // The icon colour is recoloured through state-aware wrapping below.
        setIconForegroundColor(view, color);


        return view;
    }

    /**
     * Wraps the view's current drawable in a PPStateDrawable with normal, disabled and highlighted
     * colours derived from color; a sentinel colour leaves the icon unchanged. On API 16 and lower
     * a colour filter is also applied.
     */
    public static void setIconForegroundColor(ImageView view, int color)
    {
        if (color != colorAuto) {
            view.setImageDrawable(new PPStateDrawable(view.getDrawable(), color, PPColorUtils.disabledColorForColor(color), PPColorUtils.highlightColorForColor(color)));

            if (Build.VERSION.SDK_INT <= 16) {
                view.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Styles an EditText from themeBase-prefixed keys: font and style, hint colour defaulting to
     * grey, background and text colour. A theme background replaces the field's background;
     * without one, the existing background is tinted with the hint colour and
     * defaultBackgroundColor is used only to pick the contrasting text colour.
     */
    public static EditText styleEditText(EditText view, String themeBase, int style, float defaultTextSize, int defaultBackgroundColor) {

        PPTheme theme = PPTheme.currentTheme();

        Font f = theme.fontForKey( themeBase+"Font", defaultTextSize);
        view.setTypeface(f.typeface, style);
        // Size is set in pixels because the Font size is already scaled.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, f.size);

        //Placeholder/Hint
        int placeholderColor = theme.colorForKey(themeBase+"HintTextColor", Color.GRAY);
        view.setHintTextColor(placeholderColor);

        int backgroundColor = theme.colorForKey(themeBase+"BackgroundColor");

        if (backgroundColor != colorAuto) {
            view.setBackgroundColor(backgroundColor);
        } else {
            // SRC_IN recolours the existing background drawable, such as an underline, to the hint
            // colour; the field must have a background for this call.
            view.getBackground().setColorFilter(placeholderColor, PorterDuff.Mode.SRC_IN);
            backgroundColor = defaultBackgroundColor;
        }

        // Text colour from the theme, or the contrast of whichever background was chosen above.
        int textColor = theme.colorForKey(themeBase+"TextColor", PPColorUtils.textColorForBackgroundColor(backgroundColor));

        view.setTextColor(textColor);
        return view;
    }
}
