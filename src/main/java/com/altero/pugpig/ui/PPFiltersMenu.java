/*
 * Shows a themed list of document filters, lets the user pick one, and reports the pick to
 * registered listeners. Filters come in through addFilter, and the adapter drops any filter whose
 * display name is already listed. The adapter styles each row with the theme's filter font and
 * colours, and it highlights the row at the stored selected position. A row tap or
 * setCurrentFilterIndex goes through setSelectedItem. That method clamps the index, checks the row
 * and closes the activity's drawer if one is found. Only when the index has changed does it store
 * the index and send control event 2. documentsForFilterIndex applies a chosen filter to the
 * available documents.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.net.PPDocumentManagerFilters;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPColorUtils;

import java.util.ArrayList;

public class PPFiltersMenu extends ListView implements PPDocumentPickerFilterManager {
	/**
	 * Index of the chosen filter. It starts at 0, so the first row is styled as selected before
	 * any tap, and reset leaves it unchanged.
	 */
	private int _selectedPosition;
	private FiltersAdapter _filters;
	/**
	 * Set only when the view is created with an Activity context. While it is null,
	 * setSelectedItem skips the drawer-closing step.
	 */
	private Activity activity;
	/**
	 * Holds the target and action registrations that the control-event methods below forward to.
	 */
	private final Control.EventManager em = new Control.EventManager(this);

	public PPFiltersMenu(Context context) {
		super(context);
		initControl(context);
	}
	
	public PPFiltersMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		initControl(context);
	}
	
	public PPFiltersMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initControl(context);
	}
	
	private void initControl(Context context) {
		// In a layout-editor preview the application is initialised for this view before any theme
		// colour is read below.
		if (isInEditMode()) {
			Application.initialiseInEditModeForView(this);
		}
		
		_filters = new FiltersAdapter(context, R.layout.filter_item);
		setAdapter(_filters);
		setOnItemClickListener(new DrawerItemClickListener());
		
		if (context instanceof Activity) {
			activity = (Activity)context;
		}
		
		// The same theme colour fills both the list background and the dividers, so the dividers
		// blend into the background.
		int bgColor = PPTheme.currentTheme().colorForKey("Picker.Filters.BackgroundColor");
		PPTheme.setMaterialBackgroundColor(this, bgColor);
		setDivider(new ColorDrawable(bgColor));
	}
		
	/**
	 * Empties the list but keeps the stored selected index, so currentFilter returns null until
	 * filters are added again.
	 */
	public void reset() {
		_filters.clear();
	}
	public void addFilter(PPDocumentFilter filter) {		
		_filters.add(filter);		
	}

	/**
	 * Applies the theme font, then chooses selection or normal colours by comparing position with
	 * _selectedPosition. Each text colour key is read with a contrast colour derived from its
	 * background as the second argument. A null view is returned unchanged.
	 */
	private View styleItem(int position, View view) {
		if (view != null) {
			PPTheme theme = PPTheme.currentTheme();
			TextView textView = (TextView)view;
			Font font = theme.fontForKey("Picker.Filters.Font");
			textView.setTypeface(font.typeface);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
			if (position == _selectedPosition) {
				int bgColor = theme.colorForKey("Picker.Filters.SelectionBackgroundColor");
				PPTheme.setMaterialBackgroundColor(textView, bgColor);
				textView.setTextColor(theme.colorForKey("Picker.Filters.SelectionTextColor", PPColorUtils.textColorForBackgroundColor(bgColor)));
			}
			else {
				int bgColor = theme.colorForKey("Picker.Filters.BackgroundColor");
				PPTheme.setMaterialBackgroundColor(textView, bgColor);
				textView.setTextColor(theme.colorForKey("Picker.Filters.TextColor", PPColorUtils.textColorForBackgroundColor(bgColor)));				
			}
			view = textView;
		}
		return view;
	}
	
	/* Selects the filter at the given position and notifies listeners if it changed */
	private void setSelectedItem(int position) {
		// An index past the end is clamped to the last row, so 7 with 5 filters becomes 4. With no
		// filters it becomes -1, and nothing happens.
		if (position >= _filters.getCount()) {
			position = _filters.getCount()-1;
		}
		if (position >= 0) {
			setItemChecked(position, true);

			// Close drawer
			if (activity != null) {
				DrawerLayout drawerLayout = (DrawerLayout)activity.findViewById(R.id.drawer_layout);
				if (drawerLayout != null) {
					drawerLayout.closeDrawer(Gravity.START);
				}
			}

			// Listeners hear only real changes. Re-selecting the current row still closes the
			// drawer but sends no event.
			if (position != _selectedPosition) {
				_selectedPosition = position;
				sendActionsForControlEvents(2);
			}
		}
	}
	
	public int currentFilterIndex() {
		return _selectedPosition;
	}
	
	/**
	 * Returns null when the stored index lies outside the current list, for example after reset.
	 */
	public PPDocumentFilter currentFilter() {
		int i = currentFilterIndex();
		if (i >= 0 && i < _filters.getCount()) {
			return _filters.getItem(i);
		}
		return null;
	}
	
	public void setCurrentFilterIndex(int idx) {
		setSelectedItem(idx);
	}
	
	/**
	 * Runs the filter over all available documents. An out-of-range index yields an empty list
	 * rather than null.
	 */
	public ArrayList documentsForFilterIndex(int idx) {
		if (idx >= 0 && idx < _filters.getCount()) {						
			return _filters.getItem(idx).applyToDocuments(PPDocumentManagerFilters.availableDocuments());
		}
		return new ArrayList();
	}
	
	// Event manager support
	@Override
	public void addActionForControlEvents(Object target, String action,
			int controlEvents) {
		em.addActionForControlEvents(target, action, controlEvents);
	}

	@Override
	public void removeActionForControlEvents(Object target, String action,
			int controlEvents) {
		em.removeActionForControlEvents(target, action, controlEvents);
	}

	@Override
	public void sendActionsForControlEvents(int controlEvents) {
		// Uses this menu as the sender. sendActionsForControlEvent lets a caller pass a different
		// sender.
		em.sendActionsForControlEvents(controlEvents, this);
	}
		
	public void sendActionsForControlEvent(int controlEvents, Object sender) {
		em.sendActionsForControlEvents(controlEvents, sender);
	}
	
	/**
	 * Adapter whose add skips duplicate display names and whose rows are restyled on every getView
	 * call.
	 */
	private class FiltersAdapter extends ArrayAdapter<PPDocumentFilter> {
		
		public FiltersAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public void add(PPDocumentFilter filter) {
			// Reads the outer _filters field, which is this same adapter once initControl has
			// assigned it. Because a later filter with an equal displayName is dropped, the first
			// one added wins.
			int items = _filters.getCount();
			for (int i=0; i<items; i++) {
				PPDocumentFilter f = _filters.getItem(i);
				if (f.displayName().equals(filter.displayName())) {
					return;
				}
			}

			super.add(filter);
		}
		
		@Override
		public View getView (int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so both branches of styleItem set background and text colour. A
			// reused row therefore never keeps the highlight of its old position.
			View view = super.getView(position, convertView, parent);
			return styleItem(position, view);		
		}
		
	}
	
	/* The click listener for ListView in the navigation drawer */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		
		@Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
			// A tap takes the same path as setCurrentFilterIndex, including the clamping and the
			// drawer closing.
			setSelectedItem(position);
		}
	}
	
}
