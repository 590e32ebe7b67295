/*
 * Feeds the shared wishlist into a RecyclerView: item count, rows and ids are all read live from
 * WishlistManager's wishlist rather than from a local copy. Every holder it creates gets the one
 * shared bitmap loader, plus a delete callback that removes that item from the manager and then
 * refreshes every row.
 */
package com.altero.pugpig.shopping;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPImageViewBitmapLoader;
import com.altero.pugpig.util.RunnableWith;

class WishlistRecyclerViewAdapter extends RecyclerView.Adapter<WishlistRecyclerViewHolder>
{
    private PPImageViewBitmapLoader bitmapLoader = new PPImageViewBitmapLoader();

    public WishlistRecyclerViewAdapter()
    {
        super();
        // Stable ids come from getItemId, which uses each list item's hashCode.
        setHasStableIds(true);
    }

    @Override
    public WishlistRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new WishlistRecyclerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_wishlist_item, parent, false), bitmapLoader, new RunnableWith<ProductVariant>() {
            @Override
            public void run(ProductVariant pv) {
                WishlistManager.sharedManager().removeFromWishlist(pv.productID, pv.variant);
                // The whole list is refreshed because every row after the removed one shifts
                // position.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onBindViewHolder(WishlistRecyclerViewHolder holder, int position)
    {
        holder.bindData(WishlistManager.sharedManager().wishlist().get(position), position);
    }

    @Override
    public int getItemCount()
    {
        return WishlistManager.sharedManager().wishlist().size();
    }

    @Override
    public long getItemId(int position)
    {
        return WishlistManager.sharedManager().wishlist().get(position).hashCode();
    }
}
