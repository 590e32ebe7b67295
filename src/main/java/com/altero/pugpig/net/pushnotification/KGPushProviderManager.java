/*
 * Lazily created singleton that acts as a provider itself and fans out each received notification
 * to registered providers in the order they were added. Its init overloads do no setup and just
 * return the instance. Providers must be added through addPushProvider before notifications
 * arrive, or those notifications reach nobody.
 */
package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/* Class that manages push delegates */
public class KGPushProviderManager implements KGPushProvider {
    private ArrayList<KGPushProvider> _delegates;

    /**
     * The list is created on first use, so an empty manager never holds null.
     */
    private ArrayList<KGPushProvider> delegates() {
        if (_delegates == null) {
            _delegates = new ArrayList<KGPushProvider>();
        }
        return _delegates;
    }

    private static KGPushProviderManager sharedInstance = null;
    public static KGPushProviderManager sharedInstance() {
        if( sharedInstance == null ) {
            sharedInstance = (KGPushProviderManager)(new KGPushProviderManager().init());
        }
        return sharedInstance;
    }

    @Override
    public Object init() { return this; }

    @Override
    public Object init(Dictionary launchOptions) {
        return this;
    }

    @Override
    public void didReceiveNotification(Dictionary notification) {
        // pass on to all the notification providers
        for (KGPushProvider delegate : delegates()) {
            delegate.didReceiveNotification(notification);
        }
    }

    public void addPushProvider(KGPushProvider provider) {
        // Duplicates are kept, so a provider added twice receives each notification twice.
        delegates().add(provider);
    }

    public boolean hasProviders() {
        return delegates().size() > 0;
    }
}
