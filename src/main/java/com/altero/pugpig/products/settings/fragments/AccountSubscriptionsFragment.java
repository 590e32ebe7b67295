/*
 * Shows login controls for one pugpig authorisation, chosen by itemNumber, which is taken from the
 * trailing number of the item id. init inflates the layout and caches the views.
 * updateSubscriptionControls then sets visibility, input behaviour and texts from the
 * authorisation's token, its parameter names and network reachability, and it reruns when
 * reachability changes. Each edit rechecks whether login is enabled. A click either logs out or
 * sends the entered credentials, and showLoginResult then picks a message, records analytics and
 * may dismiss settings. Localized keys go through indexedKey so each item can have its own
 * numbered strings.
 */
package com.altero.pugpig.products.settings.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.auth.PugpigAuthorisation;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.MenuOptions;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;

import java.util.Locale;

/**
 * Acts as its own TextWatcher for both fields, so any edit reruns the enablement check in
 * afterTextChanged.
 */
public class AccountSubscriptionsFragment extends BaseFragment implements TextWatcher
{
  /**
   * Zero-based index into PPPurchasesManager.sharedManager().pugpigAuths; afterTextChanged and
   * updateSubscriptionControls return early when it is out of range, while loginIsReady,
   * handleLoginClick and showLoginResult index without checking.
   */
  protected int itemNumber = 0;

  protected EditText userID;
  protected EditText password;
  protected Button login;
  /**
   * Replaced in init by the themed text colour, read after styling, so afterTextChanged can
   * restore it when the button is enabled again.
   */
  protected int loginTextColor = Color.WHITE;
  protected TextView loginMessage;
  protected LinearLayout userIDRow;
  protected LinearLayout passwordRow;

  protected TextView title;
  protected TextView copy;
  protected TextView helpTitle;
  protected TextView helpCopy;

  /**
   * Set only when the reachability observer is registered, so onDestroy removes the observer just
   * in that case.
   */
  private boolean addedNetworkObserver = false;

  @Override
  protected ViewGroup init(LayoutInflater inflater, ViewGroup container)
  {
    if (mItemId != null)
    {
      // An id such as "subscriber:2" gives itemNumber 2; an id with no colon leaves it 0, and a
      // non-numeric last part makes parseInt throw.
      String[] parts = mItemId.split(":");
      if (parts.length > 1)
      {
        itemNumber = Integer.parseInt(parts[parts.length-1]);
      }

      if (Application.context() != null)
      {
        // The callback is named by string, so renaming updateSubscriptionControls must keep this
        // text in step; registration is skipped when there is no item id or no application
        // context.
        NetworkReachability.addObserver(this, "updateSubscriptionControls");
        addedNetworkObserver = true;
      }
    }

    // Inflate the layout for this fragment
    ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.account_existing_subscribers, container, false);



    userID = (EditText) rootView.findViewById(R.id.userID);
    userID.setHint(PPStringUtils.getLocalizedCharSequence(indexedKey("pugpig_textfieldprototype_userID"), "Username"));
    password = (EditText) rootView.findViewById(R.id.password);
    password.setHint(PPStringUtils.getLocalizedCharSequence(indexedKey("pugpig_textfieldprototype_password"), "Password"));

    userIDRow = (LinearLayout) rootView.findViewById(R.id.userIDRow);
    passwordRow = (LinearLayout) rootView.findViewById(R.id.passwordRow);

    login = (Button) rootView.findViewById(R.id.loginButton);
    PPTheme.currentTheme().styleButtonWithName(login, "Settings.LoginButton", PPTheme.currentTheme().colorForKey("PrimaryButton.BackgroundColor"));
    loginTextColor = login.getCurrentTextColor();
    loginMessage = (TextView) rootView.findViewById(R.id.loginMessage);

    // The views are kept through setHTML's return value so updateSubscriptionControls can rewrite
    // these texts when the login state changes.
    title = PPStringUtils.setHTML((TextView) rootView.findViewById(R.id.settings_title), indexedKey("pugpig_heading_subscriber"), "");
    copy = PPStringUtils.setHTML((TextView) rootView.findViewById(R.id.pugpig_copy_existingsubscriber), indexedKey("pugpig_copy_subscriber"), "");
    helpTitle = PPStringUtils.setHTML((TextView) rootView.findViewById(R.id.pugpig_heading_subscriberhelp), indexedKey("pugpig_heading_subscriberhelp"), "");
    helpCopy = PPStringUtils.setHTML((TextView) rootView.findViewById(R.id.pugpig_copy_subscriberhelp), indexedKey("pugpig_copy_subscriberhelp"), "");

    login.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        handleLoginClick();
      }
    });
    userID.addTextChangedListener(this);
    password.addTextChangedListener(this);

    // Runs last because it returns early while userIDRow is still null and it uses every cached
    // view.
    updateSubscriptionControls();

		return rootView;
	}

  /**
   * Runs after FragmentHelper's shared styling in BaseFragment.onCreateView, so this visibility is
   * set after that pass.
   */
  @Override
  void postStyling(ViewGroup container)
  {
    title.setVisibility(View.VISIBLE);
  }

  /**
   * Picks the most specific key whose localized string is non-empty: first key_(itemNumber+1),
   * then key_1 for later items, else the bare key. For "pugpig_copy_subscriber" with itemNumber 1
   * it tries pugpig_copy_subscriber_2, then pugpig_copy_subscriber_1, then returns
   * pugpig_copy_subscriber; with itemNumber 0 the first try is already _1, so the second check is
   * skipped.
   */
  private String indexedKey(String key)
  {
    String n = PPStringUtils.machineFormat("%s_%d", key, itemNumber+1);
    CharSequence message = PPStringUtils.getLocalizedCharSequence(n, "");
    if (message != null && message.length() > 0)
    {
      key = n;
    }
    else
    {
      if (itemNumber != 0)
      {
        n = PPStringUtils.machineFormat("%s_1", key);
        message = PPStringUtils.getLocalizedCharSequence(n, "");
        if (message != null && message.length() > 0)
        {
          key = n;
        }
      }
    }

    return key;
  }

  // ---------------------- TextWatcher  -----------------------
  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after)
  {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count)
  {

  }

  /**
   * Also called with null from updateSubscriptionControls, since the Editable is never read. It
   * does nothing before the view exists or when itemNumber has no authorisation. Otherwise it
   * recolours the button: no filter and the saved colour when enabled, a grey LIGHTEN filter and
   * light grey text when disabled.
   */
  @Override
  public void afterTextChanged(Editable s)
  {
    if (login == null) return;
    if (itemNumber >= PPPurchasesManager.sharedManager().pugpigAuths.size()) return;

    loginIsReady();
    if (login.isEnabled())
    {
      login.getBackground().setColorFilter(null);
      login.setTextColor(loginTextColor);
    }
    else
    {
      login.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.LIGHTEN);
      login.setTextColor(Color.LTGRAY);
    }
  }

  /**
   * A valid token always enables the button so the user can log out. Otherwise it needs non-empty
   * user ID text, checked even when there is no userIDParameter, and also non-empty password text
   * when a passwordParameter is set.
   */
  protected void loginIsReady()
  {
    PPPugpigAuthorisation pugpigAuthorisation = PPPurchasesManager.sharedManager().pugpigAuths.get(itemNumber);
    if (pugpigAuthorisation.hasValidToken())
    {
      login.setEnabled(true);
    }
    else
    {
      boolean login_enabled = userID != null && userID.getText().length() > 0;
      if (pugpigAuthorisation.passwordParameter != null)
      {
        login_enabled = login_enabled && password != null && password.getText().length() > 0;
      }
      login.setEnabled(login_enabled);
    }
  }

  /**
   * Branches on hasLoggedIn: a logged-in user is logged out, the controls are refreshed and the
   * logout is tracked. Otherwise the button is hidden behind an authorising message until the
   * completion handler calls showLoginResult, which brings the button back through
   * updateSubscriptionControls.
   */
  protected void handleLoginClick()
  {
    PPWindowUtils.hideKeyboard(getActivity());

    PPPugpigAuthorisation pugpigAuthorisation = PPPurchasesManager.sharedManager().pugpigAuths.get(itemNumber);
    if (pugpigAuthorisation.hasLoggedIn())
    {
      pugpigAuthorisation.logout();
      updateSubscriptionControls();

      KGAnalyticsManager.sharedInstance().trackLogout();
    }
    else
    {
      login.setVisibility(View.GONE);
      loginMessage.setVisibility(View.VISIBLE);
      PPStringUtils.setHTML(loginMessage, indexedKey("pugpig_button_subscriberauthorising"), "Authorising...");

      Dictionary credentials = loginCredentials(pugpigAuthorisation);
      pugpigAuthorisation.loginWithSubscriberData(credentials, new PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler() {
        @Override
        public void run(AuthError error)
        {
          showLoginResult(error);
        }
      });
    }
  }

  /**
   * Includes only the fields the authorisation names a parameter for, each field's text paired
   * with that name; with neither parameter the Dictionary is empty.
   */
  protected Dictionary loginCredentials(PPPugpigAuthorisation pugpigAuthorisation)
  {
    boolean usesUsername = pugpigAuthorisation.userIDParameter != null;
    boolean usesPassword = pugpigAuthorisation.passwordParameter != null;

    Dictionary credentials = new Dictionary();
    if (usesUsername)
    {
      credentials.setObject(userID.getText().toString(), pugpigAuthorisation.userIDParameter);
    }
    if (usesPassword)
    {
      credentials.setObject(password.getText().toString(), pugpigAuthorisation.passwordParameter);
    }

    return credentials;
  }

  /**
   * Message priority: a non-empty subscriptionMessage from the authorisation comes first, then a
   * localized text chosen by error code. No error, or an unlisted code, leaves msg null for the
   * fallback further down.
   */
  private void showLoginResult(AuthError error)
  {
    updateSubscriptionControls();

    PugpigAuthorisation pugpigAuth = PPPurchasesManager.sharedManager().pugpigAuths.get(itemNumber);
    CharSequence msg = null;
    PPStringUtils.getLocalizedString("pugpig_title_authorisation_failed", "Authorisation Failed");
    if (pugpigAuth.subscriptionMessage() != null && !pugpigAuth.subscriptionMessage().equals(""))
    {
      msg = pugpigAuth.subscriptionMessage();
    }
    else if (error == null)
    {
      msg = null;
    }
    else if (error.code() == -7)
    {
      msg = PPStringUtils.getLocalizedCharSequence("pugpig_autherror_signin", "There is problem with your credentials.");
    }
    else if (error.code() == -2)
    {
      msg = PPStringUtils.getLocalizedCharSequence("pugpig_autherror_networkfailure", "We were unable to connect to the network.");
    }
    else if (error.code() == -4)
    {
      msg = PPStringUtils.getLocalizedCharSequence("pugpig_autherror_subscriptionexpired", "Your subscription has expired.");
    }
    else if (error.code() == -9)
    {
      msg = PPStringUtils.getLocalizedCharSequence("pugpig_error_no_internet_connection", "No internet connection available. Please connect to a Wi-Fi or mobile data network.");
    }
    else if (error.code() == -1)
    {
      // For -1, the underlying exception's localized message, when there is one, is put into the
      // detailed template through userFormat and rendered as HTML; otherwise the generic
      // unknown-error text is used.
      if (error.originalError() != null)
        msg = error.originalError().getLocalizedMessage();

      if (msg != null)
      {
        msg = DeprecatedUtils.fromHtml(PPStringUtils.userFormat(PPStringUtils.getLocalizedString("pugpig_autherror_unknown_detailed", "There was a problem with the authorisation service: %s"), msg));
      }
      else
      {
        msg = PPStringUtils.getLocalizedCharSequence("pugpig_autherror_unknown", "There was a problem with the authorisation service.");
      }
    }

    // Analytics counts success by hasLoggedIn rather than by the error; a failure that comes with
    // no AuthError is reported as code -1.
    if (pugpigAuth.hasLoggedIn())
      KGAnalyticsManager.sharedInstance().trackLogin();
    else
    {
      AuthError e;
      if (error == null)
        e = new AuthError(-1);
      else
        e = error;
      KGAnalyticsManager.sharedInstance().trackLoginFailedWithError(e);
    }

    // Missing or empty text falls back to the active or inactive subscription copy, so msg is
    // non-null from here on.
    if (msg == null || msg.toString().isEmpty())
    {
      if (pugpigAuth.hasPurchasedSubscription())
      {
        msg = PPStringUtils.getLocalizedString("pugpig_copy_loggedinsubscriber", "Your subscription is active.");
      }
      else
      {
        msg = PPStringUtils.getLocalizedString("pugpig_copy_expiredsubscriber", "Your subscription is inactive.");
      }
    }

    loginMessage.setVisibility(View.VISIBLE);
    PPStringUtils.setHTML(loginMessage, msg.toString());
    // With a purchased subscription, settings close through the string-named dismissSettings after
    // 1 second so the message can be read, or at once if the message is empty.
    if (pugpigAuth.hasPurchasedSubscription())
      Dispatch.performSelectorAfterDelay(this, "dismissSettings", null, msg.length() == 0 ? 0.0 : 1.0);
  }

  /**
   * Fields show only when the network is reachable, there is no valid token and the authorisation
   * names the matching parameter. The message text depends on hasLoggedIn, while the button text
   * and headings depend on hasValidToken. Without a token and while offline, the no-connection
   * text replaces the button.
   */
  protected void updateSubscriptionControls()
  {
    if (itemNumber >= PPPurchasesManager.sharedManager().pugpigAuths.size()) return;
    if (userIDRow == null) return;

    PPPugpigAuthorisation pugpigAuthorisation = PPPurchasesManager.sharedManager().pugpigAuths.get(itemNumber);
    boolean isLoggedIn = pugpigAuthorisation.hasValidToken();
    boolean showUser = NetworkReachability.isNetworkReachable() && !isLoggedIn && pugpigAuthorisation.userIDParameter != null;
    boolean showPassword = NetworkReachability.isNetworkReachable() && !isLoggedIn && pugpigAuthorisation.passwordParameter != null;

    // parameterFormatting holds the user and password behaviour letters separated by a colon:
    // "E:P" gives E for the user field and P for the password, and ":A" leaves the user field as
    // is and gives A for the password. Without it, the password keeps the P default.
    String userBehaviour = null;
    String passwordBehaviour = "P";

    if (pugpigAuthorisation.parameterFormatting != null)
    {
      String[] parts = pugpigAuthorisation.parameterFormatting.split(":");
      if (parts.length > 0 && parts[0].length() > 0) userBehaviour = parts[0];
      if (parts.length > 1 && parts[1].length() > 0) passwordBehaviour = parts[1];
    }

    setBehaviourForEditText(userID, userBehaviour);
    setBehaviourForEditText(password, passwordBehaviour);

    userIDRow.setVisibility(showUser?View.VISIBLE:View.GONE);
    passwordRow.setVisibility(showPassword?View.VISIBLE:View.GONE);

    login.setVisibility(View.VISIBLE);

    if (pugpigAuthorisation.hasLoggedIn())
    {
      loginMessage.setVisibility(View.VISIBLE);
      if (pugpigAuthorisation.subscriptionMessage() != null && !pugpigAuthorisation.subscriptionMessage().isEmpty())
      {
        loginMessage.setText(pugpigAuthorisation.subscriptionMessage());
      }
      else if (pugpigAuthorisation.hasPurchasedSubscription())
      {
        loginMessage.setText(PPStringUtils.getLocalizedCharSequence(indexedKey("pugpig_copy_loggedinsubscriber"), "Your subscription is active."));
      }
      else
      {
        loginMessage.setText(PPStringUtils.getLocalizedCharSequence(indexedKey("pugpig_copy_expiredsubscriber"), "Your subscription is inactive."));
      }
    }
    else
    {
      loginMessage.setVisibility(View.GONE);
      loginMessage.setText("");
    }

    if (isLoggedIn)
    {
      login.setText(PPStringUtils.getLocalizedCharSequence(indexedKey("pugpig_button_subscriberlogout"), "Log out"));

      // Each logged-in heading uses the text of the dodgyNamingFix key as its fallback when the
      // loggedin key has no string.
      PPStringUtils.setHTML(title, indexedKey("pugpig_heading_loggedinsubscriber"), PPStringUtils.getLocalizedCharSequence(dodgyNamingFix("pugpig_heading_", "subscriber"), "").toString());
      PPStringUtils.setHTML(helpTitle, indexedKey("pugpig_heading_loggedinsubscriberhelp"), PPStringUtils.getLocalizedCharSequence(dodgyNamingFix("pugpig_heading_", "subscriberhelp"), "").toString());
      PPStringUtils.setHTML(helpCopy, indexedKey("pugpig_copy_loggedinsubscriberhelp"), PPStringUtils.getLocalizedCharSequence(dodgyNamingFix("pugpig_copy_", "subscriberhelp"), "").toString());
    }
    else
    {
      PPStringUtils.setHTML(title, indexedKey("pugpig_heading_subscriber"), "");
      PPStringUtils.setHTML(copy, indexedKey("pugpig_copy_subscriber"), "");
      PPStringUtils.setHTML(helpTitle, indexedKey("pugpig_heading_subscriberhelp"), "");
      PPStringUtils.setHTML(helpCopy, indexedKey("pugpig_copy_subscriberhelp"), "");

      // The no-connection key is used as is, not passed through indexedKey.
      if (!NetworkReachability.isNetworkReachable())
      {
        login.setVisibility(View.GONE);
        loginMessage.setVisibility(View.VISIBLE);
        PPStringUtils.setHTML(loginMessage, "pugpig_error_no_internet_connection", "No internet connection available. Please connect to a Wi-Fi or mobile data network.");
      }
      else
        login.setText(PPStringUtils.getLocalizedCharSequence(indexedKey("pugpig_button_subscriberlogin"), "Login"));
    }

    if (isLoggedIn)
      copy.setVisibility(View.GONE);
    // Makes the login button update colours
    afterTextChanged(null);

    // Inside a DetailViewController that has an id, the toolbar title comes from that id's entry
    // in a menu freshly built by AccountViewController.populateMenu.
    if ((getActivity() instanceof DetailViewController))
    {
      DetailViewController detailViewController = (DetailViewController)getActivity();
      if (detailViewController.id() != null)
      {
        MenuOptions menuOptions = new MenuOptions();
        AccountViewController.populateMenu(menuOptions);

        detailViewController.toolbar().setTitle(menuOptions.get(detailViewController.id()).content);
      }
    }
  }

  /**
   * Resolves prefix + "existing" + suffix through indexedKey, so "pugpig_heading_" and
   * "subscriber" give pugpig_heading_existingsubscriber or a numbered form of it.
   */
  private String dodgyNamingFix(String keyPrefix, String keySuffix)
  {
    String s = indexedKey(keyPrefix + "existing" + keySuffix);
    if (s == null || s.isEmpty())
      s = indexedKey(keyPrefix + keySuffix);
    return s;
  }

  /**
   * Maps behaviour letters, in any case, onto the field's input type: P masks as a password, A
   * turns suggestions back on and removes any mask even alongside P, C capitalises every
   * character, and E adds the email-address variation. Each call starts from plain text without
   * suggestions, so "PA" gives visible text with suggestions; a null behaviour or field leaves the
   * field unchanged.
   */
  private void setBehaviourForEditText(EditText textField, String behaviour)
  {
    if (behaviour == null || textField == null) return;

    int textFlags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    TransformationMethod transformationMethod = null;

    String s = behaviour.toUpperCase(Locale.getDefault());

    if (s.contains("P")) transformationMethod = PasswordTransformationMethod.getInstance();
    if (s.contains("A"))
    {
      textFlags &= ~InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
      transformationMethod = null;
    }
    if (s.contains("C")) textFlags |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
    if (s.contains("E")) textFlags |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;

    textField.setInputType(textFlags);
    textField.setTransformationMethod(transformationMethod);
  }

  @Override
  public void onStop()
  {
    // Hides the keyboard as the fragment stops so it does not stay open after the login form
    // leaves the screen.
    PPWindowUtils.hideKeyboard(getActivity());

    super.onStop();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // Removes the observer only if init added it, and clears the flag so a second call does
    // nothing.
    if (Application.context() != null && addedNetworkObserver)
    {
      NetworkReachability.removeObserver(this);
      addedNetworkObserver = false;
    }
  }
}
