/*
 * Builds an email intent against the current top activity and launches it, or shows a short toast
 * when no installed app can handle it. With no attachments it uses a SENDTO intent with a mailto:
 * data URI. With attachments it switches to SEND or SEND_MULTIPLE, takes the MIME type from the
 * first attachment, and passes the URIs to a helper that grants read access to each matching
 * handler package before the stream extra is added. Nothing happens when there is no top activity.
 */
package com.altero.pugpig.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.altero.pugpig.app.Application;

import java.util.ArrayList;
import java.util.List;

public class PPSharingUtils {

	/**
	 * Sends without attachments, so the SENDTO path with a mailto: data URI is taken.
	 */
	public static void composeEmail(String [] recipients, String subject, String body) {
		composeEmail(recipients, subject, body, null);
	}

	public static void composeEmail(String [] recipients, String subject, String body, ArrayList<Uri> attachments) {
		Activity activity = Application.topActivity();
		if (activity != null) {
			String action;
			// One attachment selects SEND and two or more select SEND_MULTIPLE; a null or empty
			// list falls back to SENDTO.
			if (attachments != null && attachments.size() > 0) {
				if (attachments.size() == 1) {
					action = Intent.ACTION_SEND;
				} else {
					action = Intent.ACTION_SEND_MULTIPLE;
				}
			} else {
				action = Intent.ACTION_SENDTO;
			}

			Intent intent = new Intent(action);
			if (action.equals(Intent.ACTION_SENDTO)) {
				intent.setData(Uri.parse("mailto:"));
			}
			intent.putExtra(Intent.EXTRA_EMAIL, recipients);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, body);
			if (attachments != null && attachments.size() > 0) {
                // The type is read from the content resolver for the first URI only, and the whole
                // intent is announced with that one type.
                intent.setType(activity.getContentResolver().getType(attachments.get(0)));

				// Grant read access to the attachments and attach them as clip data
                amazonExtraRequirements(attachments, intent);

				if (attachments.size() == 1) {
					intent.putExtra(Intent.EXTRA_STREAM, attachments.get(0));
				} else {
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
				}
			}
			// resolveActivity returns null when no activity matches, so startActivity is never
			// called with an unresolvable intent.
			if (intent.resolveActivity(activity.getPackageManager()) != null) {
				activity.startActivity(intent);
			} else {
				Toast.makeText(Application.context(), "Could not share the message.", Toast.LENGTH_SHORT).show();
			}
		}

	}

    /**
     * Adds the read-grant flag, then queries the default-category activities that match the intent
     * and grants each of those packages read access to every attachment URI. On API 16 and later
     * the URIs are also collected into the intent's ClipData: the first URI creates it and the
     * rest are added as items. It runs after setType because the query matches on the intent's
     * action and type.
     */
    private static void amazonExtraRequirements(ArrayList<Uri> attachments, Intent intent) {
        Activity activity = Application.topActivity();

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        List<ResolveInfo> handlers =
                activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (Uri fileUri : attachments) {

            for (ResolveInfo handler : handlers) {
                activity.grantUriPermission(handler.activityInfo.packageName, fileUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (intent.getClipData() == null) {
                    intent.setClipData(ClipData.newRawUri(null, fileUri));
                } else {
                    intent.getClipData().addItem(new ClipData.Item(fileUri));
                }
            }

        }
    }
}
