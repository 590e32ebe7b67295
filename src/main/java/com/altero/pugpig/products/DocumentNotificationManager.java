/*
 * Keeps one system notification per observed Document and refreshes it as the download moves on.
 * notify registers this manager as an observer of a document's state and downloadProgress and
 * makes sure NotificationService is running; it does this only when both download notifications
 * and the doc picker are enabled. Each observed change rebuilds the notification with a progress
 * bar and a state title, then posts it under an id derived from the document's uuid. Ongoing ids
 * are handed to NotificationService so it can clear them later. cancel detaches the observers,
 * removes the notification and drops its id from that service.
 */
package com.altero.pugpig.products;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.app.NotificationCompat;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Manages the opening, updating and cancelling of notifications associated with downloading Documents
 */
public class DocumentNotificationManager {
    /**
     * Created on the first sharedManager call and then reused for every later call.
     */
    private static DocumentNotificationManager sharedInstance;

    // Indexed by document state
    private static final String[] stateTexts = {
            PPStringUtils.getLocalizedString("pugpig_download_notification_new", "Free edition"),
            PPStringUtils.getLocalizedString("pugpig_download_notification_updated", "Edition updated"),
            PPStringUtils.getLocalizedString("pugpig_download_notification_authorising", "Authorising…"),
            PPStringUtils.getLocalizedString("pugpig_download_notification_downloading", "Downloading…"),
            PPStringUtils.getLocalizedString("pugpig_download_notification_processing", "Unpacking…"),
            PPStringUtils.getLocalizedString("pugpig_download_notification_downloaded", "Edition downloaded"),
            PPStringUtils.getLocalizedString("pugpig_download_notification_clearing", "Archiving…"),
            PPStringUtils.getLocalizedString("pugpig_download_notification_requiresauthorisation", "Buy this edition")};

    /**
     * Cached system service; stays null until an application context exists and is looked up again
     * on each call while null.
     */
    private NotificationManager notifyManager;
    /**
     * UUIDs of the documents currently observed; prevents duplicate observer registration and
     * makes change callbacks ignore documents that were cancelled.
     */
    private final Set<String> documentUUIDs = new HashSet<>();


    public static DocumentNotificationManager sharedManager() {
        if (sharedInstance == null) {
            sharedInstance = new DocumentNotificationManager();
        }
        return sharedInstance;
    }

    /**
     * Notifies the manager that this document should have a notification associated with it
     */
    public void notify(@NonNull Document document) {
        // Unless both flags are on, the document is not observed and the service is not bound, so
        // it never gets a notification.
        if (PPConfig.sharedConfig().enableDownloadNotifications() &&
                PPConfig.sharedConfig().enableDocPicker()) {
            // bind does nothing once the service is already bound, so repeated notify calls are
            // cheap.
            NotificationService.bind();
            addObservedDocument(document);
        }
    }

    /**
     * Removes any observers and cancels any notifications associated with the specified document
     */
    public void cancel(@NonNull Document document) {
        // Without a context nothing happens at all, so the observers stay attached in that case.
        NotificationManager notificationManager = notificationManager();
        if (notificationManager != null) {
            removeObservedDocument(document);
            int notificationId = documentNotificationId(document);
            notificationManager.cancel(notificationId);
            // Passing false drops the id from the service's ongoing set, so it is not cancelled
            // again when the task is removed.
            NotificationService.notificationIds(notificationId, false);
        }
    }

    /**
     * Instructs the manager to notify all the Documents in the DocumentManager which are downloading
     */
    public void notifyAllDownloading() {
        ArrayList<Document> documents = DocumentManager.sharedManager().documents();
        for (Document doc : documents) {
            // State 3 is the index of the downloading text in stateTexts; documents in any other
            // state get no notification here.
            if (doc.state() == 3) {
                notify(doc);
            }
        }
    }

    /**
     * Observes the properties "downloadProgress" and "state" of each Document in the manager
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        // Called for both observed keys; the cast holds because addObservedDocument only registers
        // on Documents.
        Document document = (Document) object;

        NotificationManager notificationManager = notificationManager();
        // A fresh builder is made for every change, so each posted notification is rebuilt from
        // the document's current values; it is null without a context.
        NotificationCompat.Builder builder = builder(document);
        boolean isOngoing = false;
        // Changes for documents no longer in the UUID set, or that arrive before a context exists,
        // post nothing.
        if (documentUUIDs.contains(document.uuid()) && notificationManager != null && builder != null) {

            if (document.state() == 3) {
                float progress = document.downloadProgress();
                // Progress is clamped to 0..1, then scaled to 0..100 and truncated: 0.456 gives
                // 45, -0.2 gives 0 and 1.3 gives 100.
                builder.setProgress(100, (int) (100 * Math.min(Math.max(0, progress), 1)), false);
                // Auto-cancel stays off while work continues, so tapping does not dismiss the
                // notification mid-download, and the id is reported as ongoing.
                builder.setAutoCancel(false);
                isOngoing = true;
            } else if (document.state() == 2 || document.state() == 4) {
                builder.setProgress(0, 0, true);
                builder.setAutoCancel(false);
                isOngoing = true;
            } else {
                // Any other state is treated as finished: a static icon replaces the downloading
                // one, the bar is removed (max 0, not indeterminate) and a tap dismisses the
                // notification.
                builder.setSmallIcon(R.drawable.download_anim0);
                builder.setProgress(0, 0, false);
                builder.setAutoCancel(true);
            }

            // State text, catering for special-case PPDocumentUtils.downloadFailed.
            if (document.state() == 0 && PPDocumentUtils.downloadFailed(document)) {
                builder.setContentTitle(PPStringUtils.getLocalizedString("pugpig_download_notification_failed", "Download failed"));
            } else {
                // The state must lie in 0..7 to index stateTexts.
                builder.setContentTitle(PPStringUtils.userFormat("%s", stateTexts[document.state()]));
            }

            int notificationId = documentNotificationId(document);
            // Posting under the same id replaces this document's earlier notification instead of
            // adding another.
            notificationManager.notify(notificationId, builder.build());
            //Service requires a reference to the notificationId and if it is ongoing
            NotificationService.notificationIds(notificationId, isOngoing);
        }
    }

    /**
     * Looks up the system NotificationManager once and caches it; returns null while
     * Application.context() is null.
     */
    private NotificationManager notificationManager() {
        if (notifyManager == null) {
            Context context = Application.context();
            if (context != null) {
                notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }

        return notifyManager;
    }

    /**
     * Builds the parts shared by every update: the downloading title and icon, the document name,
     * the app icon, the theme's PrimaryColor (white when unset), a common group, the progress
     * category and a tap intent deep-linking to the edition by uuid. Returns null without a
     * context.
     */
    private NotificationCompat.Builder builder(@NonNull Document document) {
        NotificationCompat.Builder notificationBuilder = null;
        Context context = Application.context();
        if (context != null) {

            notificationBuilder = new NotificationCompat.Builder(context);

            Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
                    PPAppUtils.applicationIcon());

            notificationBuilder.setContentTitle(stateTexts[3])
                    .setContentText(document.name())
                    .setSmallIcon(R.drawable.downloading)
                    .setLargeIcon(bm)
                    .setColor(PPTheme.currentTheme().colorForKey("PrimaryColor", Color.WHITE))
                    .setGroup("DocumentNotification")
                    .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                    .setContentIntent(PPAppUtils.deepLinkPendingIntent(PPStringUtils.machineFormat("pugpig://content?editionID=%s", document.uuid())));
        }
        return notificationBuilder;
    }

    /**
     * Both keys are registered only the first time a uuid is seen, so repeated notify calls for
     * one document add no duplicate observers.
     */
    private void addObservedDocument(@NonNull Document document) {
        if (!documentUUIDs.contains(document.uuid())) {
            document.addObserver(this, "downloadProgress", 0, null);
            document.addObserver(this, "state", 0, null);
            documentUUIDs.add(document.uuid());
        }
    }

    /**
     * Only observers that were added are removed, matched by uuid; unknown documents are ignored.
     */
    private void removeObservedDocument(@NonNull Document document) {
        if (documentUUIDs.contains(document.uuid())) {
            document.removeObserver(this, "downloadProgress");
            document.removeObserver(this, "state");
            documentUUIDs.remove(document.uuid());
        }
    }

    /**
     * The id is the uuid string's hashCode, so one document always maps to the same id; two
     * different uuids can share an id.
     */
    private int documentNotificationId(@NonNull Document document) {
        return document.uuid().hashCode();
    }
}
