/*
 * Contract for push providers: two init overloads plus a notification delivery callback.
 */
package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.util.Dictionary;

public interface KGPushProvider {
    public Object init();
    public Object init(Dictionary launchOptions);

    public void didReceiveNotification(Dictionary notification);

}
