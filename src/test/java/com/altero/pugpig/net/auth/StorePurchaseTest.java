package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.altero.pugpig.ShadowScriptWebView;
import com.altero.pugpig.TestApp;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job: buying the paid edition or a subscription from a store, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScriptWebView.class) // readers of earlier tests still take auth changes
public class StorePurchaseTest {

    static final String WINTER = "urn:sample:edition:winter-2024";

    @After
    public void tearDown() {
        // Runs after every test, whichever application class it used.
        StoreApp.reset();
    }

    /** The paid edition, not downloaded and without credentials (editions outlive a test). */
    public static Document lockedWinter() throws Exception {
        final Document winter = TestApp.edition(WINTER);
        // Content is cleared only when the edition is not already in state 0. Credentials are
        // always removed.
        if (winter.state() != 0) {
            winter.clearContent();
        }
        winter.unAuthorise();
        // The state may not return to 0 straight away, so this waits for it.
        TestApp.waitFor("winter locked", () -> winter.state() == 0);
        return winter;
    }

    /** The latest dialog, once it shows. */
    public static AlertDialog dialog(final String title) throws Exception {
        TestApp.waitFor("dialog " + title, () -> {
            // The latest dialog may be an older one; it has to be showing and carry this title.
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        });
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Google Play (the billing stand-in) sells nothing: the edition and the subscription stay unpaid. */
    @Test
    @Config(application = StoreApp.Google.class)
    public void googlePlayPurchaseAndSubscriptionComeBackUnpaid() throws Exception {
        TestApp.startToPicker();
        final PPPurchasesManager pm = PPPurchasesManager.sharedManager();
        // The store is not ready when the picker first shows, so this waits for it.
        TestApp.waitFor("Google Play", () -> pm.canBuySubscription());
        assertEquals("GooglePlay", pm.nameOfSingleItemAppStore());

        Document winter = lockedWinter();
        PPDocumentUtils.purchaseDocument(winter);
        AlertDialog alert = dialog("Authorisation Failed");
        assertEquals("This item is not yet available for purchase.", shadowOf(alert).getMessage());
        // Dismissed so the wait for a later "Authorisation Failed" dialog cannot match this one.
        alert.dismiss();
        assertFalse(winter.isPurchased() || winter.hasAuthorisation());
        assertEquals(0, winter.state());

        pm.buySubscription();
        AlertDialog choice = dialog("Choose a subscription");
        // The first item of the choice is the annual subscription.
        assertEquals("Annual subscription", shadowOf(choice).getItems()[0]);
        shadowOf(choice).clickOnItem(0);
        assertEquals("This item is not yet available for purchase.", shadowOf(dialog("Authorisation Failed")).getMessage());
        assertFalse(pm.isSubscriber() || winter.isPurchased());

        // The next launch takes the providers saved from the feed
        pm.setup();
        assertTrue(pm.canBuySubscription());
        assertEquals("GooglePlay", pm.nameOfSubscriptionAppStore());
    }

    /** The Amazon Appstore, which the device lacks, is chosen for the feed's Amazon provider and sells nothing. */
    @Test
    @Config(application = StoreApp.Amazon.class)
    public void amazonStoreIsChosenForTheFeedsProviderAndTheEditionStaysUnpaid() throws Exception {
        TestApp.startToPicker();
        final PPPurchasesManager pm = PPPurchasesManager.sharedManager();
        // The store is chosen only after the feed has loaded.
        TestApp.waitFor("Amazon", () -> "Amazon".equals(pm.nameOfSingleItemAppStore()));

        Document winter = lockedWinter();
        PPDocumentUtils.purchaseDocument(winter);
        assertEquals("There was a problem with the authorisation service.", shadowOf(dialog("Authorisation Failed")).getMessage());
        assertFalse(winter.isPurchased() || winter.hasAuthorisation());
        assertEquals(0, winter.state());
    }

    /** In development mode the test store sells the edition from the picker's actions. */
    @Test
    @Config(application = StoreApp.TestStore.class)
    public void testStoreCompletesPurchaseInDevelopmentMode() throws Exception {
        TestApp.startToPicker();
        final Document winter = lockedWinter();
        assertEquals("TestStore", PPPurchasesManager.sharedManager().nameOfSingleItemAppStore());
        assertFalse(winter.isPurchased());

        // The actions dialog is titled with the edition's name, and "Buy" is its first item.
        PPDocumentUtils.documentActionsDialog(winter, null);
        AlertDialog actions = dialog("Winter 2024");
        assertEquals("Buy", shadowOf(actions).getItems()[0]);
        shadowOf(actions).clickOnItem(0);
        // Confirms the test store's dialog; the purchase completes afterwards, so the next line
        // waits for it.
        dialog("Test Store").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor("test purchase", () -> winter.isPurchased());
    }
}
