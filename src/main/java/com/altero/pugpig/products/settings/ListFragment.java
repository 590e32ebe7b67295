package com.altero.pugpig.products.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.ui.PPTheme;

import java.util.List;

/**
 * The settings menu (R.id.settings_list): lists the hosting screen's MenuOptions and reports taps
 * to it through {@link Callbacks}. In two-pane mode the picked item stays highlighted.
 */
public class ListFragment extends android.support.v4.app.ListFragment
{
  private Callbacks mCallbacks;
  private ArrayAdapter<MenuOptions.Item> mAdapter;
  /**
   * True in two-pane mode, where the list is single-choice and the chosen row stays highlighted.
   */
  private boolean mActivateOnItemClick = false;
  /**
   * Row of the highlighted item, or INVALID_POSITION when there is none.
   */
  private int mActivatedPosition = ListView.INVALID_POSITION;

  public ListFragment()
  {
  }

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);

    // The hosting screen must implement Callbacks.
    mCallbacks = (Callbacks) context;
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    // Cleared so that a click after detach reaches no screen.
    mCallbacks = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    getListView().setBackgroundColor(PPTheme.currentTheme().settingsBackgroundColor());
    // The choice mode can only be set once the list view exists; earlier calls to
    // setActivateOnItemClick just record the flag.
    applyChoiceMode();
  }

  /**
   * The adapter is made here rather than in onCreate, because the hosting screen builds its menu
   * in init, which runs after a restored fragment is created.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    mAdapter = new ArrayAdapter<MenuOptions.Item>(getActivity(), android.R.layout.simple_list_item_activated_1,
        android.R.id.text1, mCallbacks.menuOptions().list())
    {
      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
        // Every row is restyled, since a recycled row keeps the colours of the one it showed.
        TextView textView = (TextView) super.getView(position, convertView, parent);
        // The highlighted row passes its own view as the second argument, and all other rows pass
        // null.
        PPTheme.currentTheme().styleSettingsMenuItems(textView, position == mActivatedPosition ? textView : null,
            mActivateOnItemClick, "Settings.Menu");
        return textView;
      }
    };
    setListAdapter(mAdapter);
  }

  @Override
  public void onListItemClick(ListView listView, View view, int position, long id)
  {
    super.onListItemClick(listView, view, position, id);

    if (mCallbacks != null)
      mCallbacks.onItemSelected(mAdapter.getItem(position).id);
  }

  /**
   * Turns on single-choice mode, in which the tapped item stays highlighted (two-pane mode).
   */
  public void setActivateOnItemClick(boolean activateOnItemClick)
  {
    mActivateOnItemClick = activateOnItemClick;
    // Before the view exists only the flag is kept, and onViewCreated applies it.
    if (getView() != null)
      applyChoiceMode();
  }

  /**
   * Highlights the item with the given MenuOptions id; an unknown id clears the highlight.
   */
  public void setActivatedItemId(String id)
  {
    int position = ListView.INVALID_POSITION;
    List<MenuOptions.Item> items = mCallbacks.menuOptions().list();
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).id.equals(id)) {
        position = i;
        break;
      }
    }

    // An unknown id unchecks the previous row. A known id checks its row, which in single-choice
    // mode unchecks any other.
    if (position == ListView.INVALID_POSITION) {
      if (mActivatedPosition != ListView.INVALID_POSITION)
        getListView().setItemChecked(mActivatedPosition, false);
    } else {
      getListView().setItemChecked(position, true);
    }
    mActivatedPosition = position;

    // Redraws the rows so that getView restyles both the old and the new highlighted row.
    if (mAdapter != null)
      mAdapter.notifyDataSetChanged();
  }

  /**
   * The hosting screen's menu was rebuilt in place.
   */
  public void dataChanged()
  {
    // The adapter exists only after onActivityCreated, hence the check.
    if (mAdapter != null)
      mAdapter.notifyDataSetChanged();
  }

  private void applyChoiceMode()
  {
    getListView().setChoiceMode(mActivateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
  }
}
