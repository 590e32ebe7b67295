/*
 * Builds the new-subscriber settings screen. It inflates the in-app purchase layout and fills the
 * title, copy and button text from localized keys, each with a fallback. It also themes the
 * Purchase button. Tapping the button closes settings first, then asks the shared purchases
 * manager to run buySubscription.
 */
package com.altero.pugpig.products.settings.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPStringUtils;

public class AccountPurchasesFragment extends BaseFragment
{
	@Override
	protected ViewGroup init(LayoutInflater inflater, ViewGroup container)
	{
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.account_inapp_purchases, container, false);

    PPStringUtils.setHTML((TextView) rootView.findViewById(R.id.settings_title), "pugpig_title_settings_subscribe", "New Subscriber");
    PPStringUtils.setHTML((TextView) rootView.findViewById(R.id.pugpig_copy_settings_subscribe), "pugpig_copy_settings_subscribe", "You can purchase an autorenewable subscription directly from the store. This will give you access to all past content as well as every new issue.");
    Button purchase = (Button) rootView.findViewById(R.id.purchaseButton);
		PPTheme.currentTheme().styleButtonWithName(purchase, "Settings.SubscribeButton", PPTheme.currentTheme().colorForKey("PrimaryButton.BackgroundColor"));
    PPStringUtils.setHTML(purchase, "pugpig_button_settings_subscribe", "Purchase");
		purchase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dismissSettings();
				// The action is named by string and runs 0.5 seconds later, after dismissSettings
				// has finished the activity or returned to the document picker; renaming
				// buySubscription must keep this text in step.
				PPDispatchUtils.performNewSelectorAfterDelay(PPPurchasesManager.sharedManager(), "buySubscription", null, 0.5);
			}
		});

		return rootView;
	}
}
