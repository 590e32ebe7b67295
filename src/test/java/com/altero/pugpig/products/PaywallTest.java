/*
 * Opens an edition, turns to page 3 and checks that its paywall overlay appears, stays up after a
 * store subscription fails, and goes away once the reader signs in with an account the test server
 * knows. Each change to the paywall only shows after turnTo, because its update runs on a delay on
 * the main looper. The reader field, the server account and StoreApp are shared state, so tearDown
 * clears all three for the next test.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.altero.pugpig.ShadowScriptWebView;
import com.altero.pugpig.TestApp;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.auth.SignInTest;
import com.altero.pugpig.net.auth.StoreApp;
import com.altero.pugpig.net.auth.StorePurchaseTest;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.ListFragment;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job: the paywall over a protected page, with the store (Google Play stand-in) and sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StoreApp.Google.class, shadows = ShadowScriptWebView.class)
public class PaywallTest {

    /**
     * Kept in a field, not a local, so tearDown can reach it; it stays null if openEdition throws
     * first.
     */
    private DocumentViewController reader;

    @After
    public void tearDown() {
        // The reader outlives the test in the shared NotificationCenter: take it off as its teardown does
        if (reader != null) {
            reader.removeObservers();
        }
        // Signs the server out and resets the store, so the next test does not start with this
        // test's account or purchases.
        TestApp.server().setAccount(null, null);
        StoreApp.reset();
    }

    /** Turns to the page and lets the paywall's delayed update run. */
    static void turnTo(DocumentViewController reader, int page) throws Exception {
        reader.pageControl().setPageNumber(page, false);
        // 30 steps of 50 ms move the looper's clock on by 1.5 s in all, so the paywall's delayed
        // update falls due.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Searches only the direct children of box and needs the exact label. It fails the test
     * instead of returning null when no button matches.
     */
    static Button button(String text, ViewGroup box) {
        for (int i = 0; i < box.getChildCount(); i++) {
            View child = box.getChildAt(i);
            if (child instanceof Button && text.equals(((Button) child).getText().toString())) {
                return (Button) child;
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void protectedPageShowsPaywallUntilSignedInAndTheStoreComesBackUnpaid() throws Exception {
        reader = TestApp.openEdition("urn:sample:edition:spring-2024");
        // At the first page, before any turn, the paywall is hidden.
        assertEquals(View.GONE, reader._paywall.getVisibility());
        turnTo(reader, 3);
        assertEquals(View.VISIBLE, reader._paywall.getVisibility());
        // The paywall's buttons sit in its first child.
        ViewGroup box = (ViewGroup) reader._paywall.getChildAt(0);
        assertEquals(View.GONE, button("Buy", box).getVisibility());
        assertEquals(View.VISIBLE, button("Login", box).getVisibility());

        button("Subscribe", box).performClick();
        // Choosing the first subscription makes the store refuse the item, so no purchase is made
        // and the reader is still not a subscriber.
        AlertDialog choice = StorePurchaseTest.dialog("Choose a subscription");
        shadowOf(choice).clickOnItem(0);
        assertEquals("This item is not yet available for purchase.",
                shadowOf(StorePurchaseTest.dialog("Authorisation Failed")).getMessage());
        assertFalse(PPPurchasesManager.sharedManager().isSubscriber());
        // Turning to the same page runs the update again. The paywall stays up because the failed
        // purchase left no subscription.
        turnTo(reader, 3);
        assertEquals(View.VISIBLE, reader._paywall.getVisibility());

        // Signing in from the paywall's Login button with a subscription lifts it
        TestApp.server().setAccount("reader", "secret");
        button("Login", box).performClick();
        // Login opens the account screen. Row 0 of its settings list opens the detail screen,
        // where signIn enters the credentials set on the server just above.
        AccountViewController account = TestApp.waitForScreen(AccountViewController.class);
        ListFragment list = (ListFragment) account.getSupportFragmentManager().findFragmentById(R.id.settings_list);
        list.onListItemClick(list.getListView(), null, 0, 0);
        SignInTest.signIn(TestApp.waitForScreen(DetailViewController.class), "reader", "secret");
        // The sign-in only shows once the delayed paywall update runs again.
        turnTo(reader, 3);
        assertEquals(View.GONE, reader._paywall.getVisibility());
    }
}
