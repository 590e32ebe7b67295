/*
 * Runs the settings screen. It builds a menu of entries: general, custom fragment providers from
 * config, numbered settings HTML pages, and privacy when analytics are configured. On tablets a
 * selected entry opens inside this activity; on phones it opens in a DetailViewController. init
 * creates the menu before calling setup, which subclasses override to build a different menu.
 * After the layout loads, setIntent picks a first entry from the intent's title or index extras. A
 * detail screen returning RESULT_OK closes this screen too.
 */
package com.altero.pugpig.products.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.BaseFragment;
import com.altero.pugpig.products.settings.fragments.FragmentHelper;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

public class SettingsViewController extends AppCompatViewController implements Callbacks, AppCompatViewController.OnBackPressedHandler
{
  public static final String MENU_OPTION_INDEX = "MENU_OPTION_INDEX";
  public static final String MENU_OPTION_TITLE = "MENU_OPTION_TITLE";

  public SettingsViewController()
  {
  }

  @Override
  public void init()
  {
    super.init();
    // The menu must exist before setup runs, since setup, possibly a subclass override, fills it
    // in place.
    menuOptions = new MenuOptions();
    setup();
    PPTheme.currentTheme().setOrientation(this, "Settings.LockOrientation");
    setOnBackPressedHandler(this);
  }

  void setup()
  {
    menuOptions.clear();
    menuOptions.add("settings_general", PPStringUtils.getLocalizedString("pugpig_title_settings_general", ""));

    ArrayList<Dictionary> settingsProviders = PPConfig.sharedConfig().settingsProviders();

    if (settingsProviders != null)
    {
      for (Dictionary d : settingsProviders)
      {
        String settingsClassName = (String) d.objectForKey("Class");

        if (settingsClassName != null)
        {
          settingsClassName = settingsClassName.trim();

          // An entry is added only when the configured class resolves to a BaseFragment type. Its
          // id, settings_custom_<Class>, uses the trimmed name and is what FragmentHelper receives
          // on selection.
          Class settingsClass = PPCustomClassHelper.classFromName(settingsClassName, "com.altero.pugpig.products.settings.fragments", BaseFragment.class);

          if (settingsClass != null)
          {
            String title = (String) d.objectForKey("Title");

            menuOptions.add(PPStringUtils.machineFormat("settings_custom_%s", settingsClassName), title);
          }
        }
      }
    }

    for (int i = 1, success = 1; success != 0; ++i)
    {
      final String fileName = PPStringUtils.machineFormat("settings_%d.html", i);

      try
      {
        // Probing stops at the first missing number. With settings_1.html and settings_2.html
        // present and settings_3.html missing, exactly two pages are added.
        Application.assets().open(fileName);

        String assetId = PPStringUtils.machineFormat("settings_webcontent_%d", i);
        String locakey = PPStringUtils.machineFormat("pugpig_title_settings_%d", i);
        menuOptions.add(assetId, PPStringUtils.getLocalizedString(locakey, locakey));
      }
      catch (java.io.IOException e)
      {
        success = 0;
      }
    }

    // privacy
    boolean hasAnalytics = PPConfig.sharedConfig().analyticsDictionary() != null && PPConfig.sharedConfig().analyticsDictionary().allKeys().size() > 0;

    // Don't show privacy if no analytics dictionary present
    if (hasAnalytics)
    {
      // Privacy appears only when the analytics dictionary exists and has at least one key, and it
      // comes after every other entry.
      menuOptions.add("settings_privacy", PPStringUtils.getLocalizedString("pugpig_title_settings_privacy", ""));

    }
  }

  @Override
  public void viewDidLoad()
  {
    super.viewDidLoad();

    // An empty menu brings up the splash screen; the layout is still set up afterwards.
    if (menuOptions.list().size() == 0)
    {
      ((AppDelegate)Application.delegate()).showSplashScreen();
    }

    setContentView(R.layout.settings);

    _container = findViewById(R.id.container);
    mTwoPane = PPTheme.currentTheme().isTablet();

    // Two-pane mode follows the theme's tablet flag. On phones the detail pane is hidden and the
    // list is widened to full width.
    if (mTwoPane) {
      ListFragment f = (ListFragment) getSupportFragmentManager().findFragmentById(R.id.settings_list);
      f.setActivateOnItemClick(true);
    } else {
      findViewById(R.id.settings_detail_container).setVisibility(View.GONE);

      ViewGroup container = (ViewGroup)findViewById(R.id.settings_list_container);
      ViewGroup.LayoutParams lp = container.getLayoutParams();
      lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
      container.setLayoutParams(lp);
    }

    PPTheme theme = PPTheme.currentTheme();

    if (_container != null)
    {
      _container.setBackgroundColor(theme.settingsBackgroundColor());
      _container.getRootView().setBackgroundColor(theme.settingsBackgroundColor());
    }

    PPToolbar toolbar = (PPToolbar)findViewById(R.id.settings_toolbar);
    toolbar.setTitle(screenTitle());
    toolbar.setDelegate(new PPToolbarDelegate() {
      public boolean handleIconClick(String iconName) {
        switch (iconName) {
          case "back":
            finish();
            return true;
        }

        return false;
      }
    });

    // Re-applies the launch intent so its selection extras take effect once the views and mTwoPane
    // exist.
    setIntent(getIntent());
  }

  @Override
  public void setIntent(Intent newIntent)
  {
    super.setIntent(newIntent);

    // Check to see if we need to show a title programatically

    int menuOptionIndex = newIntent.getIntExtra(SettingsViewController.MENU_OPTION_INDEX, -1);
    String menuOptionTitle = newIntent.getStringExtra(SettingsViewController.MENU_OPTION_TITLE);

    boolean hasSelected = false;

    // A title extra takes precedence over the index: the first entry whose text matches, ignoring
    // case, is selected.
    if (menuOptionTitle != null && menuOptionTitle.isEmpty() == false)
    {
      for (MenuOptions.Item item : menuOptions.list())
      {
        if (menuOptionTitle.equalsIgnoreCase(item.content))
        {
          onItemSelected(item.id);
          hasSelected = true;
          break;
        }
      }
    }

    if (hasSelected == false)
    {
      // Falls back to the first entry when the index is past the end, when a tablet got no index
      // and the list is non-empty, or when there is only one entry. For example, index 5 with
      // three entries selects entry 0, while a phone with no index and several entries selects
      // nothing.
      if (menuOptionIndex >= menuOptions.list().size() || (PPTheme.currentTheme().isTablet() && menuOptionIndex == -1 && menuOptions.list().size() > 0) || menuOptions.list().size() == 1)
        menuOptionIndex = 0;

      if (menuOptionIndex >= 0 && menuOptionIndex < menuOptions.list().size())
      {
        MenuOptions.Item selected = menuOptions.get(menuOptionIndex);
        if (selected != null)
          onItemSelected(selected.id);
      }
    }
  }

  String screenTitle()
  {
    return PPStringUtils.getLocalizedString("pugpig_title_settings", "Settings");
  }

  /**
   * Callback method from {@link Callbacks}
   * indicating that the item with the given ID was selected.
   */
  @Override
  public void onItemSelected(String id) {
    // On tablets the new fragment replaces the one in the detail pane, and the list marks the id
    // as activated.
    if (mTwoPane) {
      // In two-pane mode, show the detail view in this activity.
      Fragment f = FragmentHelper.createFragment(id);
      getSupportFragmentManager().beginTransaction().replace(R.id.settings_detail_container, f).commit();
      ListFragment l = (ListFragment)getSupportFragmentManager().findFragmentById(R.id.settings_list);
      l.setActivatedItemId(id);
    } else {
      startDetailActivity(id);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  private void startDetailActivity(String id) {
    Intent detailIntent = new Intent(this, DetailViewController.class);
    detailIntent.putExtra("item_id", id);

    String parent;

    // Ids containing settings are checked first, so the settings_custom_ ids built by the account
    // screen also get the Settings path.
    if (id.contains("settings"))
      parent = "/" + StringUtils.getLocalizedString("pugpig_title_settings", "Settings");
    else if (id.contains("account"))
      parent = "/" + StringUtils.getLocalizedString("pugpig_title_account", "Account");
    else
      parent = "/Unknown";

    detailIntent.putExtra("parent_activity", parent);

    detailIntent.putExtra("Id", id);
    // The title comes from the menu entry with this id, so the id must be one the current menu
    // holds.
    detailIntent.putExtra("Title", menuOptions().get(id).content);
    startActivityForResult(detailIntent, 0);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A detail screen that returns RESULT_OK for request 0 closes this screen as well.
    if ((requestCode == 0) && (resultCode == RESULT_OK)) {
      finish();
    }
  }

  public MenuOptions menuOptions()
  {
    return menuOptions;
  }

  public boolean isTwoPaneMode()
  {
    return mTwoPane;
  }

  MenuOptions menuOptions;
  boolean mTwoPane;
  private View _container;

  @Override
  public boolean hasHandledBackPress() {
    finish();
    return true;
  }

  @Override
  public void willRotateToInterfaceOrientation(int toOrientation) {
    super.willRotateToInterfaceOrientation(toOrientation);
    PPWindowUtils.resizeContainerForSystemBars(_container, toOrientation);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    ((AppDelegate)Application.delegate()).showSplashScreen();
  }

  protected String screenName() {
    return "/" + StringUtils.getLocalizedString("pugpig_title_settings", "Settings");
  }
}
