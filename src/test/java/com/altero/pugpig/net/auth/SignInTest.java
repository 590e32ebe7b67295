package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.altero.pugpig.ShadowScriptWebView;
import com.altero.pugpig.TestApp;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.util.URLUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job: the publisher's sign-in (pugpig://login, the feed's sign-in endpoints) and the paid edition. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScriptWebView.class) // readers of earlier tests still take auth changes
public class SignInTest {

    /**
     * Runs after every test, so each test starts with no account on the server and a locked,
     * undownloaded winter edition.
     */
    @After
    public void tearDown() throws Exception {
        TestApp.server().setAccount(null, null);
        StorePurchaseTest.lockedWinter();
    }

    /** From the picker to the sign-in form of the feed's provider. */
    static DetailViewController openSignIn() throws Exception {
        TestApp.startToPicker();
        ((AppDelegate) Application.delegate()).routeInternalAppURL(URLUtils.URLWithString("pugpig://login"));
        // The account screen is waited for first because the login route shows it before the
        // sign-in form.
        TestApp.waitForScreen(AccountViewController.class);
        return TestApp.waitForScreen(DetailViewController.class);
    }

    /** Signs in and waits for the message the form shows. */
    public static String signIn(DetailViewController form, String user, String password) throws Exception {
        ((EditText) form.findViewById(R.id.userID)).setText(user);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        // Sends the form; the answer from the server arrives asynchronously.
        form.findViewById(R.id.loginButton).performClick();
        final TextView message = (TextView) form.findViewById(R.id.loginMessage);
        // The wait ends once the button is visible again and the message is neither empty nor
        // still the "Authorising" progress text, so the returned message is the final one.
        TestApp.waitFor("sign-in answer", () -> form.findViewById(R.id.loginButton).getVisibility() == android.view.View.VISIBLE
                && message.getText().length() > 0 && !message.getText().toString().startsWith("Authorising"));
        return message.getText().toString();
    }

    @Test
    public void signInWithTheAccountDownloadsThePaidEdition() throws Exception {
        // The server now accepts exactly these credentials.
        TestApp.server().setAccount("reader", "secret");
        DetailViewController form = openSignIn();
        assertEquals("Your subscription is active.", signIn(form, "reader", "secret"));
        assertTrue(PPPurchasesManager.sharedManager().isSubscriber());

        // Downloads the edition only after the subscription is active; the test expects it to come
        // back authorised.
        Document winter = TestApp.download(StorePurchaseTest.lockedWinter());
        assertTrue(winter.hasAuthorisation());
        assertEquals(5, winter.state());

        // A second click on the same button signs out, as the isLoggedIn check that follows shows.
        form.findViewById(R.id.loginButton).performClick();
        assertFalse(PPPurchasesManager.sharedManager().isLoggedIn());
    }

    @Test
    public void signInRefusedAndExpiredSubscriptionKeepTheEditionLocked() throws Exception {
        DetailViewController form = openSignIn();
        PPPurchasesManager pm = PPPurchasesManager.sharedManager();
        // Without the app's Play key the feed's Google provider is left out
        assertFalse(pm.canBuySubscription());
        // No account is set on the server, because tearDown cleared it, so these credentials are
        // refused.
        assertEquals("No subscription was found for these details.", signIn(form, "reader", "secret"));
        assertFalse(pm.isLoggedIn());

        TestApp.server().setAccount("reader", "secret");
        TestApp.server().setSubscriptionExpired(true);
        // With the account set but the subscription marked expired, sign-in succeeds but grants no
        // subscription.
        assertEquals("You have no active subscription.", signIn(form, "reader", "secret"));
        assertTrue(pm.isLoggedIn() && !pm.isSubscriber());

        Document winter = StorePurchaseTest.lockedWinter();
        // Buying with an expired subscription shows an "Authorisation Failed" dialog and leaves
        // the edition neither purchased nor authorised.
        PPDocumentUtils.purchaseDocument(winter);
        assertEquals("Your subscription has expired.", shadowOf(StorePurchaseTest.dialog("Authorisation Failed")).getMessage());
        assertFalse(winter.isPurchased() || winter.hasAuthorisation());
    }
}
