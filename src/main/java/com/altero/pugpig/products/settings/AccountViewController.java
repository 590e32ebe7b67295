/*
 * Builds the Account screen's menu on top of the settings screen. For each authorisation held by
 * the shared purchases manager it adds either a custom fragment entry from a matching configured
 * account provider or a localized third-party entry. It then adds an in-app purchase entry when
 * subscriptions can be bought, then any unmatched custom providers, then the numbered account HTML
 * pages. The inherited init calls the overridden setup, which routes here.
 */
package com.altero.pugpig.products.settings;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.BaseFragment;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

public class AccountViewController extends SettingsViewController {

  public AccountViewController() {
  }

  @Override
  public void init() {
    super.init();
  }

  @Override
  void setup() {
    populateMenu(menuOptions);
  }

  /**
   * Clears the target first, so each call replaces the previous contents rather than appending.
   */
  public static void populateMenu(MenuOptions menuOptions) {
    PPPurchasesManager pm = PPPurchasesManager.sharedManager();

    menuOptions.clear();

    ArrayList<Dictionary> accountProviders = PPConfig.sharedConfig().accountProviders();
    // Works on a shallow copy so that removing matched providers below leaves the shared config's
    // list untouched.
    if (accountProviders != null)
      accountProviders = (ArrayList<Dictionary>)accountProviders.clone();

    for (int i = 0; i < pm.pugpigAuths.size(); ++i)
    {
      boolean hasCustomController = false;

      PPPugpigAuthorisation authorisation = pm.pugpigAuths.get(i);

      if (accountProviders != null)
      {
        for (Dictionary provider : accountProviders)
        {
          // Each provider claims at most one authorisation: once matched it is removed, and the
          // break is needed because the for-each loop would throw on its next step after a
          // removal.
          if ((hasCustomController = addCustomAuthorisation(menuOptions, provider, authorisation.name(), i, authorisation.hasLoggedIn())))
          {
            accountProviders.remove(provider);
            break;
          }
        }
      }

      if (hasCustomController)
        continue;

      String localizedText = null;

      // Title keys are one-based while the item id is zero-based. The first authorisation tries
      // ..._loggedinthirdparty_1 when logged in, then ..._thirdparty_1, then the generic title;
      // each step is used only when the previous result is empty.
      if (authorisation.hasLoggedIn())
      {
        // Logged-in specific title for this provider
        String locakey = PPStringUtils.machineFormat("pugpig_title_account_loggedinthirdparty_%d", i + 1);
        localizedText = PPStringUtils.getLocalizedString(locakey, "");
      }

      if (localizedText == null || localizedText.isEmpty())
      {
        String locakey = PPStringUtils.machineFormat("pugpig_title_account_thirdparty_%d", i + 1);
        localizedText = PPStringUtils.getLocalizedString(locakey, "");
      }

      if (localizedText == null || localizedText.length() == 0)
      {
        localizedText = PPStringUtils.getLocalizedString("pugpig_title_account_thirdparty", "Existing subscriptions");
      }

      menuOptions.add(PPStringUtils.machineFormat("account_existing_subscribers:%d", i), localizedText);
    }

    // In App Purchases
    if (pm.canBuySubscription())
    {
      String localized = PPStringUtils.getLocalizedString("pugpig_title_account_appstore", "In-app purchases");
      menuOptions.add("account_inapp_purchases", localized);
    }

    // Add in any remaining custom providers
    if (accountProviders != null)
    {
      // Leftover providers get indices after the authorisations, and the counter advances only on
      // a successful add. With two authorisations, the first added leftover gets 3. They are
      // matched against their own provider name, so only a resolvable Class decides whether they
      // are added.
      int i = pm.pugpigAuths.size() + 1;
      for (Dictionary provider : accountProviders)
      {
        i += addCustomAuthorisation(menuOptions, provider, (String) provider.objectForKey("Authorisation Provider"), i, false) ? 1 : 0;
      }
    }

    // Content pages
    for (int i = 1, success = 1; success != 0; ++i)
    {
      // Opening the asset only probes that it exists, and the loop stops at the first missing
      // number. With account_1.html and account_2.html present and account_3.html absent, two
      // pages are added.
      final String fileName = PPStringUtils.machineFormat("account_%d.html", i);

      try
      {
        Application.assets().open(fileName);

        String assetId = PPStringUtils.machineFormat("account_webcontent_%d", i);
        String locakey = PPStringUtils.machineFormat("pugpig_title_account_%d", i);
        menuOptions.add(assetId, PPStringUtils.getLocalizedString(locakey, locakey));
      }
      catch (java.io.IOException e)
      {
        success = 0;
      }
    }
  }

  /**
   * A provider matches when its Authorisation Provider and the given name are both null or equal.
   * It adds an entry only if Class resolves to a BaseFragment type, using an id such as
   * settings_custom_<Class>:1. Returns whether an entry was added.
   */
  private static boolean addCustomAuthorisation(MenuOptions menuOptions, Dictionary provider, String providerName, int authProviderIndex, boolean loggedIn)
  {
    // check for matching provider
    String authorisationProvider = (String) provider.objectForKey("Authorisation Provider");
    if (authorisationProvider == null && providerName == null || authorisationProvider != null && authorisationProvider.equals(providerName))
    {
      // Check for custom controller
      String accountsClassName = (String) provider.objectForKey("Class");

      if (accountsClassName != null)
      {
        accountsClassName = accountsClassName.trim();

        Class accountsClass = PPCustomClassHelper.classFromName(accountsClassName, "com.altero.pugpig.products.settings.fragments", BaseFragment.class);

        if (accountsClass != null)
        {
          String title = null;
          if (loggedIn)
            title = (String) provider.objectForKey("Logged In Title");

          // The Logged In Title is used only for a logged-in authorisation and only when
          // non-empty; otherwise Title applies.
          if (title == null || title.isEmpty())
            title = (String) provider.objectForKey("Title");

          menuOptions.add(PPStringUtils.machineFormat("settings_custom_%s:%s", accountsClassName, authProviderIndex), title);
          return true;
        }
      }
    }
    return false;
  }

  @Override
  String screenTitle() {
    return PPStringUtils.getLocalizedString("pugpig_title_account", "Account");
  }

  @Override
  public MenuOptions menuOptions() {
    return menuOptions;
  }

  @Override
  protected String screenName() {
    return "/" + StringUtils.getLocalizedString("pugpig_title_account", "Account");
  }

  @Override
  public void viewDidLoad() {
    super.viewDidLoad();
    NotificationCenter.addObserver(this, "authChangeNotification", "KGAuthChangeNotification", null);
  }

  @Override
  public void viewDidUnload() {
    super.viewDidUnload();
    NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
  }

  /**
   * Runs for the auth-change notification registered under this method's name in viewDidLoad; it
   * rebuilds the menu in place, then has the list fragment redraw.
   */
  private void authChangeNotification() {
    // Refresh list when auth changed
    setup();

    ListFragment f = (ListFragment) getSupportFragmentManager().findFragmentById(R.id.settings_list);
    f.dataChanged();
  }
}
