package com.altero.pugpig.app;

/**
 * Application-level callbacks, fired by ViewControllerHelper alongside the matching
 * Application notifications as the activities come and go.
 */
public interface ApplicationDelegate {

    /**
     * Called once per process, after the first screen has been initialised.
     */
    void didFinishLaunching();

    void didBecomeActive();

    void willResignActive();

    /**
     * Fired with DidEnterBackgroundNotification; willEnterForeground is its counterpart on return.
     */
    void didEnterBackground();

    void willEnterForeground();
}
