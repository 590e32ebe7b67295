package com.altero.pugpig.sharing;

import android.content.Intent;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Generic sharing service which attempts to send attachments to apps
 * <p/>
 * A convenience layer for sending a page of a document to any other app supporting the SHARE action intent
 */

public class GenericSharing extends DocumentSharingBase implements DocumentSharingDelegate {
    public GenericSharing(PagedDocControl pageControl) {
        this.pageControl = pageControl;
    }

    // Generic sharing is possible if there are packages that accept plain text
    @Override
    public boolean canShare() {
        DocumentDataSource dataSource = pageControl.dataSource();
        if (pageControl.pageNumber() < dataSource.numberOfPages()
                && dataSource instanceof DocumentExtendedDataSource) {
            resolvedPackages = buildPackageList(Intent.ACTION_SEND,
                                                "text/plain");
        }
        return resolvedPackages != null && resolvedPackages.size() > 0 ? true : false;
    }

    // Return the list of intents to be used in creating the final chooser
    @Override
    public List<Intent> getIntents() {
        ArrayList<Intent> intents = new ArrayList<Intent>();
        for (Intent intent : resolvedPackages) {
            String packageName = intent.getPackage();
            // Every intent from buildPackageList has an explicit component, so getComponent is not
            // null here.
            String className = intent.getComponent().getClassName();
            // Exclude the Twidroid Facebook share plugin
            if (packageName.equals("com.twidroid") &&
                    className.equals("com.twidroid.activity.PluginShareFacebook")) {
                continue;
            }
            // The return value is not used; subject() and text() fetch the URL again.
            getExternalURL(pageControl);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject());
            intent.putExtra(Intent.EXTRA_TEXT, text());
            if (sharedImageUri(pageControl) != null) {
                intent.putExtra(Intent.EXTRA_STREAM,
                        sharedImageUri(pageControl));
            }
            intents.add(intent);
        }

        return intents;
    }

    // custom formatting for title:
    // %title%: inserted title
    // %url%: inserted external URL
    public void setSubjectFormat(String subjectFormat) {
        this.subjectFormat = subjectFormat;
    }

    public String subjectFormat() {
        return subjectFormat;
    }

    private String subject() {
        String subject = subjectFormat;
        String title = StringUtils.stringWithNormalisedWhitespace(getPageTitle(pageControl));
        subject = stringReplaceWithSizeLimit(subject, "title", title, 0);
        String extUrl = getExternalURL(pageControl);
        subject = subject.replace("%url%", extUrl);
        return subject;
    }

    // custom formatting for body for sharing:
    // %title%: inserted title
    // %summary:#%: the first # characters of the page summary
    // %summary%: the page summary (first 1024 characters)
    // %url%: external URL
    // %content:#%: the first # characters of the page content, derived from the HTML stripped of tags
    // %content%: the page content as plain text (first 2048 characters)
    public void setTextFormat(String textFormat) {
        this.textFormat = textFormat;
    }

    public String textFormat() {
        return textFormat;
    }

    // internal methods and variables
    private List<Intent> resolvedPackages;
    private PagedDocControl pageControl;

    // subject and body format strings
    private String subjectFormat = "%title%";

    private String textFormat = "%content%";

    private String text() {
        String title = StringUtils.stringWithNormalisedWhitespace(getPageTitle(pageControl));
        String summary = getPageSummary(pageControl);
        String extUrl = getExternalURL(pageControl);
        URL url = pageControl.dataSource().urlForPageNumber(pageControl.pageNumber());
        String htmlContent = StringUtils.stringWithContentsOfURL(url);
        // Unlike EmailSharing, the HTML goes to htmlToPlainText without a null check when the page
        // cannot be read.
        String textContent = StringUtils.htmlToPlainText(htmlContent);

        String text = textFormat;
        text = stringReplaceWithSizeLimit(text, "title", title, 0);
        text = text.replace("%url%", extUrl);
        // %summary% defaults to 1024 characters and %content% to 2048, unless the tag gives its
        // own limit.
        text = stringReplaceWithSizeLimit(text, "summary", summary, 1024);
        text = stringReplaceWithSizeLimit(text, "content", textContent, 2048);

        return text;
    }

}
