/*
 * Shows one wishlist entry as a row. The constructor looks up and styles the views once, and
 * bindData later fills them from a ProductVariant, hiding any view whose text is null or empty.
 * The bound variant is kept in a field so the link, delete and share handlers act on the row's
 * current item; until the first bind it is null and all three handlers do nothing. Delete is
 * handed back to the caller's callback, link opens the browser, and share goes to ShoppingUtils
 * with the manager's product JSON and base URL.
 */
package com.altero.pugpig.shopping;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTextView;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPImageViewBitmapLoader;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

public class WishlistRecyclerViewHolder extends RecyclerView.ViewHolder
{
    private final ImageView image, link, delete, share;
    private final PPTextView title, variant, price, description;
    private final Size imageSize;
    private ProductVariant productVariant = null;
    private PPImageViewBitmapLoader bitmapLoader;

    private final RunnableWith<ProductVariant> onDelete;
    /**
     * Holds the price view's paint flags as first read and is shared by all holders, so the
     * strike-through can be added or removed without building up on recycled rows; zero means the
     * flags have not been read yet.
     */
    private static int defaultTextFlags = 0;

    public WishlistRecyclerViewHolder(View itemView, PPImageViewBitmapLoader bitmapLoader, RunnableWith<ProductVariant> onDelete)
    {
        super(itemView);
        this.bitmapLoader = bitmapLoader;
        this.onDelete = onDelete;

        if (defaultTextFlags == 0) {
            defaultTextFlags = ((TextView) itemView.findViewById(R.id.price)).getPaintFlags();
        }

        title = PPTheme.styleTextView((PPTextView) itemView.findViewById(R.id.title), "Wishlist.Products.List.Title.", 0, 20.0f);
        variant = PPTheme.styleTextView((PPTextView) itemView.findViewById(R.id.variant), "Wishlist.Products.List.Subtitle.", 0, 14.0f);
        price = PPTheme.styleTextView((PPTextView) itemView.findViewById(R.id.price), "Wishlist.Products.List.Price.", Typeface.BOLD, 18.0f);
        description = PPTheme.styleTextView((PPTextView) itemView.findViewById(R.id.description), "Wishlist.Products.List.Description.", 0, 14.0f);

        image = (ImageView) itemView.findViewById(R.id.image);
        // The size passed to the bitmap loader comes from the layout params in the inflated
        // layout, not from a measured view.
        imageSize = new Size(image.getLayoutParams().width, image.getLayoutParams().height);

        link = PPTheme.styleImageView((ImageView) itemView.findViewById(R.id.link), "Wishlist.Products.List.Icon");
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing or empty link does nothing; a malformed link makes new URL throw, and
                // that exception is only logged.
                if (productVariant != null && productVariant.link != null && !productVariant.link.isEmpty()) {
                    try {
                        URL url = new URL(productVariant.link);
                        PPBrowserHelper.openURL(url);
                    } catch (Exception e) {
                        PPLog.Log("Wishlist unable to open link %s (%s)", productVariant.link, e.getMessage());
                    }
                }
            }
        });

        delete = PPTheme.styleImageView((ImageView) itemView.findViewById(R.id.delete), "Wishlist.Products.List.Icon");
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (productVariant != null) {
                    WishlistRecyclerViewHolder.this.onDelete.run(productVariant);
                }
            }
        });

        share = PPTheme.styleImageView((ImageView) itemView.findViewById(R.id.share), "Wishlist.Products.List.Icon");
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (productVariant != null) {

                    KGAnalyticsManager.sharedInstance().trackWishlistShare(productVariant.toString());
                    ShoppingUtils.shareProduct(productVariant.productID, productVariant.variant, WishlistManager.sharedManager().productJSON(productVariant.productID), WishlistManager.sharedManager().documentBaseURL(productVariant.productID));

                }
            }
        });

    }

    public void bindData(ProductVariant pv, int position)
    {
        productVariant = pv; // So we don't need to re-get it again
        // bindView hides the image when there is no path; otherwise the loader is asked to fill it
        // from a file URL built from that path, at the stored size.
        bindView(image, pv.image);
        if (pv.image != null && !pv.image.isEmpty()) {
            bitmapLoader.loadImageViewFromMemoryCache(image, URLUtils.fileURLWithPath(pv.image), imageSize);
        }

        bindView(title, pv.title);
        bindView(variant, pv.variantDescription);
        bindView(price, pv.price);
        bindView(description, pv.description);
        // link is an ImageView, so bindView only shows or hides it depending on whether a link
        // exists.
        bindView(link, pv.link);

        // Stock of exactly "0" strikes through the price; any other value, such as "3", restores
        // the default flags, which recycled rows need.
        if (pv.stock.equals("0")) {
            price.setPaintFlags(defaultTextFlags | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            price.setPaintFlags(defaultTextFlags);
        }

    }

    /**
     * Null or empty text sets GONE so the row collapses around the view; otherwise the view is
     * made VISIBLE, and text is only set on TextViews, so image views are just shown.
     */
    private void bindView(View view, String text)
    {
        if (text == null || text.isEmpty()) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            if (view instanceof TextView) {
                ((TextView) view).setText(text);
            }
        }
    }

}
