package com.altero.pugpig.sharing;

import android.content.Intent;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Facebook sharing service which sends the external URL of the page for Facebook to read.
 */

public class FacebookSharing extends DocumentSharingBase implements DocumentSharingDelegate {
    // specify the page control
    public FacebookSharing(PagedDocControl pageControl) {
        this.pageControl = pageControl;
    }

    // Facebook sharing is possible if we have a Facebook app installed
    @Override
    public boolean canShare() {
        DocumentDataSource dataSource = pageControl.dataSource();
        // Only the given Facebook packages are checked; the list is empty if none is installed.
        if (pageControl.pageNumber() < dataSource.numberOfPages()
                && dataSource instanceof DocumentExtendedDataSource) {
            resolvedPackages = buildPackageList(Intent.ACTION_SEND,
                                                "text/plain",
                                                "com.facebook.katana",
                                                "com.amazon.kindle.facebook");
        }
        return resolvedPackages != null && resolvedPackages.size() > 0 ? true : false;
    }

    // Return the list of intents to be used in creating the final chooser
    @Override
    public List<Intent> getIntents() {
        ArrayList<Intent> intents = new ArrayList<Intent>();
        for (Intent intent : resolvedPackages) {
            // Only the page's external URL is sent as text, so an empty string is sent when the
            // page has none.
            String extUrl = getExternalURL(pageControl);
            intent.putExtra(Intent.EXTRA_TEXT, extUrl);
            if (sharedImageUri(pageControl) != null) {
                intent.putExtra(Intent.EXTRA_STREAM,
                        sharedImageUri(pageControl));
            }
            intents.add(intent);
        }
        return intents;
    }

    // internal methods
    private List<Intent> resolvedPackages;
    private PagedDocControl pageControl;
}
