/*
 * Checks that a long press on the version line of the General settings page opens a "Version
 * Information" dialog whose negative button sends the log file by mail. The test installs a mail
 * app and the FileProvider, starts at the picker, and reaches the page through SettingsTest's
 * helpers. It then takes the next started activity as the send intent and reads its attached
 * stream through the content resolver to check the log's contents.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.sharing.FileProvider;

import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job: long-press on the version in the settings, version info and "Share logs". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReaderTestSupport.PageScripts.class, ReaderTestSupport.Providers.class})
public class ShareLogsTest {

    @Test
    public void versionInfoSharesTheLogFile() throws Exception {
        // A mail app that also shows text, and the FileProvider, which the platform creates.
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("*/*");
        AddToCalendarTest.installApp("mail", send);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataType("text/plain");
        AddToCalendarTest.installApp("mail", view);
        // Without this provider, opening the intent's content Uri at the end would find nothing
        // registered for its authority.
        Robolectric.setupContentProvider(FileProvider.class, "com.altero.pugpig.products.lib.fileprovider");
        TestApp.startToPicker();

        DetailViewController general = SettingsTest.tap(SettingsTest.settingsMenu(), 0);
        general.findViewById(R.id.version).performLongClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version Information", shadowOf(info).getTitle().toString());
        // After the negative button and a settle, the next started activity is expected to be the
        // send intent.
        info.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.settle(100);

        Intent mail = TestApp.nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("logs@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // "\\A" matches only at the start of input, so the Scanner finds no later delimiter and
        // next() returns the whole stream as one string.
        String text = new Scanner(general.getContentResolver().openInputStream(log)).useDelimiter("\\A").next();
        assertTrue(text.contains("=== Log started"));
    }
}
