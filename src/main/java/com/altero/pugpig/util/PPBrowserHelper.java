/*
 * Routes a URL to a handler by its scheme. pugpig URLs go to the app delegate's internal routing,
 * mailto to an email chooser, tel to the dialer, and anything else to either the in-app browser or
 * an external app. Internal routing, the in-app browser and external opening all receive the URL
 * after the delegate has converted it with authorisedURLfromURL. The method returns false only
 * when internal routing reports failure.
 */
package com.altero.pugpig.util;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.sharing.FileProvider;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.ui.BrowserViewController;
import com.altero.pugpig.ui.PPTheme;

import java.net.URL;

public class PPBrowserHelper
{
    /**
     * The default used by the one-argument openURL.
     */
    public static boolean linksOpenInExternalBrowser = true;
    
    public static boolean openURL(URL url)
    {
        return openURL(url, linksOpenInExternalBrowser);
    }

    public static boolean openURL(URL url, boolean openInExternalBrowser)
    {
        Activity activity = Application.topActivity();
        String urlString = url.toExternalForm();
        Uri uri = Uri.parse(urlString);
        
        final AppDelegate delegate = (AppDelegate)Application.delegate();
        
        URL authURL = delegate.authorisedURLfromURL(url);

        boolean opened = true;
        
        // These scheme checks use the original URL and are case-sensitive, while the final branch
        // lowercases the protocol of authURL.
        if (uri.getScheme().equals("pugpig"))
            opened = delegate.routeInternalAppURL(authURL);
        else if (uri.getScheme().equals("mailto"))
        {
            MailTo mt = MailTo.parse(urlString);
            Intent sendTo = new Intent(Intent.ACTION_SEND);
            sendTo.putExtra(Intent.EXTRA_EMAIL, new String[]{ mt.getTo() });
            // A missing body or subject becomes an empty string, and the rfc822 type limits the
            // chooser to apps that handle email.
            sendTo.putExtra(Intent.EXTRA_TEXT, mt.getBody() == null ? "" : mt.getBody());
            sendTo.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject() == null ? "" : mt.getSubject());
            sendTo.setType("message/rfc822");

            activity.startActivity(Intent.createChooser(sendTo, "Send a Message:"));
        }
        else if (uri.getScheme().equals("tel"))
        {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse(urlString));
            activity.startActivity(Intent.createChooser(callIntent, "Call number:"));
        }
        else
        {
            final String scheme = authURL.getProtocol().toLowerCase();
            // A file URL that FileProvider cannot share is kept in the in-app browser whatever the
            // flag says. Any other URL goes to an external app when the flag is set or when the
            // in-app browser does not support its scheme; for example, https with the flag false
            // and a supported scheme stays in-app.
            final boolean isProtectedFileURL = scheme.equals("file") && !FileProvider.canShareURL(authURL);
            
            if (!isProtectedFileURL && (openInExternalBrowser || !BrowserViewController.isSupportedScheme(url.getProtocol())))
            {
                openInExternalBrowser = true;
            }
            else
                openInExternalBrowser = false;
            
            if (scheme.startsWith("internal-http"))
            {
                openInExternalBrowser = false;
                final URL newURL = URLUtils.URLWithString(url.toString().substring(9));
                if (newURL != null)
                    authURL = newURL;
            }
            else if (scheme.startsWith("external-http"))
            {
                openInExternalBrowser = true;
                final URL newURL = URLUtils.URLWithString(url.toString().substring(9));
                if (newURL != null)
                    authURL = newURL;
            }
        
            if (!openInExternalBrowser)
            {
                ViewLauncher launcher = ViewLauncher.launcherForClass(BrowserViewController.class);
                // A final copy is needed so that the anonymous callback can capture the chosen
                // URL.
                final URL fURL = authURL;
                launcher.onLoad(new RunnableWith<BrowserViewController>()
                {
                    @Override
                    public void run(BrowserViewController vc)
                    {
                        // Once loaded, the browser is padded at the top by the status bar height
                        // and then loads the URL.
                        vc.setPadding(0, PPTheme.dimenResourceValueInPixels(R.dimen.status_bar_height), 0, 0);
                        vc.loadURL(fURL);
                    }
                });
                Application.topViewController().presentViewController(launcher);
            }
            else if (!Application.openURL(authURL))
            {
                AlertView alert = new AlertView(PPStringUtils.getLocalizedString("pugpig_title_open_external_file", "Warning"),
                                                PPStringUtils.getLocalizedString("pugpig_message_open_external_file", "Please note to view this edition you will need a third party PDF reader installed on your device."),
                                                null,
                                                "OK",
                                                (String)null);
                alert.show();
            }
        }
        
        return opened;
    }
}
