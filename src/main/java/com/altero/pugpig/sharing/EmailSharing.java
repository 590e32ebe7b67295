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
 * Email sharing service which attempts to send an email to apps
 * <p/>
 * A convenience layer for sending a page of a document to email based on the SHARE action intent
 */

public class EmailSharing extends DocumentSharingBase implements DocumentSharingDelegate {
    /**
     * The defaults put the page title in the subject and the page text in the body.
     */
    public EmailSharing(PagedDocControl pageControl) {
        this.pageControl = pageControl;
        this.subjectFormat = "%title%";
        this.bodyFormat = "%content%";
    }

    // Email sharing is possible if there are packages that handle email messages
    @Override
    public boolean canShare() {
        DocumentDataSource dataSource = pageControl.dataSource();
        // The package list is only built for a page within range of an extended data source;
        // otherwise the list from an earlier call, or null, decides the result.
        if (pageControl.pageNumber() < dataSource.numberOfPages()
                && dataSource instanceof DocumentExtendedDataSource) {
            // The message/rfc822 type is used so that only apps which send email messages are
            // listed.
            resolvedPackages = buildPackageList(Intent.ACTION_SEND,
                                                "message/rfc822");
        }
        return resolvedPackages != null && resolvedPackages.size() > 0 ? true : false;
    }

    // Return the list of intents to be used in creating the final chooser
    @Override
    public List<Intent> getIntents() {
        ArrayList<Intent> intents = new ArrayList<Intent>();
        for (Intent intent : resolvedPackages) {
            // The same subject and body are computed again for each intent, so the page content is
            // fetched once per email app.
            intent.putExtra(Intent.EXTRA_SUBJECT, subject());
            intent.putExtra(Intent.EXTRA_TEXT, body());

            // The image is attached only when one was prepared; after the first call,
            // sharedImageUri returns the cached value.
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
        // %url% is replaced in full with no size limit, after %title%, so a title that contains
        // "%url%" is also replaced.
        subject = subject.replace("%url%", extUrl);
        return subject;
    }

    // custom formatting for body:
    // %title%: inserted title
    // %summary:#%: the first # characters of the page summary
    // %summary%: the page summary (first 1024 characters)
    // %url%: external URL
    // %content:#%: the first # characters of the page content, derived from the HTML stripped of tags
    // %content%: the page content as plain text (first 2048 characters)
    public void setBodyFormat(String bodyFormat) {
        this.bodyFormat = bodyFormat;
    }

    public String bodyFormat() {
        return bodyFormat;
    }

    // internal methods and variables
    private List<Intent> resolvedPackages;
    private PagedDocControl pageControl;

    // subject and body format strings
    private String subjectFormat, bodyFormat;

    private String body() {
        String title = StringUtils.stringWithNormalisedWhitespace(getPageTitle(pageControl));
        String summary = getPageSummary(pageControl);
        String extUrl = getExternalURL(pageControl);
        URL url = pageControl.dataSource().urlForPageNumber(pageControl.pageNumber());
        String htmlContent = StringUtils.stringWithContentsOfURL(url);
        // A page whose HTML cannot be read gives an empty content value instead of null.
        String plainContent = (htmlContent == null) ? "" : StringUtils.htmlToPlainText(htmlContent);

        String body = bodyFormat;
        body = stringReplaceWithSizeLimit(body, "title", title, 0);
        body = body.replace("%url%", extUrl);
        body = stringReplaceWithSizeLimit(body, "summary", summary, 1024);
        // The defaults give %summary% up to 1024 characters and %content% up to 2048;
        // "%content:500%" gives up to 500.
        body = stringReplaceWithSizeLimit(body, "content", plainContent, 2048);

        return body;
    }
}
