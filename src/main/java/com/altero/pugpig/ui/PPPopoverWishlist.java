/*
 * Fragment shown as a popover listing the saved wishlist, with a toolbar to clear it, share it by
 * email or close the popover. It sizes itself through the delegate set by its host: full width in
 * portrait, a fixed-width right-hand panel in landscape, recomputed on configuration change. While
 * its view exists it listens to the shared wishlist manager and refreshes the list and toolbar
 * icons on each change.
 */
package com.altero.pugpig.ui;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.shopping.WishlistManager;
import com.altero.pugpig.shopping.WishlistUtils;
import com.altero.pugpig.shopping.WishlistView;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPStringUtils;

public class PPPopoverWishlist extends Fragment implements PPPopover {

    private FrameLayout.LayoutParams layoutParams = null;
    /**
     * Must be set before the view is created: setContainerSize and the back button call it without
     * a null check.
     */
    private PPPopoverDelegate delegate = null;

    private PPToolbar wishlistToolbar;
    private WishlistView wishlistControl;
    private Runnable wishlistOnChangeDelegate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PPTheme theme = PPTheme.currentTheme();

        // With a null container, as when the host adds the fragment without one, inflate returns
        // the inflated root rather than attaching it.
        View layout = inflater.inflate(R.layout.popover_wishlist, container);

        wishlistToolbar = (PPToolbar) layout.findViewById(R.id.wishlistToolbar);
        wishlistToolbar.setDelegate(new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String identifier) {
                boolean handled = false;

                // Unknown identifiers return false, leaving them unhandled here.
                switch (identifier) {
                    case "delete":
                        handled = true;
                        WishlistUtils.confirmClearAll();
                        break;
                    case "share":
                        handled = true;
                        WishlistUtils.shareListByEmail();
                        break;
                    case "back":
                        handled = true;
                        delegate.destroy();
                        break;
                }

                return handled;
            }
        });
        wishlistToolbar.setTitle(PPStringUtils.getLocalizedString("pugpig_wishlist_toolbar_title", "Wishlist"));

        wishlistControl = (WishlistView)layout.findViewById(R.id.wishlistView);
        wishlistControl.setBackgroundColor(theme.colorForKey("Wishlist.Products.List.BackgroundColor", Color.WHITE));

        // The returned handle is kept so onDestroyView can unregister it.
        wishlistOnChangeDelegate = WishlistManager.sharedManager().addOnChangeListener(new Runnable() {
            @Override
            public void run() {
                // List and toolbar updates are posted to the main queue because they touch views.
                Dispatch.mainQueue().post(new Runnable() {
                    @Override
                    public void run() {
                        wishlistControl.notifyDataSetChanged();
                        updateWishlistToolbar();
                    }
                });
            }
        });

        setContainerSize();

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        updateWishlistToolbar();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (wishlistOnChangeDelegate != null) {
            // Unregistering stops change callbacks from updating views that no longer exist.
            WishlistManager.sharedManager().removeOnChangeListener(wishlistOnChangeDelegate);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setContainerSize();
    }

    /**
     * Landscape means width greater than height in dp; the panel width is then 320 scaled to
     * display density, e.g. 640 px at density 2. Square and portrait screens keep full width.
     */
    private void setContainerSize() {
        Configuration config = getResources().getConfiguration();

        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
        if (config.screenWidthDp > config.screenHeightDp) {
            layoutParams.width = (int)PPTheme.currentTheme().scaleToDisplayDensity(320);
        }
        delegate.setLayoutParams(layoutParams);
    }

    @Override
    public void setDelegate(PPPopoverDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setDocument(Document document) {
    }

    @Override
    public boolean onOutsideTouch(MotionEvent event) {
        // Returning false leaves the touch unconsumed and keeps the popover open.
        return false;
    }


    @Override
    public void setPageToken(PPUniquePageToken pageToken) {
    }

    private void updateWishlistToolbar() {
        int itemCount = WishlistManager.sharedManager().wishlist().size();

        // Share and delete are valid only when the wishlist has items; resetIcons then applies the
        // new validity.
        wishlistToolbar.setIconValidity("share", itemCount > 0);
        wishlistToolbar.setIconValidity("delete", itemCount > 0);
        wishlistToolbar.resetIcons();
    }

}
