package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.shopping.WishlistManager;
import com.altero.pugpig.ui.ShoppingViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job: the page's product list command opens the shop, whose wishlist the reader lists and empties. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReaderTestSupport.PageScripts.class, ReaderTestSupport.Providers.class})
public class WishlistTest {

    @Test
    public void productAddedInTheShopIsListedAndRemoved() throws Exception {
        DocumentViewController reader = TestApp.openEdition("urn:sample:edition:spring-2024");
        ReaderTestSupport.tapLink(ReaderTestSupport.loadedPage(reader), "pugpig://browseproductlist");

        ShoppingViewController shop = TestApp.waitForScreen(ShoppingViewController.class);
        final WebView shopPage = ReaderSteps.find(shop.getWindow().getDecorView(), WebView.class);
        String html = shadowOf(shopPage).getLastLoadDataWithBaseURL().data;
        // The HTML is the failure message, so a failing run shows what the shop page loaded.
        assertTrue(html, html.contains("/feed/editions/spring/products.json"));
        // The shop acts once it has read the products, as its page does after loading them
        TestApp.waitFor("the lamp in the wishlist", new TestApp.Condition() {
            // The link is tapped again on every check, so an early tap that the shop ignores is
            // retried; the wait ends as soon as the wishlist holds exactly one product.
            public boolean holds() throws Exception {
                ReaderTestSupport.tapLink(shopPage, "pugpig://shopping/addToWishlist?productID=lamp");
                return WishlistManager.sharedManager().wishlist().size() == 1;
            }
        });

        // tapIcon reports whether the icon was found on the toolbar and tapped.
        assertTrue(ReaderTestSupport.tapIcon(reader, R.id.documentToolbar, R.drawable.wishlist));
        TestApp.settle(300);
        RecyclerView list = (RecyclerView) reader.findViewById(R.id.recycler_view);
        // getChildCount counts the rows laid out after the settle, so this holds only once the
        // list has been drawn.
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Harbour Lamp", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("40.00", ((TextView) row.findViewById(R.id.price)).getText().toString());

        row.findViewById(R.id.delete).performClick();
        TestApp.settle(300);
        assertEquals(0, list.getChildCount());
        // With no rows left, the list's message view is shown in their place.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.message).getVisibility());
        // The shop's next page is told which products are wishlisted: none
        assertEquals(0, WishlistManager.sharedManager().loadProductsIndex().length());
    }
}
