/*
 * Processes incoming Firebase Cloud Messaging messages. It reads optional deepLink, title and body
 * fields from the data payload and always passes the received form of the deep link to AppService
 * as a started service intent. If the message has no notification payload and both title and body
 * are present, it also posts a local notification. Tapping that notification opens
 * AppViewController with the click form of the deep link.
 */
package com.altero.pugpig.net.pushnotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.products.AppService;
import com.altero.pugpig.products.AppViewController;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPDeepLinkUtils;
import com.altero.pugpig.util.PPLog;

import java.util.Map;

/* FCM delegate class for handling messaging */
public class KGFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        PPLog.Log("KGFirebaseMessagingService: From: " + remoteMessage.getFrom());

        //check to see if we have a data message or an FCM notification
        String deepLink = null;
        // These stay null when the message has no data payload, so deep link handling is then
        // given a null link.
        String title = null;
        String body = null;

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String,String> data = remoteMessage.getData();
            PPLog.Log("KGFirebaseMessagingService: Message data payload: " + data);

            // A missing key leaves the field null.
            deepLink = data.get("deepLink");

            //also store the title/body for a manual notification if needed
            title = data.get("title");
            body = data.get("body");

        }

        // When a notification payload is present, only the deep link is handled and no local
        // notification is built.
        if (remoteMessage.getNotification() != null) {
            PPLog.Log("KGFirebaseMessagingService: Message Notification Body: " + remoteMessage.getNotification().getBody());
            handleDeepLink(PPDeepLinkUtils.deepLinkReceivedUri(deepLink));
        } else {
            //content push, handle the deep link
            handleDeepLink(PPDeepLinkUtils.deepLinkReceivedUri(deepLink));

            //do we have a body and title? if so then we have to send the notification manually
            if (title != null && body != null) {
                // Both title and body must be present; a data message with only one of them
                // produces no notification.
                sendNotification(title, body, PPDeepLinkUtils.deepLinkClickedUri(deepLink));
            }
        }
    }

    protected void handleDeepLink(Uri deepLink) {
        PPLog.Log("KGFirebaseMessagingService: deep link: %s", deepLink);
        // A null URI starts no service.
        if (deepLink != null) {
            Intent resultIntent = new Intent(Application.context(), AppService.class);
            resultIntent.setData(deepLink);
            Application.context().startService(resultIntent);
        }
    }

    protected void sendNotification(@NonNull String title, @NonNull String body, Uri deepLinkClickedUri) {
        PPLog.Log("KGFirebaseMessagingService: custom notification: %s %s ; %s", title, body, deepLinkClickedUri);
        Intent intent = new Intent(this, AppViewController.class);

        // Without a deep link the tap just opens AppViewController with no data.
        if (deepLinkClickedUri != null) {
            intent.setData(deepLinkClickedUri);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

       Bitmap bm = BitmapFactory.decodeResource(getResources(), PPAppUtils.applicationIcon());

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

        notificationBuilder.setLargeIcon(bm)
                .setSmallIcon(PPTheme.getResourceID("notificationicon", "drawable"))
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 means each new notification replaces the one currently shown.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
