package com.altero.pugpig.sharing;

import android.content.Intent;

import java.util.List;

/**
 * A sharing service that ShareManager offers in its chooser.
 */
public interface DocumentSharingDelegate {

    /**
     * Whether the current content can be shared through this service; also finds the apps that
     * the service will target.
     */
    boolean canShare();

    /**
     * One share intent per target app, filled with the current content.
     */
    List<Intent> getIntents();
}
