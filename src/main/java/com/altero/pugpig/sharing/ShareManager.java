package com.altero.pugpig.sharing;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.altero.pugpig.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * ShareManager manages sharing services for sharing cached articles over any of a number of services
 * <p/>
 * providing methods to add sharing services, which are expected to implement DocumentSharingDelegate.
 */

public class ShareManager {

    // chooser title is the text shown in the menu bar for the share popup
    public ShareManager(String chooserTitle) {
        this.chooserTitle = chooserTitle;
        services = new ArrayList<DocumentSharingDelegate>();

        // reset the cached image so that each image is not cached more than it needs to be
        DocumentSharingBase.resetCachedImage();
    }

    // Add a sharing service to the list, on the condition that it can service the request
    public void addSharingService(DocumentSharingDelegate service) {
        // canShare is what builds each service's package list, so services must be added through
        // here before share is called.
        if (service.canShare()) {
            services.add(service);
        }
    }

    // If attach snapshot is set then the snapshot of the current view will be attached to the shared content, if one exists. This will obviously only work if your data source is prerendered for the current orientation and has snapshots. Defaults to true
    public void setAttachSnapshot(boolean attachSnapshot) {
        // This is static, so it changes the setting for every ShareManager and sharing service.
        DocumentSharingBase.attachSnapshot = attachSnapshot;
    }

    // set up so that only images with the given link relation will be attached as images.
    public void attachImageLinkWithRelation(String linkRelation) {
        DocumentSharingBase.attachLinkRelation = linkRelation;
    }

    // present the options to share the content using the services added to ShareManager
    public void share() {
        share(Application.topActivity());
    }

    public void share(Activity parent) {
        // Build up the intents to share, skipping duplicate components
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        for (DocumentSharingDelegate service : services) {
            for (Intent intent : service.getIntents()) {
                boolean isDuplicate = false;
                for (Intent existing : targetedShareIntents) {
                    // Intents are compared by component, so an app matched by several services
                    // appears only once, with the extras from the first service added.
                    if (existing.getComponent().equals(intent.getComponent())) {
                        isDuplicate = true;
                        break;
                    }
                }
                if (!isDuplicate) {
                    targetedShareIntents.add(intent);
                }
            }
        }
        // When no service found a target, nothing is shown.
        if (targetedShareIntents.size() > 0) {
            // Use the last intent as the target of the chooser
            Intent chooserIntent = Intent.createChooser(targetedShareIntents
                                                                .remove(targetedShareIntents.size() - 1), chooserTitle);
            // Add the rest as initial intents
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                                   targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
            parent.startActivity(chooserIntent);
        }

    }

// internal methods and variables
    private ArrayList<DocumentSharingDelegate> services;
    private String chooserTitle;
}
