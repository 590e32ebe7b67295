/*
 * Hosts the wishlist screen: a themed background, a vertical RecyclerView driven by its own
 * adapter, and a message view shown only while the manager's list is empty. All four constructors
 * funnel into init. After the list changes, callers go through notifyDataSetChanged so that both
 * the rows and the empty message are refreshed.
 */
package com.altero.pugpig.shopping;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTextView;
import com.altero.pugpig.ui.PPTheme;

public class WishlistView extends FrameLayout
{
    private WishlistRecyclerViewAdapter adapter;
    private PPTextView message;

    public WishlistView(Context context)
    {
        super(context);
        init(context);
    }

    public WishlistView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public WishlistView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WishlistView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context)
    {
        adapter = new WishlistRecyclerViewAdapter();
        // With this view as root, inflate attaches the layout here and returns this view, so the
        // background colour below is set on the WishlistView itself.
        View rootView = inflate(context, R.layout.shopping_wishlist, this);

        // Falls back to white when the theme has no value for this key.
        rootView.setBackgroundColor(PPTheme.currentTheme().colorForKey("Wishlist.Products.List.BackgroundColor", Color.WHITE));

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        message = (PPTextView) rootView.findViewById(R.id.message);
        // Runs once here so the empty message is correct before any change notice.
        setViewMode();
    }

    public void notifyDataSetChanged()
    {
        adapter.notifyDataSetChanged();
        setViewMode();
    }

    private void setViewMode()
    {
        // Only the message is toggled; the RecyclerView stays visible and simply has no rows when
        // the list is empty.
        message.setVisibility(WishlistManager.sharedManager().wishlist().size() == 0 ? View.VISIBLE : View.GONE);
    }
}
