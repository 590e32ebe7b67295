/*
 * Styles a settings view tree from the current PPTheme and maps settings item ids to the fragments
 * that show them. styleSettingsElements walks a ViewGroup recursively. It gives edit fields and
 * plain text views the "Settings.Font" typeface, keeps each view's size relative to a 16-unit
 * base, and routes link taps in text views to PPBrowserHelper. createFragment picks a fragment
 * class from the id's exact value or prefix and stores the id in the fragment's arguments under
 * ARG_ITEM_ID.
 */
package com.altero.pugpig.products.settings.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.TextViewLinkHandler;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

public class FragmentHelper {
    /**
     * Argument key under which createFragment stores the item id; a fallback BaseFragment gets an
     * empty bundle with no value under it.
     */
    public static final String ARG_ITEM_ID = "item_id";
    public static final String PARENT_ACTIVITY = "parent_activity";

    public static void styleSettingsElements(ViewGroup view)
    {
        if (view == null) {
            return;
        }
        TextView settingsTitle = (TextView) view.findViewById(R.id.settings_title);
        // The title is hidden only when the hosting context is a DetailViewController; elsewhere
        // its visibility is left as inflated.
        if ((view.getContext() instanceof DetailViewController) && settingsTitle != null) {
            settingsTitle.setVisibility(View.GONE);
        }

        PPTheme theme = PPTheme.currentTheme();

        view.setBackgroundColor(theme.settingsBackgroundColor());

        final Font font = theme.fontForKey("Settings.Font");

        int count = view.getChildCount();
        for (int ii = 0; ii < count; ++ii) {
            View child = view.getChildAt(ii);

            // A Spinner is a ViewGroup, but it is neither descended into nor matched by the
            // branches below, so its items keep their own styling. EditText must be tested before
            // TextView because it is a subclass of it.
            if ((child instanceof ViewGroup) && !(child instanceof Spinner)) {
                styleSettingsElements((ViewGroup) child);
            } else if (child instanceof EditText) {
                EditText settingsText = (EditText) child;
                int style = 0;
                if (settingsText.getTypeface() != null) {
                    style = settingsText.getTypeface().getStyle();
                }

                // record original text scale
                float originalFontScale = settingsText.getTextSize() / theme.scaleToDisplaySize(16.0f);

                // The ratio above is taken before any styling so the layout's relative size
                // survives: with a current size of 48 px, a scaled base of 32 px and a font.size
                // of 20, the field ends at 1.5 × 20 = 30 px.
                PPTheme.styleEditText(settingsText, "Settings.TextField.", style, font.size, theme.settingsBackgroundColor());

                settingsText.setTypeface(font.typeface, style);
                settingsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size * originalFontScale);

                TransformationMethod transform = settingsText.getTransformationMethod();
                // Password fields keep their transformation and line mode, and every other field
                // is forced to a single line.
                if (transform == null || !(transform instanceof PasswordTransformationMethod))
                    settingsText.setSingleLine();
            } else if (child instanceof TextView && !(child instanceof Button)) {
                // Buttons are TextViews too but are excluded here, so they keep their own colours,
                // font and click behaviour.
                TextView settingsText = (TextView) child;

                int style = 0;
                if (settingsText.getTypeface() != null) {
                    style = settingsText.getTypeface().getStyle();
                }

                settingsText.setTextColor(theme.settingsTextColor());
                settingsText.setLinkTextColor(theme.settingsLinkTextColor());

                // record original text scale
                float originalFontScale = settingsText.getTextSize() / theme.scaleToDisplaySize(16.0f);

                settingsText.setTypeface(font.typeface, style);
                settingsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size * originalFontScale);
                // Each link tap is parsed with URLUtils and opened through PPBrowserHelper, and a
                // string that yields no URL is ignored.
                settingsText.setMovementMethod(new TextViewLinkHandler() {
                    @Override
                    public void onLinkClick(final String url) {
                        URL urlObject = URLUtils.URLWithString(url);

                        if (urlObject != null) {
                            PPBrowserHelper.openURL(urlObject);
                        }
                    }
                });
            }
        }
    }

    /**
     * Fixed ids are compared with equals and the rest match on prefix, checked in this order. For
     * "settings_custom_Foo:bar" the class name is the text after the prefix up to the first colon,
     * "Foo". It is loaded through PPCustomClassHelper with the fragments package and
     * BaseFragment.class.
     */
    public static Fragment createFragment(String itemId) {
        Fragment fragment = null;

        if (itemId != null) {
            if (itemId.startsWith("account_existing_subscribers")) {
                fragment = new AccountSubscriptionsFragment();
            } else if ("account_inapp_purchases".equals(itemId)) {
                fragment = new AccountPurchasesFragment();
            } else if ("settings_general".equals(itemId)) {
                fragment = new SettingsGeneralFragment();
            } else if ("settings_privacy".equals(itemId)) {
                fragment = new SettingsPrivacyFragment();
            } else if (itemId.startsWith("settings_webcontent_") || itemId.startsWith("account_webcontent_")) {
                fragment = new SettingsWebContentFragment();
            } else if (itemId.startsWith("settings_custom_")) {
                String settingsClassName = itemId.substring("settings_custom_".length()).split(":")[0];
                fragment = (Fragment)PPCustomClassHelper.instanceFromName(settingsClassName, "com.altero.pugpig.products.settings.fragments", BaseFragment.class);
            }
        }

        // A null, unknown or unloadable id yields a bare BaseFragment with an empty argument bundle
        // instead of null.
        if (fragment == null) {
            PPLog.Log("Could not create fragment for %s", itemId);

            fragment = new BaseFragment();
            fragment.setArguments(new Bundle());
        }
        else {
            Bundle arguments = new Bundle();
            arguments.putString(ARG_ITEM_ID, itemId);
            fragment.setArguments(arguments);
        }

        return fragment;
    }
}
