/*
 * Follows a push message from receipt to what it triggers. The app starts with the shipped Config,
 * registers its push providers and subscribes to topics; messages are then handed straight to a
 * KGFirebaseMessagingService created by Robolectric. A content push with a download deep link
 * starts AppService, marked as sent by a push, and posts a notification whose tap intent opens the
 * edition, which the analytics log then records. When the message itself carries a notification
 * payload, no notification is posted, and only download links start AppService.
 * ConfiguredApp.reset after each test clears the shared singletons.
 */
package com.altero.pugpig.net.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.ConfiguredApp;
import com.altero.pugpig.products.AppService;
import com.altero.pugpig.products.AppViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: push messages, from the Config's push provider to a notification that opens the deep link. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    static final String SPRING = "urn:sample:edition:spring-2024";

    @After
    public void tearDown() {
        // Clears the config, push manager and log singletons so the next test starts from the
        // shipped config.
        ConfiguredApp.reset();
    }

    @Test
    public void contentPushPostsANotificationWhoseTapOpensTheEdition() throws Exception {
        TestApp.startToPicker();
        // These two checks show that startup alone registered the providers and subscribed to the
        // contentpushes and Android topics.
        assertTrue(KGPushProviderManager.sharedInstance().hasProviders());
        assertTrue(FirebaseMessaging.getInstance().subscribedTopics().containsAll(Arrays.asList("contentpushes", "Android")));
        // The edition is downloaded before the push arrives.
        TestApp.download(TestApp.edition(SPRING));

        Bundle message = new Bundle();
        message.putString("from", "/topics/contentpushes");
        message.putString("deepLink", "pugpig://download?editionID=" + SPRING);
        message.putString("title", "Spring 2024");
        message.putString("body", "The new edition is out");
        // Calls the handler directly, as a delivered message would, with the fields set up as a
        // topic message.
        Robolectric.setupService(KGFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));

        // the download link goes to the app's service, marked as sent by a push
        Intent service;
        // Skips any other services started earlier; this assumes AppService was started at some
        // point.
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(AppService.class.getName()));
        // The download link reaches AppService with triggered_by_push=true added to its data URI.
        assertTrue(service.getData().getBooleanQueryParameter("triggered_by_push", false));

        NotificationManager manager = (NotificationManager) Application.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under id 0.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Spring 2024", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The new edition is out", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppViewController.class.getName(), tap.getComponent().getClassName());
        // The tap opens the edition: the download host of the deep link comes back as content,
        // with editionID kept.
        assertEquals("pugpig://content?editionID=" + SPRING, tap.getDataString());

        TestApp.show(AppViewController.class, tap);
        TestApp.waitForScreen(DocumentViewController.class);
        // The analytics log file in the app's files directory; the wait ends once it records the
        // edition being opened.
        final File log = new File(Application.context().getFilesDir(), "KGLogAnalytics.log");
        TestApp.waitFor("the edition opened", () -> new String(Files.readAllBytes(log.toPath())).contains("EVENT: Edition Opened: Spring 2024"));
    }

    @Test
    public void theSystemShowsNotificationPayloadsAndOnlyDownloadLinksStartTheService() {
        // No app start here; only the service is created.
        KGFirebaseMessagingService service = Robolectric.setupService(KGFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) Application.context().getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle shown = new Bundle();
        shown.putString("deepLink", "pugpig://download?editionID=" + SPRING);
        shown.putString("title", "Spring 2024");
        shown.putString("body", "Out now");
        // The gcm.notification.body key makes this a notification payload, which the system shows
        // itself, so the app posts nothing under id 0.
        shown.putString("gcm.notification.body", "Out now");
        service.onMessageReceived(new RemoteMessage(shown));
        assertNull(shadowOf(manager).getNotification(0));
        // The download link still starts AppService even though the system shows the notification.
        assertEquals(AppService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        Bundle storefront = new Bundle();
        storefront.putString("deepLink", "pugpig://storefront");
        storefront.putString("title", "Sale");
        storefront.putString("body", "Half price");
        service.onMessageReceived(new RemoteMessage(storefront));
        // A storefront link starts no service; the app posts the notification, and its tap intent
        // carries the storefront host.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals("storefront", shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent().getData().getHost());
    }
}
