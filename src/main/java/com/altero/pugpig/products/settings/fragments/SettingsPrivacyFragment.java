/*
 * Builds the privacy settings screen: it hides empty policy text and fills the policy copy from
 * localized HTML. When the config allows opting out and lists at least one analytics key, it also
 * shows a toggle backed by a stored "KGAnalyticsManagerDisabled" flag. The toggle shows the
 * inverse of that flag, and flipping it rewrites the flag and reports the new state to
 * KGAnalyticsManager.
 */
package com.altero.pugpig.products.settings.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.util.ArrayList;

public class SettingsPrivacyFragment extends BaseFragment {
    @Override
    protected ViewGroup init(LayoutInflater inflater, ViewGroup container) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.settings_privacy, container, false);

        // Title
        TextView label = (TextView) rootView.findViewById(R.id.policy_label);
        if (label.getText() == null || label.getText().equals("")) {
            label.setVisibility(View.GONE);
        }

        // Copy
        label = (TextView) rootView.findViewById(R.id.policy_copy);

        // The "pugpig_copy_privacy" string is applied as HTML, with the given text as a fallback.
        PPStringUtils.setHTML(label, "pugpig_copy_privacy", "Your policy goes here");

        if (label.getText() == null || label.getText().equals("")) {
            label.setVisibility(View.GONE);
        }

        // analytics checkbox disabled if there aren't any analytics types or the config does not enable analytics opt out
        Dictionary analytics = PPConfig.sharedConfig().analyticsDictionary();
        if (PPConfig.sharedConfig().enableAnalyticsOptOut() && analytics != null && analytics.allKeys().size() > 0) {
            label = (TextView) rootView.findViewById(R.id.analytics_label);
            label.setVisibility(View.VISIBLE);

            CompoundButton optOutSwitch = (CompoundButton) rootView.findViewById(R.id.analytics_toggle);
            optOutSwitch.setVisibility(View.VISIBLE);
            // The saved state is applied before the listener is attached, so showing the screen
            // neither fires analyticsSwitched nor sends an event.
            optOutSwitch.setChecked(savedAnalyticsIsEnabled());
            optOutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    analyticsSwitched(isChecked);
                }
            });

            label = (TextView) rootView.findViewById(R.id.analytics_copy);

            CharSequence copyChars = PPStringUtils.getLocalizedCharSequence("pugpig_copy_analytics", "This app uses Google Analytics to gather anonymous usage data that helps us to improve our app. To opt out use the switch above. Please note you will need to restart the app for this change to take effect.");

            label.setText(copyChars);
            label.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Only opting in touches the manager's enabled state directly, and it does so before the event
     * is tracked; opting out is recorded only by storing true under "KGAnalyticsManagerDisabled".
     * Either way, one "AnalyticsTracking" event carries "State:Opted In" or "State:Opted Out".
     */
    private void analyticsSwitched(boolean isChecked)
    {
        if (isChecked) {
            KGAnalyticsManager.sharedInstance().setEnabled(true);
        }

        UserDefaults userDefaults = new UserDefaults();
        userDefaults.setBool(isChecked ? false : true, "KGAnalyticsManagerDisabled");
        userDefaults.synchronize();

        ArrayList<String> values = new ArrayList<String>();
        values.add(isChecked ? "State:Opted In" : "State:Opted Out");
        KGAnalyticsManager.sharedInstance().trackCurrentScreenEvent("AnalyticsTracking", values);
    }

    /**
     * Returns the negation of the stored disabled flag, so a stored true shows the toggle off.
     */
    private boolean savedAnalyticsIsEnabled() {
        UserDefaults userDefaults = new UserDefaults();
        boolean disabled = userDefaults.boolForKey("KGAnalyticsManagerDisabled");

        return disabled ? false : true;
    }
}
