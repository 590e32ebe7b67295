/*
 * Base class for the settings fragments. onCreate reads an optional item_id argument. onCreateView
 * then runs the subclass's init, the shared FragmentHelper styling and postStyling, in that order.
 * dismissSettings gives subclasses a common way out, and onResume reports the screen to analytics.
 */
package com.altero.pugpig.products.settings.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;

public class BaseFragment extends Fragment
{
    String mItemId;

    public BaseFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needs an arguments Bundle, because containsKey is called on getArguments() directly.
        if (getArguments().containsKey("item_id"))
        {
            mItemId = getArguments().getString("item_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
      ViewGroup result = init(inflater, container);
      FragmentHelper.styleSettingsElements(result);
      postStyling(result);

      return result;
    }

  ViewGroup init(LayoutInflater inflater, ViewGroup container)
  {
    return null;
  }

  void postStyling(ViewGroup container) {}

  /**
   * Finishes the hosting activity with RESULT_OK when there is one; without an activity it falls
   * back to the AppDelegate's document picker.
   */
  void dismissSettings()
  {
    Activity activity = getActivity();
    if (activity != null)
    {
      activity.setResult(Activity.RESULT_OK);
      activity.finish();
    }
    else
    {
      AppDelegate appDelegate = (AppDelegate) Application.delegate();
      appDelegate.returnToDocumentPicker();
    }


  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Reports mItemId as the screen detail, which stays null when no item_id argument was given.
    KGAnalyticsManager.sharedInstance().setScreenDetail(getActivity(), mItemId);
  }
}
