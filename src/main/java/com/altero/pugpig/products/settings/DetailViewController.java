/*
 * Shows one settings entry full screen. FragmentHelper builds the fragment from the item_id extra,
 * the toolbar shows the Title extra, and the Id extra is exposed through id(). On tablets the
 * toolbar is hidden; otherwise its back icon closes the screen.
 */
package com.altero.pugpig.products.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.FragmentHelper;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.PPWindowUtils;

public class DetailViewController extends AppCompatViewController {
  private View _container;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    PPTheme.currentTheme().setOrientation(this, "Settings.LockOrientation");

    // When recreated from saved state the activity finishes itself rather than restoring the
    // detail. The fragment is added only on a fresh start, so no second copy is stacked.
    if (savedInstanceState != null) {
      finish();
    }

    setContentView(R.layout.settings_detail);

    _container = findViewById(R.id.container);

    if (savedInstanceState == null) {
      Fragment f = FragmentHelper.createFragment(getIntent().getStringExtra("item_id"));
      getSupportFragmentManager().beginTransaction().add(R.id.settings_detail_container, f).commit();
    }

    PPTheme theme = PPTheme.currentTheme();

    View v = findViewById(R.id.settings_detail_container);
    if (v != null) {
      v.setBackgroundColor(theme.settingsBackgroundColor());
      v.getRootView().setBackgroundColor(theme.settingsBackgroundColor());
    }

    _toolbar = (PPToolbar)findViewById(R.id.settings_toolbar);
    if (getIntent().getExtras().containsKey("Id"))
      id = getIntent().getExtras().getString("Id");

    if (getIntent().getExtras().containsKey("Title")) {
      _toolbar.setTitle(getIntent().getExtras().getString("Title"));
    }

    if (_toolbar != null) {
      if (theme.isTablet()) {
        _toolbar.setVisibility(View.GONE);
      } else {
        _toolbar.setDelegate(new PPToolbarDelegate() {
          public boolean handleIconClick(String iconName) {
            switch (iconName) {
              case "back":
                finish();
                return true;
            }

            return false;
          }
        });
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Re-fits the container to the system bars for the new orientation.
    PPWindowUtils.resizeContainerForSystemBars(_container, newConfig.orientation);
  }

  public String id()
  {
    return id;
  }

  public PPToolbar toolbar()
  {
    return _toolbar;
  }

  /**
   * Stays null unless the launching intent carries an Id extra.
   */
  private String id = null;
  private PPToolbar _toolbar = null;
}
