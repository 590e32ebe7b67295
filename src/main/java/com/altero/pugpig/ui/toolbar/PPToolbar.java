/*
 * Android toolbar whose colours, title font, navigation icon and menu icons come from theme keys
 * under a prefix such as "Document.Toolbar", with built-in defaults per prefix when the theme
 * gives no icons. Each icon name is resolved through an ordered list of icon providers, which
 * supply drawables, labels, visibility, show-as actions and a last-resort click handler. Clicks go
 * first to every registered PPToolbarDelegate and fall back to the provider. Built menu items are
 * kept in a name-keyed map so callers can change their state later. The menu is rebuilt from the
 * remembered icon string whenever a later layout changes the size, and each item's state is
 * carried across the rebuild.
 */
package com.altero.pugpig.ui.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPStateDrawable;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Colours set through setTintColor and the theme are pushed into PPStateDrawable icons, with
 * action-bar items and overflow items tinted separately.
 */
public class PPToolbar extends Toolbar {

    private int _logoResource = 0;
    private int _tintColor = Color.WHITE;
    /**
     * Tint for items shown in the overflow popup rather than on the bar itself.
     */
    private int _actionSheetTintColor = Color.BLACK;
    /**
     * Width from the first changed layout; -1 until then. Phone layouts narrower than this push
     * if-room icons into the overflow.
     */
    private int initialWidth = -1;
    private String themePrefix = "Toolbar";
    private ArrayList<PPToolbarDelegate> _delegates = new ArrayList<>();

    // used to remember what icons are to be shown (space permitting)
    // effectively the raw string from the theme
    private String _requestedIcons = null;
    /**
     * Items from the last setIcons call, keyed by the icon name as parsed from the icon string;
     * replaced wholesale on every rebuild.
     */
    private HashMap<String, MenuItem> _icons = new HashMap<>();

    /**
     * Lower-cased names that setIcons skips; changes only take effect on the next rebuild.
     */
    private final ArrayList<String> _invalidIcons = new ArrayList<>();
    private ArrayList<PPToolbarIconsProvider> _toolbarIconsDelegates = new ArrayList<>();

    public PPToolbar(Context context) {
        super(context);
        initToolbar(context, null);
    }

    public PPToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initToolbar(context, attrs);
    }

    public PPToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initToolbar(context, attrs);
    }

    /**
     * Reads the theme prefix and logo resource from XML, falling back to "Toolbar" when the prefix
     * is missing or empty. Providers are loaded even in the layout editor, but styling, logo and
     * the stored prefix are applied only at runtime.
     */
    private void initToolbar(Context context, AttributeSet attrs) {
        
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.View);
        String themePrefix = attributes.getString(R.styleable.View_theme_prefix);
        attributes.recycle();
        TypedArray toolbarAttributes = context.obtainStyledAttributes(attrs, R.styleable.Toolbar);
        int logoResourceId = toolbarAttributes.getResourceId(R.styleable.Toolbar_logo, 0);
        toolbarAttributes.recycle();

        setToolbarIconsDelegates();

        if (themePrefix == null || "".equals(themePrefix)) {
            themePrefix = "Toolbar";
        }

        if (!isInEditMode()) {
            // Recolouring on menu mode change keeps overflow items tinted after the menu moves
            // items between the bar and the popup.
            setMenuCallbacks(null, new MenuBuilder.Callback() {
                @Override
                public boolean onMenuItemSelected(MenuBuilder builder, MenuItem item) {
                    return false;
                }

                @Override
                public void onMenuModeChange(MenuBuilder menu) {
                    colorIcons();
                }
            });
            styleToolbar(themePrefix);
            setLogo(logoResourceId);
            // Assigned after styling, so styleToolbar works from the local prefix while the field
            // still holds its default.
            this.themePrefix = themePrefix;
        }
    }

    /**
     * Builds the provider list in priority order: classes named in the "ToolbarIconProvider Class"
     * config array, then PPToolbarURLActions, then PPToolbarIcons. Names that fail to load are
     * logged and skipped. Every provider that loads gets init(this).
     */
    private void setToolbarIconsDelegates(){
        _toolbarIconsDelegates = new ArrayList<>();

        ArrayList<String> providers = PPConfig.sharedConfig().arrayForKey("ToolbarIconProvider Class");
        if (providers != null){
            for (String provider: providers){
                PPToolbarIconsProvider delegate = (PPToolbarIconsProvider) PPCustomClassHelper.instanceFromName(provider, "com.altero.pugpig.ui.toolbar", PPToolbarIconsProvider.class);

                if (delegate != null){
                    _toolbarIconsDelegates.add(delegate);
                }else{
                    PPLog.Log("Fail to load toolbar icon provider called '%s'", provider);
                }
            }
        }

        _toolbarIconsDelegates.add(new PPToolbarURLActions());
        _toolbarIconsDelegates.add(new PPToolbarIcons());

        for (PPToolbarIconsProvider provider: _toolbarIconsDelegates){
            provider.init(this);
        }
    }

    /**
     * Returns the first provider reporting a non-zero icon resource for the name. If none does,
     * the last provider is returned, which is always the PPToolbarIcons added in
     * setToolbarIconsDelegates, so callers never get null.
     */
    private PPToolbarIconsProvider toolbarIconsDelegate(String icon){
        for (PPToolbarIconsProvider provider: _toolbarIconsDelegates){
            if (provider.iconResourceID(icon) != 0){
                return provider;
            }
        }

        return _toolbarIconsDelegates.get(_toolbarIconsDelegates.size() - 1);
    }

    public void setDelegate(PPToolbarDelegate delegate) {
        _delegates.add(delegate);
    }

    /* private */
    private boolean handleIconClick(String icon) {
        boolean didSomething = false;

        for (PPToolbarDelegate _delegate : _delegates) {
            if (_delegate.handleIconClick(icon)) {
                didSomething = true;
            }
        }

        if (!didSomething) {
            if (toolbarIconsDelegate(icon).handleClick(icon)) {
                didSomething = true;
            } else {
                PPLog.Log("%s does not have a click handler", icon);
            }
        }

        return didSomething;
    }

    /* private */
    private void styleToolbar(String prefix) {
        PPTheme theme = PPTheme.currentTheme();

        int bgColor = theme.colorForKey(PPStringUtils.machineFormat("%s.BackgroundColor", prefix));
        if (bgColor != 65793) {
            setBackgroundColor(bgColor);
        }
        int tintColor = theme.colorForKey(PPStringUtils.machineFormat("%s.TintColor", prefix));
        if (tintColor != 65793) {
            setTintColor(tintColor);
        }
        int textColor = theme.colorForKey(PPStringUtils.machineFormat("%s.TextColor", prefix));
        if (textColor != 65793) {
            setTitleTextColor(textColor);
        }
        Font toolbarFont = theme.fontForKey(PPStringUtils.machineFormat("%s.Font", prefix), 18.0f);
        setTitleFont(toolbarFont);

        _actionSheetTintColor = theme.colorForKey(PPStringUtils.machineFormat("%s.ActionSheet.TintColor", prefix), Color.BLACK);

        String icon = (String) theme.entryForKey(PPStringUtils.machineFormat("%s.NavigationIcon", prefix));
        if (icon == null || icon.equals("")) {
            icon = navigationIconIfNotDefined(prefix);
        }
        setNavigationIcon(icon);

        String icons = (String) theme.entryForKey(PPStringUtils.machineFormat("%s.Icons", prefix));
        if (icons == null || icons.equals("")) {
            icons = iconsIfNotDefined(prefix);
        }
        setIcons(icons);
    }

    /**
     * Default navigation icon per prefix; null for any prefix not listed. For
     * "TableOfContents.Toolbar" the choice depends on whether the document picker is enabled.
     */
    private String navigationIconIfNotDefined(String prefix) {
        String icon = null;
        switch (prefix) {
            case "Settings.Toolbar":
                icon = "Back";
                break;
            case "Settings.Details.Toolbar":
                icon = "Back";
                break;
            case "Picker.Toolbar":
                icon = "Filters";
                break;
            case "Scrapbook.Toolbar":
                icon = "Home";
                break;
            case "Search.Toolbar":
                icon = "Back";
                break;
            case "TableOfContents.Toolbar":
                icon =  PPConfig.sharedConfig().enableDocPicker() ? "Home" : "Refresh";
                break;
            case "Document.Toolbar":
                icon = "TableOfContents";
                break;
            case "Sounds.Toolbar":
                icon = "Back";
                break;
            case "Wishlist.Toolbar":
                icon = "Back";
                break;
        }

        return icon;
    }

    /**
     * Default icon strings per prefix; null for unlisted prefixes, which leaves the menu empty.
     * Example: "TableOfContents.Toolbar" with the doc picker disabled gives
     * "Reorder;Account:NEVER;Settings:NEVER". Scrapbook and Document append ";Thumbnails:NEVER"
     * unless the doc picker is enabled and page zooming is disabled.
     */
    private String iconsIfNotDefined(String prefix) {
        String icons = null;
        switch (prefix) {
            case "TableOfContents.Toolbar":
                icons = "Reorder" + (PPConfig.sharedConfig().enableDocPicker() ? "" : ";Account:NEVER;Settings:NEVER");
                break;
            case "Scrapbook.Toolbar":
                icons = "ScrapbookToggle;Search:NEVER;Audio:NEVER;Share:NEVER" + (PPConfig.sharedConfig().enableDocPicker() && !PPConfig.sharedConfig().enableCanZoomPages() ? "" : ";Thumbnails:NEVER");
                break;
            case "Document.Toolbar":
                icons = "ScrapbookToggle:NEVER;Search:NEVER;Audio:NEVER;Share:NEVER" + (PPConfig.sharedConfig().enableWishlist() ? ";Wishlist:NEVER" : "") + (PPConfig.sharedConfig().enableDocPicker() && !PPConfig.sharedConfig().enableCanZoomPages() ? "" : ";Thumbnails:NEVER");
                break;
            case "Picker.Toolbar":
                icons = "Scrapbook:NEVER;Account:NEVER;Settings:NEVER";
                break;
            case "Sounds.Toolbar":
                icons = "MediaPrevious:ALWAYS;MediaPlay:ALWAYS;MediaNext:ALWAYS";
                break;
            case "Wishlist.Toolbar":
                icons = (PPTheme.currentTheme().booleanForKey("Wishlist.Products.List.Toolbar.ShowShareListButton", true) ? "Share:ALWAYS;" : "") + "Delete:NEVER";
                break;
        }

        return icons;
    }

    /**
     * When a provider has a drawable for the name, installs it as a tinted PPStateDrawable with
     * the provider's label as content description. Otherwise the icon and its click listener are
     * both removed.
     */
    public void setNavigationIcon(final String icon) {
        int icon_res = toolbarIconsDelegate(icon).iconResourceID(icon);
        if (icon_res != 0) {
            // The click handler receives the name lower-cased in the default locale, whereas
            // menu-item clicks pass the name as parsed.
            final String fIcon = icon.toLowerCase(Locale.getDefault());
            super.setNavigationIcon(new PPStateDrawable(icon_res, _tintColor));
            super.setNavigationContentDescription(toolbarIconsDelegate(icon).textResourceID(icon));

            super.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleIconClick(fIcon);
                }
            });
            colorNavigationIcon();
        } else {
            super.setNavigationIcon(null);
            super.setNavigationOnClickListener(null);
        }
    }

    /**
     * Rebuilds the whole menu from a semicolon list of "icon" or "icon:ACTION" entries. The string
     * is stored first so resetIcons can replay it.
     */
    private void setIcons(final String semiColonSeparatedIcons) {
        _requestedIcons = semiColonSeparatedIcons;  // remember what the user wants

        HashMap<String, MenuItem> newIcons = new HashMap<>();
        Menu menu = getMenu();
        // Clearing first means every rebuild starts from an empty menu, so the rebuild cannot
        // leave duplicate items.
        menu.clear();
        setIconsVisibleInOverflowPopup(menu);

        // A null list leaves the menu empty and, through the final assignment, empties _icons too.
        if (semiColonSeparatedIcons != null) {
            ArrayList<String> items = parseIconListFromString(semiColonSeparatedIcons);

            int count = items.size();
            for (int i = 0; i < count; i++) {
                String[] split = PPToolbarIconsHelper.iconSplitFromAction(items.get(i));
                final String fIcon = split[0];
                String action = split[1];

                // An entry is skipped when its provider reports it not visible or it was marked
                // invalid through setIconValidity.
                if (toolbarIconsDelegate(fIcon).iconVisible(fIcon) && !_invalidIcons.contains(fIcon.toLowerCase(Locale.getDefault()))) {
                    int iconID = toolbarIconsDelegate(fIcon).iconResourceID(fIcon);
                    // The item id is the icon's drawable resource id and its order is the entry's
                    // position in the list.
                    MenuItem item = menu.add(Menu.NONE, iconID, i, toolbarIconsDelegate(fIcon).textResourceID(fIcon));

                    item.setIcon(new PPStateDrawable(iconID, _tintColor, toolbarIconsDelegate(fIcon).selectedIconResourceID(fIcon)));

                    // The provider maps the action text from the entry, such as NEVER or ALWAYS,
                    // to a MenuItem show-as constant.
                    int iconAction = toolbarIconsDelegate(fIcon).iconAction(action);

                    // When space may be short, move if-room icons to the overflow
                    if (dontShowAsMightNotHaveEnoughRoom() && iconAction == MenuItem.SHOW_AS_ACTION_IF_ROOM) {
                        iconAction = MenuItem.SHOW_AS_ACTION_NEVER;
                    }

                    item.setShowAsAction(iconAction);
                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            return handleIconClick(fIcon);
                        }
                    });

                    // If MenuItems are created again we need to copy over their state
                    if (_icons.containsKey(fIcon)) {
                        // The copied icon replaces the fresh PPStateDrawable, so a drawable set
                        // via setIconDrawable survives rebuilds.
                        MenuItem oldItem = _icons.get(fIcon);
                        item.setIcon(oldItem.getIcon());
                        item.setEnabled(oldItem.isEnabled());
                        item.setVisible(oldItem.isVisible());
                        item.setTitle(oldItem.getTitle());
                    }

                    newIcons.put(fIcon, item);
                }
            }
            colorIcons();
        }
        
        // Swapping in the new map drops entries for icons no longer built, so later state setters
        // ignore them.
        _icons = newIcons;
    }

    /**
     * Zero or a negative id removes the logo. Otherwise the logo view's height is fixed to
     * R.dimen.toolbar_logo_height and the image is aligned to the start.
     */
    public void setLogo(int resourceId) {
        _logoResource = resourceId;
        if (resourceId <= 0) {
            super.setLogo(null);
        } else {
            super.setLogo(resourceId);
            // Fix the logo height to the toolbar logo dimension
            ImageView logoView = logoView();
            if (logoView != null) {
                ViewGroup.LayoutParams lp = logoView.getLayoutParams();
                lp.height = (int) Application.context().getResources().getDimension(R.dimen.toolbar_logo_height);
                logoView.setLayoutParams(lp);
                logoView.setScaleType(ImageView.ScaleType.FIT_START);
            }
        }
    }

    /**
     * The logo is shown only when a logo was set and the title is null or empty. Any other title
     * hides the logo and reapplies the themed font, here with a 24 size fallback against 18 in
     * styleToolbar.
     */
    public void setTitle(String title) {
        super.setTitle(title);
        if (_logoResource != 0 && (title == null || title.equals(""))) {
            super.setLogo(_logoResource);
        } else {
            super.setLogo(null);
            // Re-apply our font
            PPTheme theme = PPTheme.currentTheme();
            setTitleFont(theme.fontForKey(PPStringUtils.machineFormat("%s.Font", themePrefix), 24.0f));
        }
    }

    /**
     * Also overrides the title text colour. Menu icons are recoloured only on the next colorIcons
     * call, such as a rebuild.
     */
    public void setTintColor(int color) {
        _tintColor = color;
        super.setTitleTextColor(_tintColor);
        colorNavigationIcon();
    }

    /**
     * Reads Toolbar's private title view by reflection; returns null if the field is absent or
     * unreadable, and callers then skip styling.
     */
    private TextView titleView() {
        TextView outerView = null;
        try {
            Field f = Toolbar.class.getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            outerView = (TextView) (f.get(this));
        } catch (Exception e) {
            // Ignore not present
        }
        return outerView;
    }

    /**
     * Same reflective lookup for the private logo view; null means setLogo cannot resize it.
     */
    private ImageView logoView() {
        ImageView outerView = null;
        try {
            Field f = Toolbar.class.getDeclaredField("mLogoView");
            f.setAccessible(true);
            outerView = (ImageView) (f.get(this));
        } catch (Exception e) {
            // Ignore not present
        }
        return outerView;
    }

    /**
     * Returns the colour only for a plain colour background; any other background yields 65793,
     * the value styleToolbar compares theme colours against.
     */
    public int backgroundColor() {
        if (getBackground() instanceof ColorDrawable) {
            return ((ColorDrawable) getBackground()).getColor();
        }
        return 65793;
    }

    /**
     * Always applies bold on top of the font's typeface, with the size in raw pixels.
     */
    private void setTitleFont(Font font) {
        TextView outerView = titleView();
        if (outerView != null) {
            outerView.setTypeface(font.typeface, Typeface.BOLD);
            outerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
        }
    }

    /**
     * Only PPStateDrawable icons are tinted. On Jelly Bean and older a SRC_ATOP colour filter is
     * also applied alongside setColor.
     */
    private void colorNavigationIcon() {
        Drawable icon = getNavigationIcon();
        if (icon != null) {
            if (icon instanceof PPStateDrawable) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    icon.setColorFilter(_tintColor, PorterDuff.Mode.SRC_ATOP);
                }
                ((PPStateDrawable) icon).setColor(_tintColor);
            }
        }
    }

    /**
     * Items currently on the bar take the main tint; items in the overflow popup take the
     * action-sheet tint. The overflow button is tinted even when the menu is not a MenuBuilder.
     */
    private void colorIcons() {
        if (getMenu() instanceof MenuBuilder) {
            ArrayList<MenuItemImpl> icons = ((MenuBuilder) getMenu()).getActionItems();
            for (MenuItemImpl icon : icons) {
                colorIcon(icon.getIcon(), _tintColor);
            }
            icons = ((MenuBuilder) getMenu()).getNonActionItems();
            for (MenuItemImpl icon : icons) {
                colorIcon(icon.getIcon(), _actionSheetTintColor);
            }
        }
        colorOverflowIcon();
    }

    private void colorIcon(Drawable icon, int color) {
        if (icon instanceof PPStateDrawable) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
            ((PPStateDrawable) icon).setColor(color);
        }
    }

    private void colorOverflowIcon() {
        Drawable icon = getOverflowIcon();
        if (icon != null) {
            icon.setColorFilter(_tintColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Lets overflow popup entries show their icons; has no effect on menus of other types.
     */
    private void setIconsVisibleInOverflowPopup(Menu menu) {
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
    }

    /**
     * Rebuilds from the last requested string, picking up changes in width, validity or provider
     * visibility.
     */
    public void resetIcons() {
        setIcons(_requestedIcons);
    }

    /**
     * Lower-cases the name before lookup; unknown names are ignored. The item's icon is
     * invalidated so the drawable redraws with the new state.
     */
    public void setIconEnabledState(String icon, boolean enabled) {
        String lowercaseKey = icon.toLowerCase(Locale.getDefault());
        if (_icons.containsKey(lowercaseKey)) {
            _icons.get(lowercaseKey).setEnabled(enabled);
            _icons.get(lowercaseKey).getIcon().invalidateSelf();
        }
    }

    public void setIconVisibleState(String icon, boolean visible) {
        String lowercaseKey = icon.toLowerCase(Locale.getDefault());
        if (_icons.containsKey(lowercaseKey)) {
            _icons.get(lowercaseKey).setVisible(visible);
            _icons.get(lowercaseKey).getIcon().invalidateSelf();
        }
    }

    /**
     * Expects the item's icon still to be a PPStateDrawable; setIconDrawable can replace it with
     * another drawable type.
     */
    public void setIconSelectedState(String icon, boolean selected) {
        String lowercaseKey = icon.toLowerCase(Locale.getDefault());
        if (_icons.containsKey(lowercaseKey)) {
            ((PPStateDrawable) _icons.get(lowercaseKey).getIcon()).setSelected(selected);
            _icons.get(lowercaseKey).getIcon().invalidateSelf();
        }
    }

    public void setIconDrawable(String icon, Drawable drawable) {
        String lowercaseKey = icon.toLowerCase(Locale.getDefault());
        if (_icons.containsKey(lowercaseKey)) {
            _icons.get(lowercaseKey).setIcon(drawable);
            _icons.get(lowercaseKey).getIcon().invalidateSelf();
        }
    }

    /**
     * Keeps at most one copy of each lower-cased name in the list; the menu changes only on the
     * next setIcons or resetIcons.
     */
    public void setIconValidity(String icon, boolean valid) {
        String lowercaseKey = icon.toLowerCase(Locale.getDefault());
        if (valid && _invalidIcons.contains(lowercaseKey)) {
            _invalidIcons.remove(lowercaseKey);
        } else if (!valid && !_invalidIcons.contains(lowercaseKey)) {
            _invalidIcons.add(lowercaseKey);
        }
    }

    public void setIconText(String icon, String text) {
        String lowercaseKey = icon.toLowerCase(Locale.getDefault());
        if (_icons.containsKey(lowercaseKey)) {
            _icons.get(lowercaseKey).setTitle(text);
        }
    }

    /**
     * True when the toolbar is narrower than 250 scaled by the theme's display density, or, on
     * non-tablets, narrower than its first laid-out width. Example: a phone first laid out at
     * 1080px and now 720px wide qualifies even above the density threshold.
     */
    private boolean dontShowAsMightNotHaveEnoughRoom() {
        // Narrow toolbars, or phone toolbars narrower than when first laid out, may lack room
        PPTheme theme = PPTheme.currentTheme();
        return (getWidth() < theme.scaleToDisplayDensity(250.0f)) || (!theme.isTablet() && getWidth() < initialWidth);
    }

    /**
     * The first changed layout only records the width; each later changed layout rebuilds the
     * icons so show-as decisions match the new width.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            super.onLayout(changed, left, top, right, bottom);
            if (changed) {
                if (initialWidth < 0) {
                    initialWidth = right - left;
                } else {
                    resetIcons();
                }
            }
        } else {
            // Before KitKat a MATCH_PARENT toolbar whose width differs from its parent's is forced
            // to the parent width, and super.onLayout is skipped for that pass.
            int parentWidth = ((View) getParent()).getWidth();
            if ((getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT) && (parentWidth != getWidth())) {
                ViewGroup.LayoutParams lp = getLayoutParams();
                lp.width = parentWidth;
                setLayoutParams(lp);
            } else {
                super.onLayout(changed, left, top, right, bottom);
                if (changed) {
                    if (initialWidth < 0) {
                        initialWidth = right - left;
                    } else {
                        // The rebuild on older platforms is posted 100 ms later instead of running
                        // inside the layout pass.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                resetIcons();
                        }
                    }
                    , 100);
                    }
                }
            }
        }
    }

    public int tintColor() {
        return _tintColor;
    }

    /**
     * Splits on semicolons outside parentheses, so an entry can itself contain semicolons.
     * Example: "A;B(x;y):NEVER;C" gives "A", "B(x;y):NEVER" and "C". Parentheses do not nest: the
     * first ')' ends the protected region. A trailing ';' adds no empty entry, but ";;" and a
     * leading ';' each add an empty string.
     */
    @NonNull private ArrayList<String> parseIconListFromString(String semiColonSeparatedIcons) {
        ArrayList<String> items = new ArrayList<>();
        boolean inParentheses = false;
        int lastStringIndex = 0;
        for (int i = 0; i < semiColonSeparatedIcons.length(); i++) {
            switch (semiColonSeparatedIcons.charAt(i)) {
                case '(':
                    inParentheses = true;
                    break;
                case ')':
                    inParentheses = false;
                    break;
                case ';':
                    if (!inParentheses) {
                        items.add(semiColonSeparatedIcons.substring(lastStringIndex, i));
                        lastStringIndex = i + 1;
                    }
                    break;
            }
        }
        if (lastStringIndex < semiColonSeparatedIcons.length()) {
            items.add(semiColonSeparatedIcons.substring(lastStringIndex));
        }
        return items;
    }
}
