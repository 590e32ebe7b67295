/*
 * Lays out a horizontal row of image buttons, one per drawable resource ID, and tracks which one
 * is selected. setItems removes any old buttons, creates one button per ID sized to its decoded
 * bitmap, then tints and positions them. A tap maps the button back to its index and goes through
 * setSelectedItem, which tints the new selection, makes it unclickable and fires control event 2
 * through the shared event manager. The colour setters only retint the existing buttons.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class PPSegmentedControl extends RelativeLayout implements Control
{
	public PPSegmentedControl(Context context)
	{
		super(context);
	}
	
	public PPSegmentedControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public PPSegmentedControl(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	
	public void setItems(ArrayList items)
	{
		// The lists are compared by reference, so passing the same list again does not rebuild the
		// buttons.
		if (items != _items)
		{
			if (_buttons != null)
			{
				for (int i = 0; i < _buttons.size(); i++)
				{
					// Each old button is detached from its parent before the button list is
					// dropped.
					Button button = (Button) _buttons.get(i);
					((ViewGroup) button.getParent()).removeView(button);
				}
				setButtons(null);
			}
			
			_items = items;
			
			if (_items != null)
			{
				setButtons(new ArrayList());
				for (int i = 0; i < _items.size(); i++)
				{
					Button button = new Button(getContext());
					// Each item must be an Integer drawable resource ID. It becomes the button
					// background and, once decoded, gives the button's initial width and height.
					int resourceID = (Integer) _items.get(i);
					button.setBackgroundResource(resourceID);
					Bitmap bm = BitmapFactory.decodeResource(getResources(), resourceID);
					button.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v)
						{
							PPSegmentedControl.this.buttonSelected(v);
						}
					});
					_buttons.add(button);
					ViewUtils.addSubview(this, button, new Rect(0, 0, bm.getWidth(), bm.getHeight()));
				}
			}
			
			// With a null items list there are no buttons, so tinting and layout are skipped.
			if (_buttons != null)
			{
				updateButtonImages();
				layoutItems();
			}
		}
	}
	

	public void setSelectedItem(int selectedItem)
	{
		// selectedItem() reads 0 while nothing has been set, so selecting 0 on a fresh control
		// changes nothing and fires no event.
		if (selectedItem != selectedItem())
		{
			// The old selection becomes clickable again and the new one is made unclickable, so
			// tapping the selected button cannot fire again. Indices outside the button list, such
			// as -1, skip this step.
			if (selectedItem() >= 0 && selectedItem() < _buttons.size())
				((Button) _buttons.get(selectedItem())).setClickable(true);
			_selectedItem = selectedItem;
			if (selectedItem() >= 0 && selectedItem() < _buttons.size())
				((Button) _buttons.get(selectedItem())).setClickable(false);
			updateButtonImages();
			sendActionsForControlEvents(2);
		}
	}

	public void setNormalColor(int normalColor)
	{
		if (normalColor != normalColor()) {
			_normalColor = normalColor;
			updateButtonImages();
		}
	}

	public void setHighlightedColor(int highlightedColor)
	{
		if (highlightedColor != highlightedColor()) {
			_highlightedColor = highlightedColor;
			updateButtonImages();
		}
	}

	public void setSelectedColor(int selectedColor)
	{
		if (selectedColor != selectedColor()) {
			_selectedColor = selectedColor;
			updateButtonImages();
		}
	}

	private void layoutItems()
	{
		// Places the buttons left to right with spacerWidth between them, keeping each button's
		// own size and top. For example, widths 40 and 50 with spacerWidth 8 put the buttons at x
		// 0 and x 48.
		float x = 0;
		float height = 0;
		for (int i = 0; i < _buttons.size(); i++) {
			Button button = (Button) _buttons.get(i);
			Rect frame = new Rect(button.getLeft(), button.getTop(), button.getWidth(), button.getHeight());
			frame.origin.x = x;
			ViewUtils.setViewFrame(button, frame);
			x += frame.size.width + spacerWidth;
			if (frame.size.height > height)
				height = frame.size.height;
		}
	}


	private void buttonSelected(Object sender) {
		// The sender is the clicked Button, so its position in the button list is the selected
		// index.
		int selectedItem = _buttons.indexOf(sender);
		this.setSelectedItem(selectedItem);
	}

	private void updateButtonImages()
	{
		for (int i = 0; i < items().size(); i++) {
			Button button = (Button) _buttons.get(i);
			// Each background is retinted with SRC_ATOP, which replaces the drawable's colour but
			// keeps its transparency. The selected index gets selectedColor and every other button
			// gets normalColor.
			button.getBackground().clearColorFilter();
			if (i == selectedItem()) {
				button.getBackground().setColorFilter(selectedColor(), PorterDuff.Mode.SRC_ATOP);
			}
			else {
				button.getBackground().setColorFilter(normalColor(), PorterDuff.Mode.SRC_ATOP);
			}
			button.setHighlightColor(highlightedColor());
			button.invalidate();
		}
	}


	@Override
	public void addActionForControlEvents(Object target, String action, int controlEvents)
	{
		em.addActionForControlEvents(target, action, controlEvents);
	}
	
	@Override
	public void removeActionForControlEvents(Object target, String action, int controlEvents)
	{
		em.removeActionForControlEvents(target, action, controlEvents);
	}
	
	@Override
	public void sendActionsForControlEvents(int controlEvents)
	{
		em.sendActionsForControlEvents(controlEvents, this);
	}
	
	public void sendActionsForControlEvent(int controlEvents, Object sender)
	{
		em.sendActionsForControlEvents(controlEvents, sender);
	}

	
	/**
	 * Holds the registered targets and actions. The methods below delegate to it, and
	 * sendActionsForControlEvents names this control as the sender.
	 */
	private final Control.EventManager em = new Control.EventManager(this);
	
	private ArrayList _items, _buttons;
	public int spacerWidth;
	/**
	 * Null until it is first set; selectedItem() reports that as 0.
	 */
	private Integer _selectedItem;
	private int _normalColor, _highlightedColor, _selectedColor;
	
	
	private ArrayList items() { return _items; }
	private void setButtons(ArrayList buttons) { _buttons = buttons; }
	public Integer selectedItem() { return _selectedItem == null ? 0 : _selectedItem; }
	private int normalColor() { return _normalColor; }
	private int highlightedColor() { return _highlightedColor; }
	private int selectedColor() { return _selectedColor; }
}
