/*
 * Static helpers that move a Document through download, purchase, preview, archive and cancel,
 * each sending an event to KGAnalyticsManager and, on most paths, updating
 * DocumentNotificationManager. documentActionsDialog builds a menu from the document's numeric
 * state and binds each entry to one of these helpers. openDocument starts a preview when the
 * network is reachable, then asks the AppDelegate to open the document. Whether a paid document
 * may be fetched depends on requiresAuthorisation, isPurchased, the subscriber flag and
 * hasPreview. The query helpers treat a null document as failed, absent or not downloadable.
 */
package com.altero.pugpig.net;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.documenttype.DocumentTypeDelegate;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentNotificationManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PPDocumentUtils {
    /**
     * A null document counts as failed, so callers need no separate null check.
     */
    public static boolean downloadFailed(Document doc) {
        return (doc == null || doc.downloadFailed());
    }
    
    public static void setDataSourceCache(Document document, DocumentDataSource dataSource) {
        document.setDataSourceCache(dataSource);
    }
    
    public static boolean hasPreview(Document doc) {
        // Each link must be a Dictionary or the cast throws, and null entries are skipped. The rel
        // must be the OPDS sample-acquisition relation and the type must equal the document's
        // sourceType, both ignoring case, so a sample in another format is not a preview.
        if (doc != null && doc.links() != null)
            for (Object o : doc.links()) {
                Dictionary p = (Dictionary)o;
                if (p != null && "http://opds-spec.org/acquisition/sample".equalsIgnoreCase((String)p.objectForKey("rel")) && doc.sourceType().equalsIgnoreCase((String)p.objectForKey("type")))
                    return true;
        }
        return false;
    }
    
    public static ArrayList authProviders() {
        return DocumentManager.sharedManager().authProviders();
    }

    /**
     * Asks the document's type delegate to build a data source; with no document or no delegate
     * the result is null.
     */
    public static DocumentDataSource dataSource(Document doc) {
        if (doc != null)
        {
            DocumentTypeDelegate delegate = doc.sourceTypeDelegate();
            if (delegate != null)
                return delegate.dataSourceForDocument(doc);
        }
        
        return null;
    }
    
    public static boolean hasCustomDataSource(Document doc) {
        // Checks the document's own dataSource(), not the helper above, and is false whenever no
        // type delegate is set.
        return doc != null && doc.sourceTypeDelegate() != null && PPDataSourceUtils.isCustomDataSource(doc.dataSource());
    }

    public static boolean isDownloaded(Document doc) {
        // States 1 and 5 are the same pair that archiveDialog accepts and that
        // documentActionsDialog offers Archive for.
        return doc != null && (doc.state() == 5 || doc.state() == 1);
    }

    public static void setState(Document doc, int state) {
        if (doc != null)
            doc.setState(state);
    }

    /**
     * Example: a paid, unpurchased document in state 0 with a matching sample link passes through
     * hasPreview; the same document in state 5 is refused whatever its purchase status.
     */
    public static boolean canDownloadAutomatically(Document doc) {
        return doc != null
                && doc.state() != 5
                && (!doc.requiresAuthorisation()
                    || doc.isPurchased()
                    || PPPurchasesManager.sharedManager().isSubscriber()
                    || PPDocumentUtils.hasPreview(doc));
    }

    public static void downloadDocument(Document doc) { downloadDocument(doc, false); }
    /**
     * Free or purchased documents are downloaded in full and others only get their preview; with
     * no preview nothing happens at all, not even analytics.
     */
    private static void downloadDocument(Document doc, boolean automatic)
    {
        if (doc != null) {

            if (!doc.requiresAuthorisation() || doc.isPurchased()) {
                // Exactly one analytics event is sent: auto-download start for automatic calls,
                // update when the document is in state 1, otherwise a download action.
                if (automatic) {
                    KGAnalyticsManager.sharedInstance().trackAutoDownloadStart(doc);
                } else if (doc.state() == 1) {
                    KGAnalyticsManager.sharedInstance().trackUpdateAction(doc);
                } else {
                    KGAnalyticsManager.sharedInstance().trackDownloadAction(doc);
                }

                // Purchased documents that still need authorisation go through
                // authoriseAndDownload so credentials are obtained first; free ones download
                // directly.
                if (doc.requiresAuthorisation()) {
                    doc.authoriseAndDownload();
                } else {
                    doc.download();
                }

                DocumentNotificationManager.sharedManager().notify(doc);
            }
            else {
                if (PPDocumentUtils.hasPreview(doc)) {
                    // Temporarily lift the authorisation requirement so the preview can be downloaded
                    doc.setRequiresAuthorisation(false);
                    if (automatic)
                        KGAnalyticsManager.sharedInstance().trackAutoDownloadStart(doc);
                    else
                        KGAnalyticsManager.sharedInstance().trackPreviewAction(doc);
                    doc.download();
                    DocumentNotificationManager.sharedManager().notify(doc);
                    // Restored only after download and notify return, so the flag is false just
                    // while those two calls run and the document stays marked as needing
                    // authorisation afterwards.
                    doc.setRequiresAuthorisation(true);
                }
            }
        }
    }

    /**
     * Same path as downloadDocument, but analytics records an auto-download start instead of a
     * user action.
     */
    public static void autoDownloadDocument(Document doc)
    {
        downloadDocument(doc, true);
    }
    
    public static void purchaseDocument(final Document doc) {

        if (doc != null) {
            // Computed before any state change, so the buy event depends on the purchase status at
            // the time of the call.
            boolean mustPurchase = doc.requiresAuthorisation() && !doc.isPurchased();
            // A document in state 5 that has a preview is authorised without downloading: the
            // state field is set to 1 directly, and the callback sets it back to 5 through
            // setState whatever the success value.
            if (doc.state() == 5 && PPDocumentUtils.hasPreview(doc)) {
                if (mustPurchase)
                    KGAnalyticsManager.sharedInstance().trackBuyAction(doc);
                doc.state = 1;
                doc.authoriseWithClass(null, new RunnableWith<Boolean>() {
                    public void run(Boolean success) {
                        doc.setState(5);
                    }
                });
            } else {
                // Otherwise analytics picks update for state 1, buy when payment is needed, else
                // download, and the document is then authorised and downloaded.
                if (doc.state() == 1)
                    KGAnalyticsManager.sharedInstance().trackUpdateAction(doc);
                else if (mustPurchase)
                    KGAnalyticsManager.sharedInstance().trackBuyAction(doc);
                else
                    KGAnalyticsManager.sharedInstance().trackDownloadAction(doc);

                doc.authoriseAndDownload();
                DocumentNotificationManager.sharedManager().notify(doc);
            }
        }
    }

    public static void previewDocument(final Document doc) {
        // Subscribers and buyers take the purchase path, which authorises and fetches the full
        // content; everyone else goes through downloadDocument, which falls back to the preview
        // for an unpaid document.
        if (PPPurchasesManager.sharedManager().isSubscriber() || doc.isPurchased()) {
            PPDocumentUtils.purchaseDocument(doc);
        } else {
            PPDocumentUtils.downloadDocument(doc);
        }
    }

    /**
     * Returns the shown dialog, or null when the document is not in state 1 or 5 and nothing is
     * shown.
     */
    public static AlertDialog confirmArchiveDocument(final Document doc, final Runnable archiveAction) {
        return archiveDialog(doc, archiveAction);
    }
    
    /**
     * Removes local content, records the archive and cancels the document's notification, with no
     * confirmation step; callers get confirmation from confirmArchiveDocument.
     */
    public static void archiveDocument(Document doc) {
        doc.clearContent();
        KGAnalyticsManager.sharedInstance().trackArchive(doc);
        DocumentNotificationManager.sharedManager().cancel(doc);
    }

    static private AlertDialog archiveDialog(final Document doc, final Runnable archiveAction) {
        if (doc.state() == 5 || doc.state() == 1) {
            // Built on the top activity, so one must be present; cancelable, so back or an outside
            // tap closes it without running archiveAction.
            AlertDialog popup = new AlertDialog.Builder(Application.topActivity())
                    .setTitle(PPStringUtils.getLocalizedString("pugpig_alert_title_archive", "Archive this issue?"))
                    .setMessage(PPStringUtils.getLocalizedString("pugpig_alert_message_archive", "This will remove the content from your device. You will still be able to download this issue at a later date."))
                    .setCancelable(true)
                    .setPositiveButton(PPStringUtils.getLocalizedString("pugpig_alert_button_archive", "Archive"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // The dialog is dismissed before archiveAction runs, and with a null
                            // action the Archive button only closes the dialog.
                            if (archiveAction != null)
                                archiveAction.run();
                        }
                    })
                    .setNegativeButton(PPStringUtils.getLocalizedString("pugpig_button_cancel", ""), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();
            popup.show();
            return popup;
        }
        else {
            return null;
        }
    }
    
    public static void cancelDownloading(Document doc) {
        // For the span of the cancel and analytics calls the app delegate holds a weak reference
        // to this document; afterwards it gets an empty weak reference, not null, whose get()
        // returns null.
        AppDelegate ad = (AppDelegate)Application.delegate();
        ad.documentBeingCancelled = new WeakReference<Document>(doc);
        doc.cancelDownload();
        KGAnalyticsManager.sharedInstance().trackDownloadCancelled(doc);
        ad.documentBeingCancelled = new WeakReference<Document>(null);
    }
    
    /**
     * Show a list of actions that can be performed on the document.
     *
     * @param doc the document the actions apply to
     * @param onClick called with the document after it has been archived
     * @return true if the dialog was shown
     */
    public static boolean documentActionsDialog(final Document doc, final RunnableWith<Document> onClick) {
        // options and actions are parallel lists: the label at index i is bound to the action at
        // index i, and the chosen item index selects the action to run.
        AlertDialog.Builder alert = new AlertDialog.Builder(Application.topViewController().getContext());
        String contextMenuTitle = PPStringUtils.getLocalizedString("pugpig_title_docpicker_contextmenu", "%s");
        alert.setTitle(PPStringUtils.userFormat(contextMenuTitle, doc.name()));

        final ArrayList<CharSequence> options = new ArrayList<CharSequence>();
        final ArrayList<RunnableWith<Document>> actions = new ArrayList<RunnableWith<Document>>();

        final int state = doc.state();
        // Only states 0, 1, 3 and 5 produce entries; any other state leaves both lists empty, so
        // no dialog is shown and false is returned.
        switch(state) {
            case 0:
                boolean no_authorisation_needed = !doc.requiresAuthorisation();
                boolean is_purchased = (doc.hasAuthorisation() || doc.isPurchased());
                // hasAuthorisation also counts as purchased here, so an authorised document is
                // offered Download even when isPurchased is false.
                boolean free_or_purchased = no_authorisation_needed || is_purchased;

                if (!free_or_purchased)
                {
                    // Reached only for a document that needs authorisation and is neither
                    // authorised nor purchased; it may get Preview, Buy and Log In, each only when
                    // available.
                    if (!is_purchased && PPDocumentUtils.hasPreview(doc)) {
                        options.add(PPStringUtils.getLocalizedString("pugpig_button_docview_preview", "Preview"));
                        actions.add(new RunnableWith<Document>() {
                            @Override
                            public void run(Document doc) {
                                previewDocument(doc);
                            }
                        });
                    }

                    if (!is_purchased) {
                        if (PPPurchasesManager.sharedManager().canBuySingleDocument(doc)) {
                            options.add(PPStringUtils.getLocalizedString("pugpig_button_docview_requiresauthorisation", "Buy"));
                            actions.add(new RunnableWith<Document>() {
                                @Override
                                public void run(Document doc) {
                                    purchaseDocument(doc);
                                }
                            });
                        }

                        if (PPPurchasesManager.sharedManager().canLogin()) {
                            options.add(PPStringUtils.getLocalizedString("pugpig_button_docview_login", "Log In"));
                            actions.add(new RunnableWith<Document>() {
                                @Override
                                public void run(Document doc) {
                                    ((AppDelegate) Application.delegate()).routeInternalAppURL(URLUtils.URLWithString("pugpig://login"));
                                }
                            });
                        }
                    }

                }

                if (free_or_purchased)
                {
                    options.add(PPStringUtils.getLocalizedString("pugpig_button_docview_new", "Download"));
                    actions.add(new RunnableWith<Document>() {
                        @Override
                        public void run(Document doc) {
                            downloadDocument(doc);
                        }
                    });
                }
                break;

            case 1:
                options.add(PPStringUtils.getLocalizedString("pugpig_button_docview_updated", "Update"));
                actions.add(new RunnableWith<Document>() {
                    @Override
                    public void run(Document doc) {
                        // Update goes through purchaseDocument, which for state 1 records an
                        // update event before authorising and downloading.
                        purchaseDocument(doc);
                    }
                });
                // NB intentional fall-through

            case 5:
                options.add(PPStringUtils.getLocalizedString("pugpig_button_docview_archive", "Archive"));
                actions.add(new RunnableWith<Document>() {
                    @Override
                    public void run(final Document doc) {
                        // onClick runs only after the user confirms and the archive is done;
                        // cancelling the dialog never calls it.
                        confirmArchiveDocument(doc, new Runnable() {
                            @Override
                            public void run() {
                                archiveDocument(doc);
                                onClick.run(doc);
                            }
                        });
                    }
                });
                break;

            case 3:
                options.add(PPStringUtils.getLocalizedString("pugpig_button_docview_cancel", "Stop Download"));
                actions.add(new RunnableWith<Document>() {
                    @Override
                    public void run(Document doc) {
                        cancelDownloading(doc);
                    }
                });
                break;
        }

        if (options.size() > 0) {

            // toArray allocates a correctly sized array whenever the list holds more than one
            // label.
            alert.setItems(options.toArray(new CharSequence[1]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // Runs on the document captured by this method, not on any value from the
                    // dialog.
                    actions.get(item).run(doc);
                }
            });

            alert.show();
            return true;
        }
        return false;
    }

    public static void openDocument(Document doc) {
        // The preview or purchase download starts only when online, but the delegate is asked to
        // open the document in either case.
        if (NetworkReachability.isNetworkReachable()) {
            PPDocumentUtils.previewDocument(doc);
        }

        ((AppDelegate)Application.delegate()).openDocument(doc);
    }

    public static boolean documentIsZoomable(Document doc)
    {
        if (doc != null)
        {
            // The attributes category is parsed as a property string; zoomable counts when its key
            // is present at all, whatever its value.
            String attributes = doc.categoryWithScheme("http://schema.pugpig.com/attributes");
            if (attributes != null)
            {
                Dictionary attrs = PPStringUtils.dictionaryFromPugpigPropertyString(attributes);
                return attrs != null && attrs.objectForKey("zoomable") != null;
            }
        }

        return false;
    }
}
