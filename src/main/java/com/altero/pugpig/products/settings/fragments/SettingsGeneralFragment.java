/*
 * Builds and runs the general settings screen: init inflates the layout, shows or hides each
 * section based on configuration and theme, and wires listeners that write choices straight back
 * to the app delegate or the content settings. Text size uses a segmented control for two or three
 * sizes and a seek bar for more, and textSizeChange tells which one is in use by whether the seek
 * bar field was assigned. The archive-duration methods share one mapping from the stored day count
 * to an index over the configured durations, with one extra slot for never. onResume refreshes the
 * auto-download rows and subscribes to reachability changes, and onPause unsubscribes. Those rows
 * rely on fields that init must fill first.
 */
package com.altero.pugpig.products.settings.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.view.MotionEventCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.pushnotification.KGPushProviderManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.PugpigProducts;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPSegmentedControl;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPNetworkUtils;
import com.altero.pugpig.util.PPSharingUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.URLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Several callbacks are registered by method-name strings ("textSizeChange",
 * "autoDownloadRefresh", "reset"), so renaming those methods silently breaks the wiring.
 */
public class SettingsGeneralFragment extends BaseFragment {
	private PPSegmentedControl	_textSize;
	private LinearLayout		_textSizeContinuous;
	/**
	 * Assigned only on the continuous path (more than three sizes), so null here means the
	 * segmented control is the active input.
	 */
	private SeekBar				_textSizeSeek;
	/**
	 * Assigned only when the cleanup section is shown; setCleanupDuration writes to it, so it can
	 * only be reached from that section's dialog.
	 */
	private Button				cleanupDuration;

	/**
	 * Auto-download views are always assigned in init, whatever the configuration, because
	 * autoDownloadRefresh touches all of them on every resume.
	 */
	private Switch _allowMobileDownloadsSwitch;
	private Switch _allowWifiDownloadsSwitch;

	private TextView _allowAutoDownloadsLabel;
	private TextView _allowAutoDownloadsCopy;
	private TextView _allowAutoDownloadsWarningCopy;

	/**
	 * Each themed button is swapped in the same way: find the inflated placeholder, remember its
	 * index in its parent, remove it, build the themed button and insert it at that same index, so
	 * the layout order is kept.
	 */
	protected ViewGroup init(LayoutInflater inflater, ViewGroup container) {
		ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.settings_general, container, false);
		PPTheme theme = PPTheme.currentTheme();
		PPConfig config = PPConfig.sharedConfig();

		// Text resize
		View	textResizeLabel = rootView.findViewById(R.id.text_resize_label);
		_textSize = (PPSegmentedControl)rootView.findViewById(R.id.text_resize);
		_textSizeContinuous = (LinearLayout)rootView.findViewById(R.id.text_resize_continuous);
		// The section appears only with at least two configured sizes; with one there is nothing
		// to choose.
		int	numFontSizes = PPConfig.sharedConfig().fontSizes().size();

		if (config.enableTextResize() && numFontSizes > 1) {
			textResizeLabel.setVisibility(View.VISIBLE);

			// Two sizes give small and large, and three add medium between them, so the segment
			// index equals the font size index passed to setContentFontSize.
			if (numFontSizes <= 3) {
				_textSize.setVisibility(View.VISIBLE);
				_textSizeContinuous.setVisibility(View.GONE);

				// Segment spacing is a 32-unit value scaled by the theme to the display.
				_textSize.spacerWidth = (int)theme.scaleToDisplaySize(32.f);
				ArrayList<Integer> items = new ArrayList<>();
				items.add(R.drawable.small);
				if (numFontSizes > 2)
					items.add(R.drawable.medium);
				items.add(R.drawable.large);
				_textSize.setItems(items);

				int	normalColor = theme.colorForKey("Settings.SegmentedControl.NormalColor");
				// A theme value of 65793 makes the code derive the normal color from the settings
				// background instead of using it directly.
				if (normalColor == 65793)
					normalColor = PPColorUtils.textColorForBackgroundColor(theme.colorForKey("Settings.BackgroundColor"));
				int	selectionColor = theme.colorForKey("Settings.SegmentedControl.SelectionColor");
				_textSize.setNormalColor(normalColor);
				_textSize.setHighlightedColor(selectionColor);
				_textSize.setSelectedColor(selectionColor);
				_textSize.setSelectedItem(PugpigProducts.contentFontSize());

				// The handler is named by string and resolved on the control side, so it must
				// match the private method below.
				_textSize.addActionForControlEvents(this, "textSizeChange", 2);
			} else {
				_textSize.setVisibility(View.GONE);
				_textSizeContinuous.setVisibility(View.VISIBLE);

				_textSizeSeek = (SeekBar)rootView.findViewById(R.id.text_resize_seekbar);
				// Progress runs 0..n-1, one step per font size; with five sizes the range is 0..4,
				// and progress is used directly as the size index.
				_textSizeSeek.setMax(numFontSizes - 1);
				_textSizeSeek.setProgress(PugpigProducts.contentFontSize());
				// The listener is attached after the initial setProgress, so loading the saved
				// value does not write it back.
				_textSizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						textSizeChange();
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				int	color = theme.colorForKey("Settings.Slider.TintColor");
				// Each slider tint is applied only when the theme value is not 65793; otherwise
				// the default drawable colors remain.
				if (color != 65793)
					_textSizeSeek.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.DST_ATOP);
				color = theme.colorForKey("Settings.Slider.ThumbTintColor");
				// SeekBar.getThumb exists only from API 16, hence the version guard on the thumb
				// tint.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && color != 65793)
					_textSizeSeek.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
				// The end icons use an explicit tint key, falling back to a text color computed
				// from the settings background.
				color = theme.colorForKey("Settings.Slider.ImageTintColor", PPColorUtils.textColorForBackgroundColor(theme.colorForKey("Settings.BackgroundColor")));

				ImageView	textIcon = (ImageView)rootView.findViewById(R.id.text_resize_minimum);
				textIcon.setImageResource(R.drawable.small);
				PPTheme.setIconForegroundColor(textIcon, color);
				textIcon = (ImageView)rootView.findViewById(R.id.text_resize_maximum);
				textIcon.setImageResource(R.drawable.large);
				PPTheme.setIconForegroundColor(textIcon, color);
			}
		} else {
			textResizeLabel.setVisibility(View.GONE);
			_textSize.setVisibility(View.GONE);
			_textSizeContinuous.setVisibility(View.GONE);
		}

		// Night mode
		View	nightmodeLabel = rootView.findViewById(R.id.nightmodeLabel);
		Switch _nightModeSwitch	= (Switch)rootView.findViewById(R.id.nightmodeSwitch);

		if (config.enableNightMode()) {
			nightmodeLabel.setVisibility(View.VISIBLE);
			_nightModeSwitch.setVisibility(View.VISIBLE);

			_nightModeSwitch.setChecked(PugpigProducts.contentNightMode());

			_nightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// The switch is greyed out while the new night mode is stored and re-enabled
					// once the call returns.
					buttonView.setEnabled(false);
					PugpigProducts.setContentNightMode(buttonView.isChecked());
					buttonView.setEnabled(true);
				}
			});
		} else {
			nightmodeLabel.setVisibility(View.GONE);
			_nightModeSwitch.setVisibility(View.GONE);
		}

		// Cleanup duration
		String	cleanupTitle = PPStringUtils.getLocalizedString("pugpig_title_cleanup", "");
		int[] autoArchiveLimits = config.autoArchiveDurations();

		// Every condition must hold: doc picker enabled, a non-empty localized title, and at least
		// one configured duration; otherwise the label, button and copy are all hidden.
		if (config.enableDocPicker() && cleanupTitle != null && cleanupTitle.length() > 0 && autoArchiveLimits != null && autoArchiveLimits.length > 0) {
			cleanupDuration = (Button)rootView.findViewById(R.id.autoArchiveDuration);
			ViewGroup buttonContainer = (ViewGroup)cleanupDuration.getParent();
			int buttonPosition = buttonContainer.indexOfChild(cleanupDuration);
			buttonContainer.removeViewAt(buttonPosition);

			cleanupDuration = PPTheme.currentTheme().buttonWithName("Settings.AutoArchiveButton", new Rect(0, 0, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), PPTheme.currentTheme().colorForKey("PrimaryButton.BackgroundColor"));
			// The themed button gets the placeholder's id back so later lookups by
			// R.id.autoArchiveDuration still find the live button.
			cleanupDuration.setId(R.id.autoArchiveDuration);
			buttonContainer.addView(cleanupDuration, buttonPosition);

			// The label reflects the stored duration through the same index mapping the choice
			// dialog uses.
			cleanupDuration.setText(autoArchiveDurationString());
			cleanupDuration.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					cleanupDurationChanged();
				}
			});
		} else {
			rootView.findViewById(R.id.autoArchiveLabel).setVisibility(View.GONE);
			rootView.findViewById(R.id.autoArchiveDuration).setVisibility(View.GONE);
			rootView.findViewById(R.id.autoArchiveCopy).setVisibility(View.GONE);
		}

		// Auto downloads
		_allowMobileDownloadsSwitch = (Switch)rootView.findViewById(R.id.allowMobileDownloadsSwitch);
		_allowWifiDownloadsSwitch = (Switch)rootView.findViewById(R.id.allowWifiDownloadsSwitch);
		_allowAutoDownloadsLabel = (TextView)rootView.findViewById(R.id.allowAutoDownloadsLabel);
		_allowAutoDownloadsCopy = (TextView)rootView.findViewById(R.id.allowAutoDownloadsCopy);
		_allowAutoDownloadsWarningCopy = (TextView)rootView.findViewById(R.id.allowAutoDownloadsWarningCopy);

		theme.styleSwitch(_allowMobileDownloadsSwitch, "Settings");
		// Each switch starts from the delegate's stored flag; its visibility is decided later by
		// autoDownloadRefresh.
		_allowMobileDownloadsSwitch.setChecked(((AppDelegate) Application.delegate()).allowMobileAutomaticDownloads());
		_allowMobileDownloadsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				buttonView.setEnabled(false);
				((AppDelegate) Application.delegate()).setAllowMobileAutomaticDownloads(buttonView.isChecked());
				buttonView.setEnabled(true);
			}
		});

		theme.styleSwitch(_allowWifiDownloadsSwitch, "Settings");
		_allowWifiDownloadsSwitch.setChecked(((AppDelegate) Application.delegate()).allowWifiAutomaticDownloads());
		_allowWifiDownloadsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				buttonView.setEnabled(false);
				((AppDelegate) Application.delegate()).setAllowWifiAutomaticDownloads(buttonView.isChecked());
				buttonView.setEnabled(true);
			}
		});

		// The warning copy is shown only when notifications are off; tapping it opens the system
		// app-details screen for this package.
		_allowAutoDownloadsWarningCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				final Activity activity = getActivity();
				final Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				final Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
				intent.setData(uri);
				activity.startActivity(intent);
			}
		});


		// Reset
		if (config.enableReset()) {
			TextView resetTitle = (TextView)rootView.findViewById(R.id.reset_title);
			TextView resetCopy = (TextView)rootView.findViewById(R.id.reset_copy);
			Button resetButton = (Button)rootView.findViewById(R.id.reset_button);
			// The reset button goes through the same placeholder swap, and its id is restored so
			// the hide path and lookups agree.
			ViewGroup buttonContainer = (ViewGroup)resetButton.getParent();
			int buttonPosition = buttonContainer.indexOfChild(resetButton);
			buttonContainer.removeViewAt(buttonPosition);

			resetTitle.setVisibility(View.VISIBLE);
			resetCopy.setVisibility(View.VISIBLE);
			resetButton = PPTheme.currentTheme().buttonWithName("Settings.ResetButton", new Rect(0, 0, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), PPTheme.currentTheme().colorForKey("PrimaryButton.BackgroundColor"));
			resetButton.setId(R.id.reset_button);
			PPStringUtils.setHTML(resetButton, "pugpig_button_reset", "Clear all app data");
			resetButton.setVisibility(View.VISIBLE);
			buttonContainer.addView(resetButton, buttonPosition);

			PPStringUtils.setHTML(resetTitle, "pugpig_title_reset", "Clear all app data");

			PPStringUtils.setHTML(resetCopy, "pugpig_copy_reset", "You can reset your app which will clear all your content and settings. You will need to re-download content.");

			resetButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					resetButtonPressed();
				}
			});
			// Hold-to-open gesture: the first DOWN or MOVE posts a runnable delayed by 4000 ms,
			// and it is posted only while none is pending. Any other action, such as UP or CANCEL,
			// removes it. Returning false leaves normal click handling intact.
			resetButton.setOnTouchListener(new View.OnTouchListener() {
				private Runnable longPressHandler = null;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = MotionEventCompat.getActionMasked(event);
					switch (action) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_MOVE:
							if (longPressHandler == null) {
								longPressHandler = new Runnable() {
									@Override
									public void run() {
										resetButtonLongPressed();
									}
								};
								v.getHandler().postDelayed(longPressHandler, 4000);
							}
							break;
						default:
							if (longPressHandler != null) {
								v.getHandler().removeCallbacks(longPressHandler);
								longPressHandler = null;
							}
							break;
					}
					return false;
				}
			});
		} else {
			rootView.findViewById(R.id.reset_title).setVisibility(View.GONE);
			rootView.findViewById(R.id.reset_copy).setVisibility(View.GONE);
			rootView.findViewById(R.id.reset_button).setVisibility(View.GONE);
		}

		// More help slideshow
		if (SlideshowActivity.assetImages().length > 0) {
			Button moreHelpButton = (Button)rootView.findViewById(R.id.more_help);
			LinearLayout.LayoutParams originalLayoutParams = (LinearLayout.LayoutParams) moreHelpButton.getLayoutParams();
			ViewGroup buttonContainer = (ViewGroup)moreHelpButton.getParent();
			int buttonPosition = buttonContainer.indexOfChild(moreHelpButton);
			buttonContainer.removeViewAt(buttonPosition);

			moreHelpButton = PPTheme.currentTheme().buttonWithName("Settings.SlideshowButton", new Rect(0, 0, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), PPTheme.currentTheme().colorForKey("PrimaryButton.BackgroundColor"));
			PPStringUtils.setHTML(moreHelpButton, "pugpig_button_more_help", "More Help");
			moreHelpButton.setVisibility(View.VISIBLE);

			moreHelpButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent(Application.context(), SlideshowActivity.class);
					startActivity(intent);
				}
			});

			// addView without params gives the new button its container's default LinearLayout
			// params, so the placeholder's margins are copied onto them afterwards.
			buttonContainer.addView(moreHelpButton, buttonPosition);
			LinearLayout.LayoutParams kept = (LinearLayout.LayoutParams) moreHelpButton.getLayoutParams();
			kept.setMargins(originalLayoutParams.leftMargin, originalLayoutParams.topMargin, originalLayoutParams.rightMargin, originalLayoutParams.bottomMargin);
			moreHelpButton.setLayoutParams(kept);
		}

		// Feedback
		TextView feedbackLabel = (TextView)rootView.findViewById(R.id.feedback_copy);

		// The feedback text comes from localized HTML with an empty default.
		PPStringUtils.setHTML(feedbackLabel, "pugpig_copy_feedback", "");

		// Version and Powered By
		String versionText = PPStringUtils.machineFormat("Version %s %s", PPConfig.appVersionName(),
				PPConfig.sharedConfig().hidePoweredByPugpig() ? "" : "\nPowered by Pugpig " + PPConfig.versionString());
		TextView versionView = (TextView)rootView.findViewById(R.id.version);
		versionView.setText(versionText);
		versionView.setAlpha(0.6f);

		// A long press on the version text opens a diagnostic dialog rather than doing anything
		// user-facing.
		versionView.setLongClickable(true);
		versionView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				String appVersion = PPConfig.appVersionExpanded();
				// The report lists library versions, the expanded app version, and the OS release,
				// API level and incremental build. It adds the security patch only on API 23 and
				// above, where that field exists, plus a user agent read from a WebView created
				// just for this.
				String versionText = PPStringUtils.machineFormat("Pugpig Products %s (%s)\nPugpig %s (%s)\nApp %s\n\nAndroid %s API %s (%s) %s\n\n%s",
						"1.14.1",
						"17963b40",
						"2.7.2",
						"31d4b3ee",
						appVersion,
						Build.VERSION.RELEASE,
						Build.VERSION.SDK_INT,
						Build.VERSION.INCREMENTAL,
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Build.VERSION.SECURITY_PATCH : "",
						new WebView(SettingsGeneralFragment.this.getContext()).getSettings().getUserAgentString());

				// The expanded app version is also posted as a notification, alongside the dialog.
				PPAppUtils.showNotification(1111, "Version Information", appVersion);
				// The dialog is not cancelable, so it can only be closed with one of its two
				// buttons.
				new AlertDialog.Builder(Application.topActivity())
						.setTitle("Version Information")
						.setMessage(versionText)
						.setCancelable(false)
						.setPositiveButton("Close", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setNegativeButton("Share logs", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Log shared preference keys with the length of each value
								StringBuilder prefs = new StringBuilder();
								SharedPreferences settings = Application.preferences();
								TreeSet<String> keys = new TreeSet<>(settings.getAll().keySet());
								for (String key : keys) {
									prefs.append(' ').append(key).append('`').append(settings.getAll().get(key) != null ? settings.getAll().get(key).toString().length() : "");
									if (!keys.last().equals(key))
										prefs.append('\n');
								}
								PPLog.Log("Shared preferences: [%d] %s", keys.size(), prefs.toString().replace("\n", " | "));
								PPLog.Log("---- Sharing log ----");

								// Share it
								PPSharingUtils.composeEmail(new String[]{"logs@vendor.example"}, appVersion, "Please describe why you're sending this log:\n\n\n\n\n\n-----------------------------------------------------------\nVERSION INFO:\n" + versionText, Log.FileURIs());
							}
						})
						.show();
				return true;
			}
		});

		return rootView;
	}

	/**
	 * Reads the seek bar when it exists, otherwise the segmented control's selected index; either
	 * way the value is a font size index.
	 */
	private void textSizeChange() {
		PugpigProducts.setContentFontSize(_textSizeSeek == null ? _textSize.selectedItem() : _textSizeSeek.getProgress());
	}

	/**
	 * Confirmation dialog: cancel does nothing, and confirm closes settings first, then schedules
	 * the delegate's "reset" by selector name.
	 */
	private void	resetButtonPressed() {
		new AlertDialog.Builder(getActivity())
				.setTitle(PPStringUtils.getLocalizedCharSequence("pugpig_reset_alert_title", "Are you sure?"))
				.setMessage(PPStringUtils.getLocalizedCharSequence("pugpig_reset_alert_message", ""))
				.setNegativeButton(PPStringUtils.getLocalizedCharSequence("pugpig_button_cancel", "Cancel"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
				.setPositiveButton(PPStringUtils.getLocalizedCharSequence("pugpig_reset_alert_confirm", "Yes"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dismissSettings();
								// Carry out the reset after a one second delay
								PPDispatchUtils.performNewSelectorAfterDelay(Application.delegate(), "reset", null, 1);
							}
						})
				.create()
				.show();
	}

	/**
	 * Country list layout: index 0 is "No forced location" and index i+1 is ISO country i. fidx
	 * picks the row matching the delegate's forced code, keeping the first match. If the forced
	 * code is "AE" and the codes start "AD","AE", then fidx is 2. With no forced code, or no
	 * match, row 0 is checked.
	 */
	private void	resetButtonLongPressed() {
		// Custom view holding a preview code field and a list of countries
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("Feed Customisation");
		String fcn = ((AppDelegate)Application.delegate()).activeForcedNetworkCountryCode();
		int fidx = 0;
		String[] isoCountryCodes = Locale.getISOCountries();
		CharSequence[] options = new CharSequence[isoCountryCodes.length + 1];
		options[0] = "No forced location";
		for (int i = 0; i < isoCountryCodes.length; ++i) {
			String cc = isoCountryCodes[i];
			if (fidx == 0 && fcn != null && cc.equals(fcn))
				fidx = i + 1;
			Locale isoLocale = new Locale("", cc);
			String countryName = isoLocale.getDisplayCountry();
			options[i + 1] = countryName + " (" + cc + ")";
		}

		LinearLayout feedConfigLayout = new LinearLayout(getContext());
		feedConfigLayout.setOrientation(LinearLayout.VERTICAL);

		final EditText feedCodeText = new EditText(getContext());
		feedCodeText.setSingleLine();
		feedCodeText.setHint("OPDS Preview Code");
		feedCodeText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		feedCodeText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		feedConfigLayout.addView(feedCodeText);

		ListView countryListView = new ListView(getContext());
		countryListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		countryListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		// The row layout is taken from the alert dialog style's single-choice item, falling back
		// to the platform single-choice layout.
		int resId = getContext().obtainStyledAttributes(null, R.styleable.AlertDialog,
				R.attr.alertDialogStyle, 0).getResourceId(R.styleable.AlertDialog_singleChoiceItemLayout, android.R.layout.select_dialog_singlechoice);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(), resId, Arrays.asList(options));
		countryListView.setAdapter(adapter);
		countryListView.setItemChecked(fidx, true);
		feedConfigLayout.addView(countryListView);

		builder.setView(feedConfigLayout);
		final AlertDialog feedConfigDialog = builder.create();

		feedCodeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// On Done, non-empty text is turned into a preview-feed deep link and passed to
				// the delegate; empty text only closes the dialog. Returning false leaves default
				// editor handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String text = feedCodeText.getText().toString();
					if (text.length() > 0)
						((AppDelegate) Application.delegate()).handleDeepLink(URLUtils.URLWithString(String.format("pugpig://previewfeed?code=%s", text)));
					hideSoftKeyboard();
					feedConfigDialog.dismiss();
				}
				return false;
			}
		});

		countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 clears the forced country with null; any other row maps back through
				// position-1 to the ISO code.
				String s = (position == 0 ? null : isoCountryCodes[position-1]);
				((AppDelegate) Application.delegate()).setActiveForcedNetworkCountryCode(s);
				hideSoftKeyboard();
				feedConfigDialog.dismiss();
			}
		});
		feedConfigDialog.show();
	}

	private void hideSoftKeyboard() {
		// toggleSoftInput hides the keyboard only if an input method is active; HIDE_NOT_ALWAYS
		// limits the hide to input that was not forced open.
		InputMethodManager imm = (InputMethodManager)Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private void	cleanupDurationChanged() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		builder.setTitle(PPStringUtils.getLocalizedString("pugpig_copy_cleanup", ""));

		int[] durations = PPConfig.sharedConfig().autoArchiveDurations();
		// One option per configured duration plus a final "Never" at index durations.length,
		// matching autoArchiveDurationIndex.
		CharSequence[] options = new CharSequence[durations.length+1];

		for (int i = 0; i < durations.length; ++i)
			options[i] = PPStringUtils.getDurationString((long)durations[i] * 1000*60*60*24);
		options[durations.length] = PPStringUtils.getLocalizedString("pugpig_option_cleanup_never", "Never");

		// The preselected row comes from the stored duration, and choosing a row saves it at once
		// and dismisses the dialog.
		builder.setSingleChoiceItems(options, autoArchiveDurationIndex(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setCleanupDuration(which);
				dialog.dismiss();
			}
		});

		builder.show();
	}

	private void	setCleanupDuration(int idx) {
		int[] durations = PPConfig.sharedConfig().autoArchiveDurations();
		int archiveDuration = 0;

		// The "Never" slot (idx == durations.length) leaves archiveDuration at 0, which the index
		// mapping reads back as never.
		if (idx < durations.length)
			archiveDuration = durations[idx];

		((AppDelegate)Application.delegate()).setAutoArchiveDuration(archiveDuration);
		// The button label is refreshed from the stored value, not from idx, so it shows the
		// mapped result.
		cleanupDuration.setText(autoArchiveDurationString());
	}

	private String	autoArchiveDurationString() {
		int[] durations = PPConfig.sharedConfig().autoArchiveDurations();
		int archiveDurationIndex = autoArchiveDurationIndex();

		// Uses the same index mapping: an in-range index formats that many days, and the extra
		// slot shows the localized "Never".
		return (archiveDurationIndex < durations.length) ?
				PPStringUtils.getDurationString((long)durations[archiveDurationIndex] * 1000*60*60*24) :
				PPStringUtils.getLocalizedString("pugpig_option_cleanup_never", "Never");
	}

	/**
	 * Maps the stored day count to a list index. Zero means never, which is index
	 * durations.length. Otherwise it picks the first configured duration that is at least as
	 * large, and values above all of them clamp to the last one. With {7,14,30}: 10 gives 1, 45
	 * gives 2, and 0 gives 3.
	 */
	private int autoArchiveDurationIndex() {
		int[] durations = PPConfig.sharedConfig().autoArchiveDurations();
		int archiveDuration = ((AppDelegate)Application.delegate()).autoArchiveDuration();
		int archiveDurationIndex = durations.length;

		if (archiveDuration != 0) {
			for (int i = 0; i < durations.length; ++i) {
				if (archiveDuration <= durations[i]) {
					archiveDurationIndex = i;
					break;
				}
			}
			if (archiveDurationIndex == durations.length)
				archiveDurationIndex = durations.length - 1;
		}

		return archiveDurationIndex;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshing before observing makes the rows correct right away, not just after the next
		// network change.
		autoDownloadRefresh();
		NetworkReachability.addObserver(this, "autoDownloadRefresh");
	}

	@Override
	public void onPause() {
		super.onPause();

		// Removing the observer on pause pairs with its registration in onResume, so callbacks
		// never reach a paused fragment.
		NetworkReachability.removeObserver(this);
	}

	private void autoDownloadRefresh() {
		// Everything starts hidden, so each refresh rebuilds visibility from scratch rather than
		// leaving earlier states behind.
		_allowAutoDownloadsLabel.setVisibility(View.GONE);
		_allowAutoDownloadsWarningCopy.setVisibility(View.GONE);
		_allowAutoDownloadsCopy.setVisibility(View.GONE);
		_allowMobileDownloadsSwitch.setVisibility(View.GONE);
		_allowWifiDownloadsSwitch.setVisibility(View.GONE);

		String mobileDownloadsTitle = PPStringUtils.getLocalizedString("pugpig_title_mobiledownloads", "");
		String wifiDownloadsTitle = PPStringUtils.getLocalizedString("pugpig_title_wifidownloads", "");

		// The mobile switch needs a non-empty localized title and mobile data capability; the
		// Wi-Fi switch needs only its title.
		boolean mobileSwitch = (mobileDownloadsTitle != null && mobileDownloadsTitle.length() > 0 && PPNetworkUtils.hasMobileDataCapability());
		boolean wifiSwitch = (wifiDownloadsTitle != null && wifiDownloadsTitle.length() > 0);

		// The section shows only with push providers and at least one eligible switch. With
		// notifications off, only the warning is shown instead of the switches.
		if (KGPushProviderManager.sharedInstance().hasProviders() && (mobileSwitch || wifiSwitch)) {
			_allowAutoDownloadsLabel.setVisibility(View.VISIBLE);

			boolean pushEnabled = NotificationManagerCompat.from(Application.context()).areNotificationsEnabled();
			if (pushEnabled) {
				_allowAutoDownloadsCopy.setVisibility(View.VISIBLE);
				_allowMobileDownloadsSwitch.setVisibility(mobileSwitch ? View.VISIBLE : View.GONE);
				_allowWifiDownloadsSwitch.setVisibility(wifiSwitch ? View.VISIBLE : View.GONE);
			} else {
				_allowAutoDownloadsWarningCopy.setVisibility(View.VISIBLE);
			}
		}
	}
}
