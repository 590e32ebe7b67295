package com.altero.pugpig.net.auth;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.net.analytics.ConfiguredApp;
import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.net.auth.google.Inventory;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/**
 * The app started with a store in its config, as a fresh process would: the store settings that
 * are kept for the life of the process (development mode, the Play key, the test store, the store
 * chosen, the Play billing connection) start unset. Used with @Config(application = StoreApp.Google.class), TestStore or Amazon; call
 * reset() after the test.
 */
public abstract class StoreApp extends ConfiguredApp {

    /** Google Play (the billing stand-in), with the app's key for the feed's Google provider. */
    public static class Google extends StoreApp {
        protected Dictionary extraConfig() {
            // withObjectsAndKeys alternates value and key: Store is "google" and Key is the Play
            // key.
            return authorisation(Dictionary.withObjectsAndKeys("google", "Store", "TEST-PUBLIC-KEY", "Key"));
        }
    }

    /** The test store, in development mode. */
    public static class TestStore extends StoreApp {
        protected Dictionary extraConfig() {
            Dictionary config = authorisation(Dictionary.withObjectsAndKeys("teststore", "Store", "", "Single Purchase Prefix"));
            // The test store sells only in development mode.
            config.setBool(true, "Enable Development Mode");
            return config;
        }
    }

    /** The stand-in's feed whose store provider is the Amazon Appstore's. */
    public static class Amazon extends StoreApp {
        protected Dictionary extraConfig() {
            ArrayList<Dictionary> feeds = new ArrayList<Dictionary>();
            // This replaces the whole shipped "OPDS Feeds" entry, so the Amazon feed is the only
            // feed.
            feeds.add(Dictionary.withObjectsAndKeys("Amazon", "Name", "http://localhost:" + TestApp.PORT + "/feed/amazon.xml", "URL"));
            return Dictionary.withObject(feeds, "OPDS Feeds");
        }
    }

    /**
     * Wraps a single provider as the whole "Authorisation" list, replacing the shipped one.
     */
    static Dictionary authorisation(Dictionary provider) {
        ArrayList<Dictionary> providers = new ArrayList<Dictionary>();
        providers.add(provider);
        return Dictionary.withObject(providers, "Authorisation");
    }

    @Override
    public void onCreate() {
        // Store settings are cleared before ConfiguredApp.onCreate() builds the config and starts
        // the app.
        reset();
        super.onCreate();
    }

    public static void reset() {
        ConfiguredApp.reset();
        setField(PPConfig.class, "developmentMode", null, null);
        setField(PPConfig.class, "googlePlayPublicKey", null, null);
        setField(TestStoreAuthorisation.class, "initialised", null, false);
        setField(TestStoreAuthorisation.class, "providerConfig", null, null);
        // The store is chosen again from the new config rather than kept from an earlier test.
        KGMultipleStoreAuthorisation.storeToBuyFrom = KGMultipleStoreAuthorisation.Store.UNDEFINED;
        setField(GoogleAuthorisation.class, "mHelper", null, null);
        setField(GoogleAuthorisation.class, "storeIsAvailableFlag", null, null);
        setField(GoogleAuthorisation.class, "fetchingInventory", null, false);
        setField(GoogleAuthorisation.class, "inventory", null, new Inventory());
    }
}
